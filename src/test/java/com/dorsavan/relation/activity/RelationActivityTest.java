package com.dorsavan.relation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.dorsavan.relation.R;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.app.RegistrationIntentService;
import com.dorsavan.relation.fragment.ConnectionsFragment;
import com.dorsavan.relation.fragment.ContactsFragment;
import com.dorsavan.relation.fragment.RoomListFragment;
import com.dorsavan.relation.fragment.WeddingListFragment;
import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.host.PhoneContactsProvider;
import com.dorsavan.relation.model.Relation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class RelationActivityTest {

    private GlobalState mApp;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        mApp = (GlobalState) Host.app();
        Relation me = new Relation();
        me.mCode = "1001";
        me.mMobile = "01011110001";
        me.mName = "김민준";
        mApp.mMyProfile = me;
        Host.setPhone("01011110001");
        PhoneContactsProvider.install();
        // GlobalState started MessengerService.
        shadowOf(mApp).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    private RelationActivity start(Intent intent) {
        RelationActivity activity = Robolectric.buildActivity(RelationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Menu menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void showsTheFourPagesAndSwitchesThem() {
        RelationActivity activity = start(new Intent());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);

        assertEquals(4, tabs.getTabCount());
        ConnectionsFragment connections = (ConnectionsFragment) pager.getAdapter().instantiateItem(pager, 0);
        assertTrue(connections.isAdded());
        assertTrue(((RoomListFragment) pager.getAdapter().instantiateItem(pager, 1)).isAdded());
        assertTrue(((ContactsFragment) pager.getAdapter().instantiateItem(pager, 2)).isAdded());
        assertTrue(((WeddingListFragment) pager.getAdapter().instantiateItem(pager, 3)).isAdded());
        assertTrue(menu(activity).findItem(R.id.action_view_second_level).isVisible());

        // The second level from the menu: the menu then offers the first level. (Switching hides
        // the keyboard of the focused view; on a device the header's search field has the focus.)
        shadowOf(activity).setCurrentFocus(connections.getView().findViewById(R.id.search_edit));
        menu(activity).performIdentifierAction(R.id.action_view_second_level, 0);
        // "2촌", or with the count once the list has come: "2촌 2".
        assertTrue(activity.getSupportActionBar().getTitle().toString().startsWith("2촌"));
        assertFalse(menu(activity).findItem(R.id.action_view_second_level).isVisible());
        assertTrue(menu(activity).findItem(R.id.action_view_first_level).isVisible());

        tabs.getTabAt(2).select();
        assertEquals(2, activity.getCurrentIndexOfViewPager());
        assertEquals("연락처", activity.getSupportActionBar().getTitle().toString());
        menu(activity).performIdentifierAction(R.id.action_manage_contacts, 0);
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsManageActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals(1, manage.getIntExtra("optionType", -1));

        // My weddings keep only "add" of the wedding page's actions.
        tabs.getTabAt(3).select();
        assertTrue(menu(activity).findItem(R.id.action_share).isVisible());
        ((WeddingListFragment) pager.getAdapter().instantiateItem(pager, 3)).performMyWedding();
        assertFalse(menu(activity).findItem(R.id.action_share).isVisible());
        assertFalse(menu(activity).findItem(R.id.action_search).isVisible());
        assertTrue(menu(activity).findItem(R.id.action_add_wedding).isVisible());

        tabs.getTabAt(1).select();
        assertEquals("대화", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void messageNotificationUnlocksThenOpensTheRoom() {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(mApp.getString(R.string.preference_lock_setting), true).commit();
        Intent intent = new Intent("android.intent.action.FROM_NOTIFICATION");
        intent.putExtra("roomKey", "R1");
        intent.putExtra("memberCode", "1002");
        intent.putExtra("memberName", "이서연");
        intent.putExtra("roomType", "S");
        RelationActivity activity = start(intent);
        ShadowActivity shadow = shadowOf(activity);

        assertEquals(1, activity.getCurrentIndexOfViewPager());
        assertEquals("대화", activity.getSupportActionBar().getTitle().toString());
        ShadowActivity.IntentForResult unlock = shadow.getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), unlock.intent.getComponent().getClassName());
        assertEquals("android.intent.action.UNLOCK_PASSWORD_FROM_START", unlock.intent.getAction());

        shadow.receiveResult(unlock.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult room = shadow.getNextStartedActivityForResult();
        assertEquals(RoomActivity.class.getName(), room.intent.getComponent().getClassName());
        assertEquals(1029, room.requestCode);
        assertEquals("android.intent.action.FROM_NOTIFICATION", room.intent.getAction());
        assertEquals("R1", room.intent.getStringExtra("roomKey"));
        assertEquals("1002", room.intent.getStringExtra("memberCode"));
        assertEquals("S", room.intent.getStringExtra("roomType"));
    }

    @Test
    public void connectionNotificationOpensTheRequestListAndRegistersForPush() {
        RelationActivity activity = start(new Intent("android.intent.action.REQUEST_CONNECTION"));

        Intent requests = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestListActivity.class.getName(), requests.getComponent().getClassName());
        assertEquals("android.intent.action.REQUEST_CONNECTION", requests.getAction());
        // No registration id is stored yet.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }
}
