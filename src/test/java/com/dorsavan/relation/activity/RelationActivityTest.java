/*
 * Robolectric tests of the main RelationActivity, started through AppTest's main helper with a
 * member code, with menu items read through its menu helper. The first test walks the tabs,
 * checking toolbar titles, which menu items are visible and the intent the contacts menu starts.
 * The second turns on the lock preference, starts the activity from a notification intent and
 * checks that the password screen is started before the chat room, which only opens after an OK
 * result.
 */
package com.dorsavan.relation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.dorsavan.relation.R;
import com.dorsavan.relation.host.AppTest;
import com.dorsavan.relation.fragment.ConnectionsFragment;
import com.dorsavan.relation.fragment.WeddingListFragment;
import com.dorsavan.relation.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The main screen's pages and menus, and the start from a message notification. */
public class RelationActivityTest extends AppTest {

    @Test
    public void showsTheFourPagesAndSwitchesThem() {
        RelationActivity activity = main("01011110001");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        // The fragment at pager position 0 is fetched so its search field can be given focus
        // before the level switch.
        ConnectionsFragment connections = (ConnectionsFragment) pager.getAdapter().instantiateItem(pager, 0);
        // On the first level the menu offers the switch to the second level, not the first.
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
        // Selecting tab 2 must move the pager to the same index and retitle the toolbar.
        assertEquals(2, activity.getCurrentIndexOfViewPager());
        assertEquals("연락처", activity.getSupportActionBar().getTitle().toString());
        menu(activity).performIdentifierAction(R.id.action_manage_contacts, 0);
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsManageActivity.class.getName(), manage.getComponent().getClassName());
        // The -1 default makes a missing optionType extra fail instead of passing unnoticed.
        assertEquals(1, manage.getIntExtra("optionType", -1));

        // My weddings keep only "add" of the wedding page's actions.
        tabs.getTabAt(3).select();
        // Before performMyWedding the share action is visible on the wedding page, so its hiding
        // afterwards is the change being checked.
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
        main("01011110001");
        // The lock is turned on after the first launch, so it only affects the notification
        // launch; commit writes it before that launch reads it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(mApp.getString(R.string.preference_lock_setting), true).commit();
        Intent intent = new Intent("android.intent.action.FROM_NOTIFICATION");
        intent.putExtra("roomKey", "R1");
        intent.putExtra("memberCode", "1002");
        intent.putExtra("memberName", "이서연");
        intent.putExtra("roomType", "S");
        // The action and room extras stand for those of a message notification, launched through
        // Host.
        RelationActivity activity = Host.launch(intent.setClass(mApp, RelationActivity.class));
        ShadowActivity shadow = shadowOf(activity);

        // Before any unlock, the activity already shows the chat page at index 1 and has started
        // PasswordActivity for a result with the start-unlock action.
        assertEquals(1, activity.getCurrentIndexOfViewPager());
        assertEquals("대화", activity.getSupportActionBar().getTitle().toString());
        ShadowActivity.IntentForResult unlock = shadow.getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), unlock.intent.getComponent().getClassName());
        assertEquals("android.intent.action.UNLOCK_PASSWORD_FROM_START", unlock.intent.getAction());

        // Feeding RESULT_OK back for the unlock intent is what opens the room; it is started for a
        // result with request code 1029, keeping the notification action and the room key, member
        // code and room type.
        shadow.receiveResult(unlock.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult room = shadow.getNextStartedActivityForResult();
        assertEquals(RoomActivity.class.getName(), room.intent.getComponent().getClassName());
        assertEquals(1029, room.requestCode);
        assertEquals("android.intent.action.FROM_NOTIFICATION", room.intent.getAction());
        assertEquals("R1", room.intent.getStringExtra("roomKey"));
        assertEquals("1002", room.intent.getStringExtra("memberCode"));
        assertEquals("S", room.intent.getStringExtra("roomType"));
    }
}
