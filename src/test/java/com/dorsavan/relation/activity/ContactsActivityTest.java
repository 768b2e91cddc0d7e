package com.dorsavan.relation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.host.PhoneContactsProvider;
import com.dorsavan.relation.model.Relation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Relation me = new Relation();
        me.mCode = "1001";
        me.mMobile = "01011110001";
        ((GlobalState) Host.app()).mMyProfile = me;
        Host.setPhone("01011110001");
        PhoneContactsProvider.install();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Test
    public void weddingShareBySmsGoesToThePickedContacts() {
        // The wedding page's share popup, "SMS".
        RelationActivity main = Robolectric.buildActivity(RelationActivity.class).setup().get();
        main.onMenuItemClick(new RoboMenuItem(R.id.action_sms));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), intent.getComponent().getClassName());

        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        final ListView list = (ListView) activity.findViewById(R.id.contacts_list);
        assertTrue(Host.idleUntil(() -> list.getChildCount() == PhoneContactsProvider.CONTACTS.length, 5000));

        // Nothing picked yet: a notice, no SMS.
        menu.performIdentifierAction(R.id.action_next, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("notice"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.check_box)).isChecked());
        menu.performIdentifierAction(R.id.action_next, 0);

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:01011110007;", sms.getDataString());
        assertEquals(activity.getString(R.string.sms_body_view_wedding_all) + "?md=1001\n\n"
                + activity.getString(R.string.sms_body_make_relation), sms.getStringExtra("sms_body"));
        assertTrue(activity.isFinishing());
    }
}
