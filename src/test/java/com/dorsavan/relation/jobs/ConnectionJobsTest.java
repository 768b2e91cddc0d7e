/*
 * Drives the Connections tab of the main screen against the stub server's State held in mState,
 * reading list rows by person name. Each test starts the main activity for a mobile number and
 * changes server data under a lock on mState or acts through menus, clicks and dialogs. It then
 * waits with await until the screen or the stored state matches. Screens opened from a row are
 * fetched with next and left with back, which hands control back to the activity whose list is
 * then checked again.
 */
package com.dorsavan.relation.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorsavan.relation.R;
import com.dorsavan.relation.host.AppTest;
import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.activity.ConnectionViewActivity;
import com.dorsavan.relation.activity.MemberProfileActivity;
import com.dorsavan.relation.activity.ProfileListActivity;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.activity.RoomActivity;
import com.dorsavan.relation.fragment.ConnectionsFragment;

import org.junit.Test;

import stubserver.State;

/** The Connections tab and what it opens. */
public class ConnectionJobsTest extends AppTest {

    @Test
    public void firstLevelListRefreshesAndJumpsByInitial() throws Exception {
        // Starts the main screen for this mobile number; page 0 of its pager holds the Connections
        // fragment whose list is read below.
        RelationActivity main = main("01011110001");
        ConnectionsFragment connections = (ConnectionsFragment) page(main, 0);
        RecyclerView list = list(connections.getView());
        // Both first-level rows must be present before the title is read, so the count in it is
        // final.
        await(() -> row(list, "이서연") != null && row(list, "박지훈") != null);
        assertEquals("1촌 2", title(main));

        // A new connection on the server shows after pull to refresh.
        synchronized (mState) {
            // Both directions of the relation are added inside one lock on mState, so no code
            // holding that lock sees only one half of the pair.
            mState.rels.put("1001>1007", new State.Rel());
            mState.rels.put("1007>1001", new State.Rel());
        }
        // Calls the pull-to-refresh handler directly instead of swiping the list.
        connections.onRefresh();
        await(() -> row(list, "윤도현") != null);
        assertEquals("1촌 3", title(main));

        // The index: "#", then ㅂ (박지훈), ㅇ (윤도현, 이서연); touching ㅇ pops it up.
        LinearLayout indexer = (LinearLayout) connections.getView().findViewById(R.id.indexer_layout);
        assertEquals(3, indexer.getChildCount());
        View root = connections.getView();
        // Child 2 is the last of the three index entries.
        touchIndex(root, indexer, 2, MotionEvent.ACTION_DOWN);
        assertEquals("ㅇ", text(root, R.id.indexer_popup_text));
        // Released and touched again at once: the popup stays while the finger is held.
        touchIndex(root, indexer, 2, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN);
        // Lets 3500 ms pass, so the popup and index are checked after that wait rather than right
        // after the touch.
        Host.settle(3500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.indexer_popup_layout).getVisibility());
        assertEquals(View.VISIBLE, indexer.getVisibility());

        // A refresh that times out after the user has left the screen shows nothing.
        synchronized (mState) {
            // The refresh starts while this thread holds mState's lock, and the activity is then
            // destroyed. The 9000 ms settle lets the request run out only after the fragment has
            // gone.
            connections.onRefresh();
            Host.controller(main).pause().stop().destroy();
            Host.settle(9000);
        }
        // The fragment being detached is the state in which the late refresh result must show
        // nothing.
        assertFalse(connections.isAdded());
    }

    @Test
    public void secondLevelListShowsWhoLinksThem() {
        RelationActivity main = main("01011110001");
        RecyclerView list = connections(main);
        // Switches the same list to second-level connections.
        action(main, R.id.action_view_second_level);
        await(() -> row(list, "최수아") != null);
        assertEquals("2촌 2", title(main));
        // The recommend line names the first-level connection through whom this person is reached.
        assertEquals("추천인 - 이서연", text(row(list, "최수아"), R.id.content_recommend));
        assertNotNull(row(list, "정우진"));
        // A first-level person must not also appear in the second-level list.
        assertNull(row(list, "이서연"));
    }

    @Test
    public void searchWithinTheListByNameAndInitials() {
        RecyclerView list = connections(main("01011110001"));
        // Two initial consonants match a name by its initials rather than its spelling.
        type(list, R.id.search_edit, "ㅂㅈ");
        assertNotNull(row(list, "박지훈"));
        assertNull(row(list, "이서연"));
        type(list, R.id.search_edit, "이서");
        assertNotNull(row(list, "이서연"));
        assertNull(row(list, "박지훈"));
        // "x" brings back the list and its group header.
        list.findViewById(R.id.search_remove).performClick();
        // Lets the list rebuild before its rows and group header are read again.
        idle();
        assertNotNull(row(list, "박지훈"));
        assertEquals("대학 동기", text(list, R.id.group_name));
    }

    @Test
    public void profileActionsShowBackOnTheList() {
        RelationActivity main = main("01011110001");
        RecyclerView list = connections(main);

        // A grade set on a profile opened from search results lands on that person.
        type(list, R.id.search_edit, "ㅇ");
        click(list, "이서연", R.id.item_layout);
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        // Menu items become visible only once the profile has loaded, so acting earlier would miss
        // them.
        await(() -> menu(profile).findItem(R.id.action_grade).isVisible());
        action(profile, R.id.action_grade);
        // Choice 1 of the selectList dialog is expected to store grade "B" on the relation keyed
        // "1001>1002".
        pick(profile, "selectList", 1);
        await(() -> "B".equals(mState.rels.get("1001>1002").grade));
        back(main, profile);
        assertTrue(visible(list, "이서연", R.id.grade_b));
        // Clears the search so later steps see the unfiltered list.
        list.findViewById(R.id.search_remove).performClick();
        idle();

        // Made private: gone from the list.
        click(list, "박지훈", R.id.item_layout);
        MemberProfileActivity other = next(MemberProfileActivity.class);
        await(() -> menu(other).findItem(R.id.action_private).isVisible());
        action(other, R.id.action_private);
        // Confirms the dialog; the profile then finishes itself, which is awaited before going
        // back.
        ok(other);
        await(other::isFinishing);
        back(main, other);
        // The relation keyed "1001>1003" is expected to hold status "2" after being made private.
        assertEquals("2", mState.rels.get("1001>1003").status);
        assertNull(row(list, "박지훈"));
        // The index drops his initial.
        await(() -> ((ViewGroup) page(main, 0).getView().findViewById(R.id.indexer_layout)).getChildCount() == 2);

        // Chat: the profile opens the room and the main screen turns to the Rooms tab.
        click(list, "이서연", R.id.item_layout);
        MemberProfileActivity chat = next(MemberProfileActivity.class);
        await(() -> menu(chat).findItem(R.id.action_conversation).isVisible());
        action(chat, R.id.action_conversation);
        // The profile itself starts the room screen.
        assertEquals(RoomActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        back(main, chat);
        // Index 1 of the main pager is the tab the main screen must show after the chat is opened.
        assertEquals(1, main.getCurrentIndexOfViewPager());
    }

    @Test
    public void networkOfAFirstLevelPersonAndARequestByNumber() {
        RelationActivity main = main("01011110001");
        // Clicking this part of a row opens that person's network screen instead of their profile.
        click(connections(main), "이서연", R.id.view_connection_layout);
        ConnectionViewActivity network = next(ConnectionViewActivity.class);
        assertEquals("이서연님의 1촌", text(network, R.id.navigation_title));
        ViewPager pager = (ViewPager) network.findViewById(R.id.connection_view_pager);
        // instantiateItem returns the fragment the pager already holds for page 0, whose view
        // carries the list.
        RecyclerView first = list(((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView());
        await(() -> row(first, "최수아") != null);
        // My own row offers no request.
        assertFalse(visible(first, "김민준", R.id.request_connection_layout));

        // The next button moves the pager to the second-level page, which the title then names.
        network.findViewById(R.id.next).performClick();
        idle();
        assertEquals("이서연님의 2촌", text(network, R.id.navigation_title));
        RecyclerView second = list(((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView());
        await(() -> row(second, "강하은") != null);
        assertFalse(visible(second, "박지훈", R.id.request_connection_layout));

        // 최수아 is in the phone's contacts: the request goes by her number at once.
        click(first, "최수아", R.id.request_connection_layout);
        ok(network);
        // Success is both the notice dialog and the newest stored request going to member 1004.
        await(() -> dialog(network, "notice") != null && !mState.requests.isEmpty()
                && mState.requests.get(mState.requests.size() - 1).to.equals("1004"));
        assertFalse(visible(first, "최수아", R.id.request_connection_layout));
    }

    @Test
    public void profileCardsOfFirstAndSecondLevel() {
        // Member 1002's gender is cleared before the screen starts, so its card has none to show.
        mState.members.get("1002").sex = "";
        RelationActivity main = main("01011110001");
        RecyclerView connections = connections(main);
        action(main, R.id.action_profile_list);
        ProfileListActivity cards = next(ProfileListActivity.class);
        RecyclerView list = list(cards);
        await(() -> row(list, "이서연") != null && row(list, "박지훈") != null);
        // Searched, 이서연 (no gender given) takes another's row: it shows no gender.
        type(list, R.id.search_edit, "이서");
        // The condition yields the row only after the other person's row has left the filtered
        // list, so the gender text is read from the view reused for the search result.
        assertEquals("", text(await(() -> row(list, "박지훈") == null ? row(list, "이서연") : null), R.id.sex));
        type(list, R.id.search_edit, "");

        click(list, "박지훈", R.id.item_layout);
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        await(() -> menu(profile).findItem(R.id.action_disconnect).isVisible());
        action(profile, R.id.action_disconnect);
        ok(profile);
        await(profile::isFinishing);
        back(cards, profile);
        assertNull(row(list, "박지훈"));
        cards.finish();
        // Finishing after a disconnect returns RESULT_OK to the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(cards).getResultCode());

        action(main, R.id.action_view_second_level);
        // With the main list on the second level, the same menu opens second-level profile cards.
        action(main, R.id.action_profile_list);
        ProfileListActivity seconds = next(ProfileListActivity.class);
        RecyclerView secondList = list(seconds);
        await(() -> row(secondList, "최수아") != null);
        assertEquals("2촌 프로필", seconds.getSupportActionBar().getTitle().toString());
    }
}
