/*
 * Tests member search, connection requests and their push notifications, acting as other members
 * from outside the app through as, which posts a packet straight to the stub server's requestData
 * endpoint. Changes made that way add entries to mState.pushes, and deliverPush hands the newest
 * one to the app's GCM listener service as the system would, so tests can check notifications and
 * list refreshes. listed scans a ListView's adapter for a contact by name. Data strings join their
 * fields with the U+0018 character.
 */
package com.dorsavan.relation.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.host.AppTest;
import com.dorsavan.relation.activity.ConfirmRequestActivity;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.activity.RequestConnectionActivity;
import com.dorsavan.relation.activity.RequestListActivity;
import com.dorsavan.relation.activity.SearchConnectionActivity;
import com.dorsavan.relation.activity.ViewLineActivity;
import com.dorsavan.relation.app.RelationGcmListenerService;
import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.model.ContactsItem;
import com.dorsavan.relation.model.MultiSelectItem;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubserver.State;

/** Member search, the path, requests and their pushes. */
public class RequestJobsTest extends AppTest {

    /** Another member's phone sends a packet; returns the reply's Data. */
    static String as(String uid, String type, String data) throws Exception {
        // Port 60010 on Host.HOST is where the stub server takes packets; a new connection is
        // opened for each call.
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + Host.HOST + ":60010/PersonalConnections/requestData").openConnection();
        http.setDoOutput(true);
        // The body is {"request": {packetType, UID, Data}} in UTF-8; UID is the phone number of
        // the member acting.
        JSONObject request = new JSONObject().put("packetType", type).put("UID", uid).put("Data", data);
        http.getOutputStream().write(new JSONObject().put("request", request).toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            // The reply's Data field is returned as a string; a reply without it makes getString
            // throw JSONException. The stream is closed by try-with-resources.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("Data");
        }
    }

    /** The last push the server sent, delivered to the app as the system would. */
    void deliverPush() {
        // Only the newest push is delivered. In each entry, element 0 is the recipient's member
        // code, 2 the ticker text and 3 the message.
        String[] push = mState.pushes.get(mState.pushes.size() - 1);
        // Every push here is meant for member 1001, the member the tests log in as with
        // 01011110001.
        assertEquals("1001", push[0]);
        // The explicit class sends the GCM receive intent straight to the app's listener service.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(mApp, RelationGcmListenerService.class);
        Host.startService(intent.putExtra("tickerText", push[2]).putExtra("message", push[3]));
    }

    static boolean listed(ListView list, String name) {
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) instanceof ContactsItem && name.equals(((ContactsItem) items.getItem(i)).mName)) return true;
        return false;
    }

    @Test
    public void searchMembersByNameAndRegionThenPathAndCertifiedRequest() throws Exception {
        RelationActivity main = main("01011110001");
        action(main, R.id.action_search_connection);
        SearchConnectionActivity search = next(SearchConnectionActivity.class);
        search.findViewById(R.id.select_region_image).performClick();
        await(() -> dialog(search, "multiSelectList") != null);
        ListView regions = (ListView) dialog(search, "multiSelectList").getDialog().findViewById(R.id.multi_select_list);
        for (int i = 0; i < regions.getAdapter().getCount(); i++)
            if (((MultiSelectItem) regions.getAdapter().getItem(i)).mItem.equals("부산광역시")) regions.performItemClick(null, i, i);
        dialog(search, "multiSelectList").getDialog().findViewById(R.id.multi_select_ok_layout).performClick();
        assertEquals("부산광역시", text(search, R.id.select_region_text));

        type(search, R.id.search_edit, "정");
        action(search, R.id.action_search);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_connect_recycler);
        await(() -> row(results, "정우진") != null);
        // The sub line of a result joins the member's field and the number of steps to them.
        assertEquals("경영, 2 촌", text(row(results, "정우진"), R.id.content_sub));
        // A member who does not match the query and region is left out of the results.
        assertNull(row(results, "박지훈"));

        // The path: 박지훈 links us.
        row(results, "정우진").findViewById(R.id.view_line_layout).performClick();
        ViewLineActivity line = next(ViewLineActivity.class);
        // The path screen fills in later; the member who links the two must be named in its common
        // line.
        await(() -> text(line.findViewById(R.id.common_line_layout), R.id.content).contains("박지훈"));
        line.finish();

        // 정우진 asks for his number: a wrong one is refused, the right one lets the request go.
        row(results, "정우진").findViewById(R.id.request_connection_layout).performClick();
        ok(search);
        RequestConnectionActivity request = next(RequestConnectionActivity.class);
        type(request, R.id.certify_edit, "01000000000");
        request.findViewById(R.id.certify_button).performClick();
        await(() -> dialog(request, "notice") != null);
        // A number that does not match brings a notice, which is dismissed before the right number
        // is typed.
        ok(request);
        type(request, R.id.certify_edit, "010-1111-0005");
        request.findViewById(R.id.certify_button).performClick();
        // The add action shows in the menu only after a number has been accepted.
        await(() -> menu(request).findItem(R.id.action_add_connection).isVisible());
        type(request, R.id.request_message_edit, "안녕하세요");
        action(request, R.id.action_add_connection);
        await(() -> dialog(request, "notice") != null);
        ok(request);
        back(search, request);
        State.Req sent = mState.requests.get(mState.requests.size() - 1);
        assertEquals("1005", sent.to);
        assertEquals("안녕하세요", sent.message);
        // The stored request holds the target's member code and message, and the result row no
        // longer offers the request button.
        assertFalse(visible(results, "정우진", R.id.request_connection_layout));

        // A search that finds nobody empties the list.
        type(search, R.id.search_edit, "없는사람");
        action(search, R.id.action_search);
        await(() -> row(results, "정우진") == null);
        // No match clears the old rows and shows the empty layout.
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_layout).getVisibility());

        // The screen made again (the phone turned) keeps the query and its search action.
        SearchConnectionActivity turned = turn(search);
        assertEquals("없는사람", text(turned, R.id.search_edit));
        // turn rebuilds the screen; the query text and the search action must come back.
        assertTrue(menu(turned).findItem(R.id.action_search).isVisible());
    }

    @Test
    public void myRequestsSentAndReceived() throws Exception {
        // Before the app starts, member 1001 sends a request to 1004 from outside, so the list
        // holds a sent request beside a received one.
        as("01011110001", "set_connect_man", "1\u00181004");
        RelationActivity main = main("01011110001");
        RecyclerView connections = connections(main);
        connections.findViewById(R.id.notification_center_layout).performClick();
        RequestListActivity requests = next(RequestListActivity.class);
        RecyclerView list = list(requests);
        await(() -> row(list, "최수아") != null && row(list, "윤도현") != null);

        click(list, "최수아", R.id.request_again_layout);
        ok(requests);
        await(() -> dialog(requests, "notice") != null);
        // Sending again is confirmed first, then a notice follows, and both are dismissed with ok.
        ok(requests);
        click(list, "최수아", R.id.cancel_layout);
        ok(requests);
        await(() -> row(list, "최수아") == null);
        // Cancel leaves the newest request with status 3; the reject below sets status 2 on the
        // first request.
        assertEquals("3", mState.requests.get(mState.requests.size() - 1).status);
        click(list, "윤도현", R.id.reject_layout);
        ok(requests);
        await(() -> row(list, "윤도현") == null);
        assertEquals("2", mState.requests.get(0).status);
        // With both requests handled, the list is empty and shows its empty layout.
        assertEquals(View.VISIBLE, requests.findViewById(R.id.empty_layout).getVisibility());

        // A new request shows on pull to refresh, and a tap on it opens the requester's profile.
        as("01011110006", "set_connect_man", "1\u00181001");
        // onRefresh is called directly in place of a pull-to-refresh gesture.
        requests.onRefresh();
        await(() -> row(list, "강하은") != null);
        assertEquals(View.GONE, requests.findViewById(R.id.empty_layout).getVisibility());
        click(list, "강하은", R.id.item_layout);
        // Tapping a request starts the profile screen with the requester's member code as the code
        // extra.
        assertEquals("1006", shadowOf(requests).getNextStartedActivity().getStringExtra("code"));
    }

    @Test
    public void requestListLeftForHomeBeforeItsAnswerShowsTheNoticeOnReturn() throws Exception {
        RelationActivity main = main("01011110001");
        connections(main).findViewById(R.id.notification_center_layout).performClick();
        RequestListActivity requests;
        // Everything in this block runs under the mState lock, so any server code that also locks
        // mState sees the member already marked L.
        synchronized (mState) {
            requests = (RequestListActivity) Host.launchNextStarted();
            // Home: the screen stops and saves its state; meanwhile the server refuses the member.
            Host.controller(requests).pause().saveInstanceState(new Bundle()).stop();
            mState.members.get("1001").state = "L";
        }
        // The notice fragment is added while the screen is stopped; await returns once it can be
        // found by its tag.
        await(() -> requests.getFragmentManager().findFragmentByTag("notice"));
        Host.controller(requests).restart().resume();
        // After restart and resume, the dialog holds the member-not-found text.
        assertEquals("회원 정보를 찾을 수 없습니다.", text(dialog(requests, "notice").getDialog().getWindow().getDecorView(), R.id.notice));
    }

    @Test
    public void acceptedRequestMakesBothFirstLevel() throws Exception {
        RelationActivity main = main("01011110001");
        RecyclerView connections = connections(main);
        connections.findViewById(R.id.notification_center_layout).performClick();
        RequestListActivity requests = next(RequestListActivity.class);
        RecyclerView list = list(requests);
        click(list, "윤도현", R.id.confirm_layout);
        ConfirmRequestActivity confirm = next(ConfirmRequestActivity.class);
        // The request message shows once the confirm screen has loaded its data; accepting is done
        // only after that.
        await(() -> confirm.findViewById(R.id.request_message).isShown());
        action(confirm, R.id.action_accept);
        await(confirm::isFinishing);
        back(requests, confirm);
        ok(requests);
        assertNull(row(list, "윤도현"));
        await(() -> row(connections, "윤도현") != null);
        // Asking the server as the accepted member shows the app's user in that member's
        // first-level list, so both sides are linked.
        assertTrue(as("01011110007", "get_connect_my_man_list", "1").contains("김민준"));
    }

    @Test
    public void connectionPushNotifiesOpensTheRequestsAndRefreshesTheLists() throws Exception {
        RelationActivity main = main("01011110001");
        RecyclerView connections = connections(main);

        as("01011110004", "set_connect_man", "1\u00181001\u0018반가워요");
        deliverPush();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The connection request notification is posted with id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("최수아님이 1촌 연결을 요청했습니다.", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The intent saved in the notification's PendingIntent is launched as a tap would, and the
        // request list opens next with the request action.
        RelationActivity opened = Host.launch(tap);
        RequestListActivity requests = next(RequestListActivity.class);
        assertEquals("android.intent.action.REQUEST_CONNECTION", requests.getIntent().getAction());
        await(() -> row(list(requests), "최수아") != null);
        // Opening the request list removes the notification.
        assertNull(shadowOf(manager).getNotification(1));

        // With the request list on top, a push refreshes it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(mApp, RequestListActivity.class);
        // The shadow ActivityManager now reports the request list as the top task, which is the
        // case the next push checks.
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        as("01011110006", "set_connect_man", "1\u00181001");
        deliverPush();
        await(() -> row(list(requests), "강하은") != null);

        // An accepted request refreshes the first-level list.
        as("01011110001", "set_connect_man", "1\u00181005");
        // Member 1001 asks 1005, and 1005 then answers with status 1, which counts as accepted.
        as("01011110005", "set_connect_man_status", "1\u00181001\u00181");
        deliverPush();
        await(() -> row(connections, "정우진") != null);

        // A disconnection by the other side: she leaves the list and comes back among the phone's contacts.
        ListView contacts = (ListView) page(opened, 2).getView().findViewById(R.id.contacts_list);
        // The contacts page loads later; it must hold a known contact before the disconnection is
        // pushed.
        await(() -> listed(contacts, "홍길동"));
        // Status 4 sent by the other member ends the connection from her side.
        as("01011110002", "set_connect_man_status", "1\u00181001\u00184");
        deliverPush();
        // The disconnected member leaves the first-level list and is listed among the phone's
        // contacts again.
        await(() -> row(connections, "이서연") == null && listed(contacts, "이서연"));
    }

    @Test
    public void disconnectionPushedAfterTheContactsSyncListsHerOnce() throws Exception {
        // The disconnection happens before the app starts, so the contacts sync at startup already
        // lists her.
        as("01011110002", "set_connect_man_status", "1\u00181001\u00184");
        RelationActivity main = main("01011110001");
        ListView contacts = (ListView) page(main, 2).getView().findViewById(R.id.contacts_list);
        await(() -> listed(contacts, "이서연"));
        // The push for that disconnection arrives only after the sync.
        deliverPush();
        // settle gives any reload started by the push up to 1000 ms to finish before counting.
        Host.settle(1000);
        int shown = 0;
        for (int i = 0; i < contacts.getAdapter().getCount(); i++)
            if (contacts.getAdapter().getItem(i) instanceof ContactsItem && "이서연".equals(((ContactsItem) contacts.getAdapter().getItem(i)).mName)) shown++;
        // The count is of ContactsItem rows with her name; exactly 1 means the push did not add
        // her a second time.
        assertEquals(1, shown);
    }
}
