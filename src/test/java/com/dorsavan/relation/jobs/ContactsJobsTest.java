/*
 * Exercises the Contacts tab, page 2 of the main pager, and the contacts management screen against
 * mState, where contacts are stored per member code and phone number. The helpers keep the current
 * main activity and its ListView in fields. They read the shown names from the adapter while
 * skipping position 0, which holds the search box, and map a name back to its position with +1.
 * Tests upload, match, invite, connect, delete, block and restore contacts, then check both the
 * list and the stored flags.
 */
package com.dorsavan.relation.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.host.AppTest;
import com.dorsavan.relation.activity.ContactsManageActivity;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.model.ContactsItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.State;

/** The Contacts tab and the management of the uploaded contacts. */
public class ContactsJobsTest extends AppTest {

    /**
     * Replaced by openTab and again after turn, since a recreated activity has a new list.
     */
    private RelationActivity mMain;
    private ListView mList;

    private void openTab(String code) {
        mMain = main(mState.members.get(code).mobile);
        mList = (ListView) page(mMain, 2).getView().findViewById(R.id.contacts_list);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = mList.getAdapter();
        // Starts at 1 because position 0 is the search row, not a contact.
        for (int i = 1; i < adapter.getCount(); i++) names.add(((ContactsItem) adapter.getItem(i)).mName);
        return names;
    }

    private void await(String... names) {
        // Compares the whole sequence, so order matters and an absent name fails; called with no
        // names it waits for an empty list.
        await(() -> names().equals(Arrays.asList(names)));
    }

    /** The row of that contact as the list shows it. */
    private View row(String name) {
        // Adds 1 to skip the search row; a name not shown gives -1 + 1 = 0, the search row itself.
        return mList.getAdapter().getView(names().indexOf(name) + 1, null, mList);
    }

    /** Long-presses the contact and picks delete (0) or block (1), then confirms. */
    private void edit(String name, int choice) {
        // Invokes the long-click listener directly with a null view and id 0; only the position is
        // supplied.
        mList.getOnItemLongClickListener().onItemLongClick(mList, null, names().indexOf(name) + 1, 0);
        pick(mMain, "selectList", choice);
        ok(mMain);
    }

    private static RecyclerView rows(ContactsManageActivity manage) {
        RecyclerView rows = (RecyclerView) manage.findViewById(R.id.recycler);
        // Measures and lays out the RecyclerView at 480 by 4000 so it creates child views; without
        // a layout pass getChildAt has no children to return.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        return rows;
    }

    /** Opens the management screen from the tab's menu, picks its first contact and applies the action. */
    private ContactsManageActivity manage(int menuId, int applyId) {
        action(mMain, menuId);
        ContactsManageActivity manage = next(ContactsManageActivity.class);
        // Child 0 is not a contact, so more than one child means the first contact is shown.
        await(() -> rows(manage).getChildCount() > 1);
        // The count is taken before applying, so completion shows as a drop below it.
        int count = rows(manage).getAdapter().getItemCount();
        rows(manage).getChildAt(1).findViewById(R.id.option_layout).performClick();
        action(manage, applyId);
        ok(manage);
        await(() -> rows(manage).getAdapter().getItemCount() < count);
        back(mMain, manage);
        return manage;
    }

    private State.Contact contact(String code, String number) {
        // Reads under mState's lock, the same lock taken when the tests change server data.
        synchronized (mState) {
            return mState.contacts.get(code).get(number);
        }
    }

    @Test
    public void contactsUploadedMatchedInvitedConnectedDeletedAndBlocked() throws Exception {
        // 박지훈 has never uploaded: everything goes up, then comes back matched. 김민준 is his 1st level: hidden.
        openTab("1003");
        await("이서연", "윤도현", "최수아", "홍길동");
        // Four names shown plus the hidden first-level contact make the 5 stored uploads.
        assertEquals(5, mState.contacts.get("1003").size());
        assertEquals(View.VISIBLE, row("최수아").findViewById(R.id.add_connection_layout).getVisibility());
        // A number that matches no member offers only an invite, not a connection.
        assertEquals(View.GONE, row("홍길동").findViewById(R.id.add_connection_layout).getVisibility());

        row("홍길동").findViewById(R.id.invite_layout).performClick();
        // A one-element array lets the lambda hand back the started intent.
        Intent[] sms = new Intent[1];
        await(() -> (sms[0] = shadowOf(mMain).getNextStartedActivity()) != null);
        assertEquals("sms:01099990002;", sms[0].getDataString());
        // Inviting stores "1" in the contact's invited field for member 1003.
        assertEquals("1", contact("1003", "01099990002").invited);

        row("최수아").findViewById(R.id.add_connection_layout).performClick();
        ok(mMain);
        // The person just asked to connect leaves the list.
        await("이서연", "윤도현", "홍길동");
        assertEquals("1004", mState.requests.get(mState.requests.size() - 1).to);

        edit("윤도현", 0);
        await("이서연", "홍길동");
        // Choice 0 of the long-press menu sets del to "Y"; choice 1 below sets block instead.
        assertEquals("Y", contact("1003", "01011110007").del);
        edit("이서연", 1);
        await("홍길동");
        assertEquals("Y", contact("1003", "01011110002").block);

        // The main screen made again (the phone turned) lists them again.
        mMain = turn(mMain);
        mList = (ListView) page(mMain, 2).getView().findViewById(R.id.contacts_list);
        // The recreated screen lists the same remaining contact from the server.
        await("홍길동");
    }

    @Test
    public void uploadedContactsDeletedAndRestored() {
        // 김민준's uploaded contacts: the new 최수아 goes up and comes back a member; 01099990001, gone from the phone, goes.
        openTab("1001");
        await(() -> names().equals(Arrays.asList("최수아", "홍길동"))
                && row("최수아").findViewById(R.id.add_connection_layout).getVisibility() == View.VISIBLE);
        // The number no longer on the phone must be removed from the uploads.
        await(() -> contact("1001", "01099990001") == null);

        manage(R.id.action_edit_contacts, R.id.action_delete);
        await("홍길동");
        // The first contact on the management screen is the one stored under 01011110004.
        assertEquals("Y", contact("1001", "01011110004").del);

        manage(R.id.action_manage_contacts, R.id.action_restore);
        await("최수아", "홍길동");
        // Restoring sets del back to "N".
        assertEquals("N", contact("1001", "01011110004").del);
    }

    @Test
    public void restoreListReloadedWhenThePhoneContactsChange() {
        openTab("1001");
        await(() -> names().equals(Arrays.asList("최수아", "홍길동"))
                && row("최수아").findViewById(R.id.add_connection_layout).getVisibility() == View.VISIBLE);
        await(() -> contact("1001", "01099990001") == null);
        manage(R.id.action_edit_contacts, R.id.action_delete);
        action(mMain, R.id.action_manage_contacts);
        ContactsManageActivity manage = next(ContactsManageActivity.class);
        await(() -> rows(manage).getChildCount() > 1);
        AtomicBoolean reloaded = new AtomicBoolean();
        // The observer is added only after the rows are loaded, so only a reload after the change
        // below sets the flag.
        rows(manage).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                reloaded.set(true);
            }
        });
        // Signals a change to the phone's contacts, which the open management screen must react to
        // by reloading.
        mApp.getContentResolver().notifyChange(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null);
        await(reloaded::get);
        // After the reload the restore list holds 2 items.
        assertEquals(2, rows(manage).getAdapter().getItemCount());
    }

    @Test
    public void contactSelectedBeforeThePhoneTurnsIsDeleted() throws Exception {
        openTab("1003");
        await("이서연", "윤도현", "최수아", "홍길동");
        action(mMain, R.id.action_edit_contacts);
        ContactsManageActivity manage = next(ContactsManageActivity.class);
        // The contact is selected before the activity is recreated, and the delete is applied on
        // the new instance.
        rows(manage).getChildAt(1).findViewById(R.id.option_layout).performClick();
        ContactsManageActivity turned = turn(manage);
        action(turned, R.id.action_delete);
        ok(turned);
        await(() -> "Y".equals(contact("1003", "01011110002").del));
    }

    @Test
    public void contactDeletedAfterManagingIsTheOnePressed() {
        openTab("1003");
        await("이서연", "윤도현", "최수아", "홍길동");
        manage(R.id.action_edit_contacts, R.id.action_delete);
        await("윤도현", "최수아", "홍길동");
        // After a delete through the management screen, a long-press delete must act on the row
        // pressed.
        edit("최수아", 0);
        await("윤도현", "홍길동");
    }

    @Test
    public void memberConnectedFromSearchIsTheOneRemoved() {
        openTab("1003");
        await("이서연", "윤도현", "최수아", "홍길동");
        EditText search = (EditText) mList.getAdapter().getView(0, null, mList).findViewById(R.id.search_edit);
        // Typing into the search box filters the list to names that match.
        search.setText("최");
        await("최수아");
        row("최수아").findViewById(R.id.add_connection_layout).performClick();
        ok(mMain);
        // After connecting, the filtered list has no names left.
        await();
        search.setText("");
        // Clearing the search restores the full list minus the person now connected.
        await("이서연", "윤도현", "홍길동");
    }
}
