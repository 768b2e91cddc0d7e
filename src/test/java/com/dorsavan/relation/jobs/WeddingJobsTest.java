/*
 * Covers wedding notices: the wedding tab of the main screen with its search filters and sharing,
 * the wedding hub with its index of initials, and adding, editing and deleting one's own notice.
 * choose opens a multi-select dialog on the tab and ticks rows by position. othersWedding adds a
 * notice registered by member 1001 to mState so the all list and the mine list can be told apart,
 * and mine checks which of the two is showing.
 */
package com.dorsavan.relation.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.host.AppTest;
import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.host.PhoneContactsProvider;
import com.dorsavan.relation.activity.ContactsActivity;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.activity.WeddingActivity;
import com.dorsavan.relation.activity.WeddingEditActivity;
import com.dorsavan.relation.activity.WeddingListActivity;
import com.dorsavan.relation.activity.WeddingViewActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.State;

/** Wedding notices on the wedding tab, the wedding hub and the screens they open. */
public class WeddingJobsTest extends AppTest {

    /**
     * Row titles used for matching: SUBIN is the notice already in the state, with sex and age;
     * OTHERS is the notice added by othersWedding.
     */
    private static final String SUBIN = "이서연님이 등록한 이수빈(여, 29)", OTHERS = "김민준님이 등록한 김보라";

    /** Opens a search dialog of the tab and ticks the rows at those positions. */
    static void choose(Activity activity, View tab, int imageId, int... positions) {
        tab.findViewById(imageId).performClick();
        await(() -> dialog(activity, "multiSelectList") != null);
        // Each position is ticked with pick in the order given, then OK closes the dialog.
        for (int position : positions) pick(activity, "multiSelectList", position);
        dialog(activity, "multiSelectList").getDialog().findViewById(R.id.multi_select_ok_layout).performClick();
    }

    /**
     * Adds a wedding of 김민준 (이서연's 1st level): it shows in her "all" list only, so the test can tell which
     * list is up. A reply for the list left can still come after the switch.
     */
    private void othersWedding() {
        // Code 5100, registrant 1001, a woman aged 31.
        State.Wedding w = new State.Wedding();
        w.code = "5100";
        w.registrant = "1001";
        w.name = "김보라";
        w.sex = "W";
        w.age = "31";
        synchronized (mState) {
            mState.weddings.add(w);
        }
    }

    /** The "mine" list is up: her weddings shown, 김민준's not. */
    private static boolean mine(RecyclerView list, String... names) {
        // True only when every given name has a row and the other member's notice has none; with
        // no names it checks only that absence.
        for (String name : names) if (row(list, name) == null) return false;
        return row(list, OTHERS) == null;
    }

    @Test
    public void weddingTabBrowsedSearchedViewedAndShared() {
        RelationActivity main = main("01011110001");
        View tab = page(main, 3).getView();
        RecyclerView list = list(tab);
        // The tab loads its rows later; the search starts only once the known notice is listed.
        await(() -> row(list, SUBIN) != null);

        action(main, R.id.action_search);
        choose(main, tab, R.id.search_region_image, 1);
        choose(main, tab, R.id.search_age_image, 1);
        // Position 1 in each dialog gives the region, age and sex shown in the assertion below, a
        // man in his twenties in Seoul.
        choose(main, tab, R.id.search_sex_image, 1);
        assertEquals("서울특별시 20 남성", ((TextView) tab.findViewById(R.id.search_region_text)).getText() + " "
                + ((TextView) tab.findViewById(R.id.search_age_text)).getText() + " " + ((TextView) tab.findViewById(R.id.search_sex_text)).getText());
        tab.findViewById(R.id.search_button).performClick();
        // No notice matches a man, so the list empties.
        await(() -> list.getAdapter().getItemCount() == 0);
        // Position 2 of the sex dialog switches to women, and the known notice shows again.
        choose(main, tab, R.id.search_sex_image, 2);
        tab.findViewById(R.id.search_button).performClick();
        await(() -> row(list, SUBIN) != null);

        row(list, SUBIN).findViewById(R.id.item_layout).performClick();
        WeddingViewActivity view = next(WeddingViewActivity.class);
        await(() -> ((TextView) view.findViewById(R.id.title_text)).getText().toString().equals("이서연님이 등록한 이수빈"));
        // The edit action stays hidden, since the viewer is not the one who registered the notice.
        assertFalse(((Toolbar) view.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_edit).isVisible());
        view.finish();

        // The shared text is the view-wedding string with ?md= and the member's code 1001, a blank
        // line, then the invitation string.
        String text = main.getString(R.string.sms_body_view_wedding_all) + "?md=1001\n\n" + main.getString(R.string.sms_body_make_relation);
        main.onMenuItemClick(new RoboMenuItem(R.id.action_ka_talk));
        Intent kakao = shadowOf(main).getNextStartedActivity();
        // The share action starts a chooser whose wrapped intent carries the text as EXTRA_TEXT.
        assertEquals(text, ((Intent) kakao.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        main.onMenuItemClick(new RoboMenuItem(R.id.action_sms));
        ContactsActivity contacts = next(ContactsActivity.class);
        ListView picks = (ListView) contacts.findViewById(R.id.contacts_list);
        // The list fills later; more than 2 children means position 2 can be clicked.
        await(() -> picks.getChildCount() > 2);
        // Nothing picked yet: a notice, no SMS.
        action(contacts, R.id.action_next);
        ok(contacts);
        // With nothing picked, next only shows a notice and no SMS intent is started.
        assertNull(shadowOf(contacts).getNextStartedActivity());
        picks.performItemClick(picks.getChildAt(2), 2, 2);
        // The adapter's view for position 2 is built again to read the check box after the click.
        assertTrue(((CheckBox) picks.getAdapter().getView(2, null, picks).findViewById(R.id.check_box)).isChecked());
        action(contacts, R.id.action_next);
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        assertEquals("sms:01011110004;", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
        // The SMS intent carries the picked number with a trailing semicolon and the same text as
        // sms_body, and the contacts screen finishes.
        assertTrue(contacts.isFinishing());
    }

    @Test
    public void contactsOfOneNameArePickedEachOnItsOwn() {
        String[] hong = PhoneContactsProvider.CONTACTS[3];
        // Contact 3 takes the name of contact 2 but keeps its number; the static table is put back
        // in finally, so later tests see it as before.
        PhoneContactsProvider.CONTACTS[3] = new String[] {"최수아", hong[1]};
        try {
            RelationActivity main = main("01011110001");
            main.onMenuItemClick(new RoboMenuItem(R.id.action_sms));
            ContactsActivity contacts = next(ContactsActivity.class);
            ListView picks = (ListView) contacts.findViewById(R.id.contacts_list);
            await(() -> picks.getChildCount() > 3);
            picks.performItemClick(picks.getChildAt(2), 2, 2);
            // Picking position 2 must not tick position 3, though both rows have the same name.
            assertFalse(((CheckBox) picks.getAdapter().getView(3, null, picks).findViewById(R.id.check_box)).isChecked());
            picks.performItemClick(picks.getChildAt(3), 3, 3);
            action(contacts, R.id.action_next);
            // Both picked numbers are sent, each followed by a semicolon.
            assertEquals("sms:01011110004;01099990002;", shadowOf(contacts).getNextStartedActivity().getDataString());
        } finally {
            PhoneContactsProvider.CONTACTS[3] = hong;
        }
    }

    @Test
    public void firstLevelMembersWeddingsFromTheWeddingHub() {
        RelationActivity main = main("01011110001");
        action(main, R.id.action_wedding);
        WeddingActivity hub = next(WeddingActivity.class);
        await(() -> row(list(hub.getWindow().getDecorView()), "이서연") != null);
        View seoyeon = row(list(hub.getWindow().getDecorView()), "이서연");
        // The badge counts the notices that member has registered: 1.
        assertEquals("1", ((TextView) seoyeon.findViewById(R.id.badge_count)).getText().toString());

        seoyeon.findViewById(R.id.view_wedding_list_layout).performClick();
        WeddingListActivity weddings = next(WeddingListActivity.class);
        // The title names the member whose notices are listed.
        assertEquals("이서연님이 등록한 결혼정보", title(weddings));
        await(() -> row(list(weddings.getWindow().getDecorView()), SUBIN) != null);
    }

    @Test
    public void weddingHubIndexHasEachInitialOnceAfterARefresh() {
        RelationActivity main = main("01011110001");
        action(main, R.id.action_wedding);
        WeddingActivity hub = next(WeddingActivity.class);
        RecyclerView list = list(hub.getWindow().getDecorView());
        await(() -> row(list, "박지훈") != null);
        synchronized (mState) {
            mState.rels.put("1001>1007", new State.Rel());
            // Relations in both directions make member 1007 a new first-level connection, shown
            // after the refresh.
            mState.rels.put("1007>1001", new State.Rel());
        }
        hub.onRefresh();
        await(() -> row(list, "윤도현") != null);
        // "#", then ㅇ (이서연, 윤도현) and ㅂ (박지훈).
        assertEquals(3, ((LinearLayout) hub.findViewById(R.id.indexer_layout)).getChildCount());
        // 박지훈 gone from the server: his initial goes from the index.
        synchronized (mState) {
            // Removing one direction of the relation is enough for that member to drop off after
            // the refresh.
            mState.rels.remove("1001>1003");
        }
        hub.onRefresh();
        await(() -> row(list, "박지훈") == null);
        LinearLayout indexer = (LinearLayout) hub.findViewById(R.id.indexer_layout);
        assertEquals(2, indexer.getChildCount());

        // ㅇ touched, released and touched again at once: the popup stays while it is held.
        View root = hub.getWindow().getDecorView();
        // Child 1 of the index is pressed, released and pressed again with no pause between.
        touchIndex(root, indexer, 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN);
        // Waiting 3.5 s lets any hide set off by the release run; the popup must still show
        // because the last event is a press.
        Host.settle(3500);
        assertEquals("ㅇ", text(root, R.id.indexer_popup_text));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.indexer_popup_layout).getVisibility());
        assertEquals(View.VISIBLE, indexer.getVisibility());
    }

    @Test
    public void myWeddingAddedShowsInMineThenEditedAndDeleted() {
        // 이서연 has registered 이수빈 and has looked at her own list before.
        othersWedding();
        RelationActivity main = main("01011110002");
        RecyclerView list = list(page(main, 3).getView());
        await(() -> row(list, SUBIN) != null && row(list, OTHERS) != null);
        // Switching to the mine list clears the all list's rows at once, before the reply comes.
        main.onMenuItemClick(new RoboMenuItem(R.id.action_my_wedding));
        // Until the reply, no row of the all list is left to tap: a tap now looks in my list.
        assertNull(row(list, OTHERS));
        await(() -> mine(list, SUBIN));
        main.onMenuItemClick(new RoboMenuItem(R.id.action_all_wedding));
        await(() -> row(list, OTHERS) != null);

        action(main, R.id.action_add_wedding);
        WeddingEditActivity edit = next(WeddingEditActivity.class);
        ((EditText) edit.findViewById(R.id.name_edit)).setText("이하늘");
        edit.findViewById(R.id.sex_text).performClick();
        pick(edit, "selectList", 0);
        ((EditText) edit.findViewById(R.id.age_edit)).setText("33");
        action(edit, R.id.action_save);
        await(edit::isFinishing);
        back(main, edit);
        await(() -> row(list, "이하늘(남, 33)") != null);

        main.onMenuItemClick(new RoboMenuItem(R.id.action_my_wedding));
        await(() -> mine(list, "이하늘(남, 33)", SUBIN));

        // Opened from the "all" list, my own notice can be edited and deleted.
        main.onMenuItemClick(new RoboMenuItem(R.id.action_all_wedding));
        await(() -> row(list, OTHERS) != null);
        row(list, "이하늘").findViewById(R.id.item_layout).performClick();
        WeddingViewActivity view = next(WeddingViewActivity.class);
        await(() -> ((TextView) view.findViewById(R.id.title_text)).getText().toString().endsWith("이하늘"));
        assertTrue(menu(view).findItem(R.id.action_edit).isVisible() && menu(view).findItem(R.id.action_delete).isVisible());
        action(view, R.id.action_edit);
        edit = next(WeddingEditActivity.class);
        ((EditText) edit.findViewById(R.id.age_edit)).setText("34");
        action(edit, R.id.action_save);
        await(edit::isFinishing);
        back(view, edit);
        // The new notice is third in the state, after the known one and the one added by
        // othersWedding, so index 2 holds it.
        await(() -> "34".equals(mState.weddings.get(2).age));

        action(view, R.id.action_delete);
        ok(view);
        await(view::isFinishing);
        back(main, view);
        await(() -> row(list, "이하늘") == null && row(list, OTHERS) != null);
        // Deleting leaves only the two notices that were there before the add.
        assertEquals(2, mState.weddings.size());
    }

    @Test
    public void weddingListFromTheHubShowsAnAddedWeddingInMine() {
        othersWedding();
        RelationActivity main = main("01011110002");
        action(main, R.id.action_wedding);
        WeddingActivity hub = next(WeddingActivity.class);
        action(hub, R.id.action_all_wedding);
        WeddingListActivity weddings = next(WeddingListActivity.class);
        RecyclerView list = list(weddings.getWindow().getDecorView());
        await(() -> row(list, SUBIN) != null && row(list, OTHERS) != null);
        weddings.findViewById(R.id.sub_my_wedding_layout).performClick();
        await(() -> mine(list, SUBIN));
        weddings.findViewById(R.id.sub_wedding_layout).performClick();
        // Until the reply, no row of my list is left to tap: a tap now looks in the all list.
        assertNull(row(list, SUBIN));
        await(() -> row(list, OTHERS) != null);

        action(weddings, R.id.action_add_wedding);
        WeddingEditActivity edit = next(WeddingEditActivity.class);
        ((EditText) edit.findViewById(R.id.name_edit)).setText("이하늘");
        edit.findViewById(R.id.sex_text).performClick();
        pick(edit, "selectList", 0);
        // No age is typed here, so the row is matched by name alone.
        action(edit, R.id.action_save);
        await(edit::isFinishing);
        back(weddings, edit);
        await(() -> row(list, "이하늘") != null);
        weddings.findViewById(R.id.sub_my_wedding_layout).performClick();
        // The new notice and the earlier one both show in the mine list, and the other member's
        // notice does not.
        await(() -> mine(list, "이하늘", SUBIN));
    }
}
