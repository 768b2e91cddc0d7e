/*
 * Tests chat by working the app's screens on this device (member 1001) while each Peer is a real
 * SignalR client on the stub hub acting as another member. Peers log in, open rooms and send,
 * read, invite and leave packets through sendmessage, and collect everything the hub pushes to
 * them, so a test can both act as the other side and wait for what the app sent. Peers made with
 * peer() are kept in mPeers so tearDown stops their connections. The helpers newChat,
 * dropAndReconnect, failed and send chain the UI steps, with newChat recording the intents whose
 * results the tests later deliver by hand.
 */
package com.dorsavan.relation.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.GroupMemberActivity;
import com.dorsavan.relation.activity.GroupNameActivity;
import com.dorsavan.relation.activity.GroupSettingActivity;
import com.dorsavan.relation.activity.MemberProfileActivity;
import com.dorsavan.relation.host.AppTest;
import com.dorsavan.relation.activity.LoginActivity;
import com.dorsavan.relation.activity.PasswordActivity;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.activity.RoomActivity;
import com.dorsavan.relation.activity.RoomMemberChoiceActivity;
import com.dorsavan.relation.fragment.ConnectionsFragment;
import com.dorsavan.relation.fragment.RoomListFragment;
import com.dorsavan.relation.app.MessengerService;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.StreamUtils;
import com.github.signalr4j.client.NullLogger;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import stubserver.ReplacementServer;

/** The chat jobs: this device is 김민준 (1001) on the app's screens; the other member talks through the hub. */
public class ChatJobsTest extends AppTest {
    /**
     * C separates the fields of a packet's Data string (tests split on it and read, for example,
     * index 3 as the text); R_ separates groups of fields, as in the login and room-opening data.
     */
    private static final String C = "\u0018", R_ = "\u0019";

    /**
     * Every peer a test creates, so that tearDown can stop each connection.
     */
    private final List<Peer> mPeers = new ArrayList<>();
    /**
     * The member-choice start recorded by newChat; a test uses its intent to hand the room's
     * result back to the main screen.
     */
    private ShadowActivity.IntentForResult mChoose;
    /**
     * The room intent the member choice started, checked for its room type, key and flags.
     */
    private Intent mOpen;

    /** Another member's device, at the protocol level: a SignalR client logged in with that member's phone. */
    static final class Peer {
        /**
         * A separate connection to the same hub URL the app uses, on the hub named "myhub".
         */
        final HubConnection conn = new HubConnection(StreamUtils.getHubUrl(), "", true, new NullLogger());
        final HubProxy proxy = conn.createHubProxy("myhub");
        /**
         * Written by the connection's receive callback and read by the test thread, hence a
         * copy-on-write list.
         */
        final List<JsonObject> got = new CopyOnWriteArrayList<>();

        Peer(String phone) throws Exception {
            // Keeps the first argument of each hub invocation, which carries the pushed packet;
            // messages without an "A" array are skipped.
            conn.received(e -> {
                JsonArray a = e.getAsJsonObject().getAsJsonArray("A");
                if (a != null) got.add(a.get(0).getAsJsonObject());
            });
            // Connecting is allowed up to 10 seconds.
            conn.start().get(10, TimeUnit.SECONDS);
            // The login packet carries the member's phone in its Data; the answer is awaited so
            // that later packets are sent only after the login.
            send("10001", "", "1" + C + phone + C + "1" + C + "N" + R_ + "x" + R_ + "1", "");
            await("10001", p -> true);
        }

        void send(String type, String room, String data, String value) {
            proxy.invoke("sendmessage", Map.of("packetType", type, "roomCode", room, "Data", data, "requestValue", value));
        }

        /**
         * Searches every packet received so far, not only new ones, so the same packet can satisfy
         * several awaits; returns the first match.
         */
        JsonObject await(String type, Predicate<JsonObject> match) {
            return AppTest.await(() -> got.stream().filter(p -> p.get("packetType").getAsString().equals(type) && match.test(p))
                    .findFirst().orElse(null));
        }

        /** Opens (or finds) this member's 1:1 room with 김민준 and returns its key. */
        String roomWithMe() {
            // Target "T1001" with request value "new" asks the server for the 1:1 room with member
            // 1001; the server answers with the room's code.
            send("20001", "T1001", "김민준" + C + "S" + R_ + "1001" + C + "김민준", "new");
            return await("20001", p -> true).get("roomCode").getAsString();
        }
    }

    @Before
    public void setUp() {
        // Every test runs on the phone that logs in as 1001.
        Host.setPhone("01011110001");
    }

    @After
    public void tearDown() throws Exception {
        // Stops each peer's connection so no hub client outlives its test.
        for (Peer p : mPeers) p.conn.stop();
    }

    private Peer peer(String phone) throws Exception {
        Peer p = new Peer(phone);
        mPeers.add(p);
        return p;
    }

    /** The launcher start: the main screen, once MessengerService has logged in to the hub. */
    private RelationActivity startApp() {
        // The main screen alone is not enough: messaging waits until MessengerService's hub login
        // has set mMyCode.
        RelationActivity main = main("01011110001");
        await(() -> "1001".equals(mApp.mRoomData.mMyCode));
        return main;
    }

    private static <T extends Fragment> T fragment(RelationActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private static String badge(RelationActivity main) {
        return text(((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).getCustomView(), R.id.tab_badge);
    }

    /** The Rooms tab's new conversation with one first-level connection. */
    private RoomActivity newChat(RelationActivity main, String name) {
        // The member choice lists first-level connections, so both are loaded before the tab's
        // button is pressed.
        await(() -> mApp.mFirstLevelList.size() == 2);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        fragment(main, RoomListFragment.class).getView().findViewById(R.id.fab).performClick();
        mChoose = shadowOf(main).getNextStartedActivityForResult();
        // Robolectric only records the started intent, so the choice screen is launched from it by
        // hand.
        RoomMemberChoiceActivity choice = Host.launch(mChoose.intent);
        row(choice.findViewById(R.id.recycler), R.id.content, name).findViewById(R.id.item_layout).performClick();
        ((Toolbar) choice.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_confirm, 0);
        // The choice starts the room with FORWARD_RESULT, so the room's result later goes to the
        // main screen's request.
        mOpen = shadowOf(choice).getNextStartedActivity();
        await(choice::isFinishing);
        return Host.launch(mOpen);
    }

    /** The network drops (the hub connection closes) and comes back on the reconnect alarm. */
    private void dropAndReconnect(Runnable meanwhile) throws Exception {
        ((HubConnection) Host.field(MessengerService.class, "conn").get(null)).stop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = await(alarms::peekNextScheduledAlarm);
        assertEquals("Disconnected", mApp.mService.getHubConnectionState());
        // Runs while the connection is down, so anything sent here fails.
        meanwhile.run();
        // Cleared so the following wait sees the new login set the code, not the value left from
        // before.
        mApp.mRoomData.mMyCode = null;
        alarm.operation.send();
        await(() -> "1001".equals(mApp.mRoomData.mMyCode));
        assertEquals("Connected", mApp.mService.getHubConnectionState());
        // Reconnecting leaves no further alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private RoomDatabaseHelper db() {
        return new RoomDatabaseHelper(mApp);
    }

    /** A bubble that failed shows the resend icon (a sent one has an empty bitmap there). */
    private static boolean failed(View row) {
        // Sent bubbles hold a bitmap in retry_me; any other drawable means the resend icon is
        // shown.
        return !(((ImageView) row.findViewById(R.id.retry_me)).getDrawable() instanceof BitmapDrawable);
    }

    private static void send(RoomActivity room, String text) {
        ((EditText) room.findViewById(R.id.message_edit)).setText(text);
        room.findViewById(R.id.send).performClick();
    }

    @Test
    public void hubConnectionLogsInGetsWhatWasQueuedAndReconnectsOnItsAlarm() throws Exception {
        Peer lee = peer("01011110002");
        String key = lee.roomWithMe();
        // Sent before the app runs; waiting for the hub's answer ensures the message is queued on
        // the server first.
        lee.send("30001", key, "잘 지내요?", "m1");
        lee.await("30001", p -> true);

        // Starting the services makes MessengerService log in and fetch the queued message into
        // the local room.
        Host.runServices();
        Room room = await(() -> "1002".equals(db().queryRoom(key).mMemberCode) ? db().queryRoom(key) : null);
        assertEquals("잘 지내요?", room.mMessage);
        assertEquals("이서연", room.mMemberName);
        assertEquals("1001", mApp.mRoomData.mMyCode);
        assertEquals("Connected", mApp.mService.getHubConnectionState());

        // The network drops: the closed connection schedules the reconnect alarm; the alarm starts the service again.
        dropAndReconnect(() -> { });
        // The message was acknowledged, so the new login's 10004 does not bring it again.
        Host.settle(500);
        // Exactly one message after the reconnect shows the queued one was not delivered twice.
        assertEquals(1, db().queryRoomContentList(key).size());
    }

    @Test
    public void newConversationFromTheRoomsTabTalksBothWays() throws Exception {
        Peer lee = peer("01011110002");
        RelationActivity main = startApp();
        RoomActivity room = newChat(main, "이서연");
        assertEquals("S", mOpen.getStringExtra("roomType"));
        RoomListFragment rooms = fragment(main, RoomListFragment.class);
        RecyclerView list = room.findViewById(R.id.recycler);
        send(room, "안녕하세요");
        JsonObject got = lee.await("30001", p -> p.get("Data").getAsString().contains("안녕하세요"));
        // The room code and field 1 of the Data are taken from what the peer received; the read
        // notice below sends that field back.
        String key = got.get("roomCode").getAsString(), msg = got.get("Data").getAsString().split(C)[1];
        // "1" on the bubble means one member has not read it yet.
        await(() -> "1".equals(text(row(list, R.id.message_me, "안녕하세요"), R.id.unread_count_me)));
        assertEquals(key, mApp.mRoomData.mRoomKey);

        // 이서연 reads it, then answers; the answer is shown and read at once.
        lee.send("31002", key, msg, "");
        // After the peer's read notice the bubble's unread count is emptied.
        await(() -> text(row(list, R.id.message_me, "안녕하세요"), R.id.unread_count_me).isEmpty());
        lee.send("30001", key, "반가워요", "a1");
        await(() -> row(list, R.id.message_member, "반가워요"));
        // Showing the answer in the open room makes the app send its own read notice, whose Data
        // ends with C and 1001.
        lee.await("31002", p -> p.get("Data").getAsString().endsWith(C + "1001"));

        // Her profile from this 1:1 room: its conversation just goes back to the room.
        click(row(list, R.id.message_member, "반가워요"), R.id.profile_image_member);
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        // The conversation action appears only once the profile has loaded.
        await(() -> menu(profile).findItem(R.id.action_conversation).isVisible());
        action(profile, R.id.action_conversation);
        assertTrue(profile.isFinishing());
        // From a 1:1 room the conversation action just finishes the profile and starts nothing.
        assertNull(shadowOf(profile).peekNextStartedActivity());

        // Copy, then delete (the row is looked up again: a row view held across a list update may show another bubble).
        row(list, R.id.message_member, "반가워요").findViewById(R.id.message_member).performLongClick();
        // Index 0 of the long-press list copies the text; index 1 below deletes it after
        // confirmation.
        pick(room, "selectList", 0);
        ClipboardManager clip = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("반가워요", clip.getPrimaryClip().getItemAt(0).getText().toString());
        row(list, R.id.message_member, "반가워요").findViewById(R.id.message_member).performLongClick();
        pick(room, "selectList", 1);
        ok(room);
        assertNull(row(list, R.id.message_member, "반가워요"));
        // Deleting leaves only the sent message in the database.
        assertEquals(1, db().queryRoomContentList(key).size());

        // Back on the Rooms tab (the room's result reaches the tab through the member choice).
        room.onBackPressed();
        assertTrue((mOpen.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // The result is delivered with mChoose's intent because FORWARD_RESULT passed the room's
        // result through the choice to the main screen's request.
        shadowOf(main).receiveResult(mChoose.intent, shadowOf(room).getResultCode(), null);
        View item = row(rooms.getView().findViewById(R.id.recycler), R.id.name, "이서연");
        assertEquals("안녕하세요", text(item, R.id.latest_message));

        // A new conversation with her again opens this room.
        newChat(main, "이서연");
        // Choosing the same member again opens the existing room's key instead of a new room.
        assertEquals(key, mOpen.getStringExtra("roomKey"));
        assertTrue((mOpen.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
    }

    @Test
    public void roomsTabShowsRoomsUnreadCountsAndTheBadgeAndOpensTheRoomSearched() throws Exception {
        Peer lee = peer("01011110002"), park = peer("01011110003");
        RelationActivity main = startApp();
        String leeRoom = lee.roomWithMe(), parkRoom = park.roomWithMe();
        lee.send("30001", leeRoom, "첫 번째", "l1");
        lee.send("30001", leeRoom, "두 번째", "l2");
        park.send("30001", parkRoom, "부산에서 인사", "p1");
        RecyclerView list = fragment(main, RoomListFragment.class).getView().findViewById(R.id.recycler);
        // Per-room counts come from the messages each peer sent: two in one room, one in the
        // other.
        await(() -> "2".equals(text(row(list, R.id.latest_message, "두 번째"), R.id.badge_count))
                && "1".equals(text(row(list, R.id.latest_message, "부산에서 인사"), R.id.badge_count)));
        // The tab badge sums the rooms' counts, 2 + 1 = 3.
        assertEquals("3", badge(main));

        // The search finds the room at the second place; the room found opens.
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(2);
        String name = text(second.itemView, R.id.name), key = name.equals("이서연") ? leeRoom : parkRoom;
        ((EditText) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.search_edit)).setText(name.substring(0, 1));
        row(list, R.id.name, name).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(key, open.intent.getStringExtra("roomKey"));

        // Opened, the room's messages are read: the badge keeps only the other room's.
        RoomActivity room = Host.launch(open.intent);
        (key.equals(leeRoom) ? lee : park).await("31002", p -> p.get("Data").getAsString().endsWith(C + "1001"));
        // The room's own answer to the read may come after the peer's notice.
        await(() -> db().queryMyUnReadCount(key) == 0);
        room.onBackPressed();
        shadowOf(main).receiveResult(open.intent, shadowOf(room).getResultCode(), null);
        // Only the other room's count remains: 1 if the first peer's room was opened, else 2.
        assertEquals(key.equals(leeRoom) ? "1" : "2", badge(main));
    }

    @Test
    public void messageNotificationOpensTheRoomThroughTheLockThenTheApp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(mApp.getString(R.string.preference_lock_setting), true).commit();
        Common.setUnlockPassword(mApp, "1234");
        mApp.getSharedPreferences("com.dorsavan.relation.prefs.GUIDE", Context.MODE_PRIVATE).edit().putBoolean("guide", true).commit();
        Host.runServices();
        await(() -> "1001".equals(mApp.mRoomData.mMyCode));
        Peer lee = peer("01011110002");
        String key = lee.roomWithMe();
        lee.send("30001", key, "알림으로 열어 보세요", "n1");

        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the service posts the message notification under id 1001.
        Notification n = await(() -> shadowOf(nm).getNotification(1001));
        // The notification's saved intent starts the login screen, which first asks for the PIN.
        LoginActivity login = Host.launch(shadowOf(n.contentIntent).getSavedIntent());
        ShadowActivity.IntentForResult unlock = shadowOf(login).getNextStartedActivityForResult();
        PasswordActivity password = Host.launch(unlock.intent);
        for (int id : new int[]{R.id.number_image_1, R.id.number_image_2, R.id.number_image_3, R.id.number_image_4})
            password.findViewById(id).performClick();
        // Lets the password screen's delayed check run before waiting for it to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await(password::isFinishing);
        // The password result goes back to login, which then starts the room from the
        // notification's key.
        shadowOf(login).receiveResult(unlock.intent, shadowOf(password).getResultCode(), null);
        ShadowActivity.IntentForResult open = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(key, open.intent.getStringExtra("roomKey"));

        // The room opens before the app has its connections; its drawer works at once.
        RoomActivity room = Host.launch(open.intent);
        ((Toolbar) room.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_more, 0);
        RecyclerView list = room.findViewById(R.id.recycler);
        await(() -> row(list, R.id.message_member, "알림으로 열어 보세요"));
        room.onBackPressed();
        room.onBackPressed();
        assertTrue(room.isFinishing());
        // The room's result returns to login, which finishes and starts the main screen.
        shadowOf(login).receiveResult(open.intent, shadowOf(room).getResultCode(), null);
        await(login::isFinishing);
        assertEquals(RelationActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inviteTurnsTheOneToOneChatIntoAGroupWhereOthersInviteAndLeave() throws Exception {
        Peer lee = peer("01011110002"), park = peer("01011110003");
        RelationActivity main = startApp();
        await(() -> mApp.mFirstLevelList.size() == 2);
        lee.send("30001", lee.roomWithMe(), "단톡방 만들어요", "i1");
        RoomListFragment tab = fragment(main, RoomListFragment.class);
        RecyclerView rooms = tab.getView().findViewById(R.id.recycler);
        // Tapped once the tab's room has its members (the service's 20001 answer), as a user's tap comes after it.
        Field items = Host.field(RoomListFragment.class, "mItemList");
        await(() -> {
            try {
                return ((List<Room>) items.get(tab)).stream().anyMatch(r -> "1002".equals(r.mMemberCode));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        await(() -> row(rooms, R.id.latest_message, "단톡방 만들어요")).performClick();
        RoomActivity single = Host.launch(shadowOf(main).getNextStartedActivityForResult().intent);

        // The drawer's header is no member row; its invite opens the member choice.
        ListView drawer = single.findViewById(R.id.member_list);
        // Position 0 of the drawer is the header, not a selectable member row.
        assertFalse(drawer.getAdapter().isEnabled(0));
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.invite_layout).performClick();
        ShadowActivity.IntentForResult invite = shadowOf(single).getNextStartedActivityForResult();
        RoomMemberChoiceActivity choice = Host.launch(invite.intent);
        // The member choice is used only after its loading spinner is gone.
        await(() -> choice.findViewById(R.id.progress_spinner).getVisibility() == View.GONE);
        row(choice.findViewById(R.id.recycler), R.id.content, "박지훈").findViewById(R.id.item_layout).performClick();
        ((Toolbar) choice.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_confirm, 0);
        Intent group = shadowOf(choice).getNextStartedActivity();
        assertEquals("M", group.getStringExtra("roomType"));
        // Inviting from a 1:1 room yields type "M" with both other members' codes, comma-joined.
        assertEquals("1002,1003", group.getStringExtra("memberCode"));

        RoomActivity room = Host.launch(group);
        RecyclerView list = room.findViewById(R.id.recycler);
        send(room, "모두 안녕하세요");
        // The room code is taken from what the invited peer receives; the first peer must see the
        // same room.
        String key = park.await("30001", p -> p.get("Data").getAsString().contains("모두 안녕하세요")).get("roomCode").getAsString();
        lee.await("30001", p -> p.get("roomCode").getAsString().equals(key));

        // 이서연 invites 최수아: the open room shows her and keeps its members.
        lee.send("20003", key, "1004" + C + "최수아", "");
        await(() -> row(list, R.id.exit_room_description, "최수아"));
        park.await("20003", p -> true);
        // The open room and the database both add 1004 to the member list.
        assertEquals("1002,1003,1004", mApp.mRoomData.mMemberCode);
        assertEquals("1002,1003,1004", db().queryRoom(key).mMemberCode);

        // 박지훈 leaves, then 김민준 does; 이서연 sees it.
        park.send("20004", key, "M", "");
        await(() -> row(list, R.id.exit_room_description, "박지훈"));
        assertEquals("1002,1004", db().queryRoom(key).mMemberCode);
        room.findViewById(R.id.leave_layout).performClick();
        ok(room);
        await(room::isFinishing);
        lee.await("20004", p -> p.get("Data").getAsString().endsWith("1001" + C + "김민준"));
        // After this device leaves, the room is gone locally: the query returns a Room with no
        // key.
        assertNull(db().queryRoom(key).mRoomKey);
    }

    @Test
    public void groupChatFromTheConnectionsTab() throws Exception {
        Peer lee = peer("01011110002"), park = peer("01011110003");
        RelationActivity main = startApp();
        RecyclerView connections = fragment(main, ConnectionsFragment.class).getView().findViewById(R.id.recycler);
        await(() -> row(connections, R.id.content, "이서연"));
        // Waits until the connection row sits directly in the list, then takes child 0's group
        // layout as the group to open.
        View group = await(() -> row(connections, R.id.content, "이서연").getParent() == connections
                ? connections.getChildAt(0).findViewById(R.id.group_list_content_layout) : null);
        group.performLongClick();
        // Index 0 of the group's long-press list starts a group chat of type "G".
        pick(main, "selectList", 0);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("G", open.intent.getStringExtra("roomType"));

        RoomActivity room = Host.launch(open.intent);
        send(room, "동기 모임 언제 할까요");
        // Fields of the packet's Data: index 3 is the text, 9 the group name, 10 the room type,
        // and 0 the room code the second peer replies to.
        String[] got = lee.await("30001", p -> true).get("Data").getAsString().split(C);
        assertEquals("동기 모임 언제 할까요", got[3]);
        assertEquals("대학 동기", got[9]);
        assertEquals("G", got[10]);
        park.await("30001", p -> p.get("Data").getAsString().contains("대학 동기"));
        park.send("30001", got[0], "토요일 어때요", "g1");
        await(() -> row(room.findViewById(R.id.recycler), R.id.message_member, "토요일 어때요"));

        // The group is renamed from its settings, the next action pressed twice: the room follows it.
        group.performClick();
        GroupMemberActivity members = next(GroupMemberActivity.class);
        action(members, R.id.action_setting);
        GroupSettingActivity setting = next(GroupSettingActivity.class);
        list(setting).findViewById(R.id.group_name).performClick();
        GroupNameActivity rename = next(GroupNameActivity.class);
        type(rename, R.id.group_name_edit, "대학 친구");
        // Holding the server's lock makes both next presses happen before the server answers the
        // rename; the room's name must still follow.
        synchronized (ReplacementServer.state()) {
            action(rename, R.id.action_next);
            action(rename, R.id.action_next);
        }
        await(() -> db().queryRoomSpecificName("대학 친구"));
    }

    @Test
    public void failedFirstMessagesAreResentWithTheirOwnText() throws Exception {
        Peer lee = peer("01011110002");
        RoomActivity room = newChat(startApp(), "이서연");
        RecyclerView list = room.findViewById(R.id.recycler);
        // Both messages are sent while disconnected; the wait ends once the second shows the
        // resend icon.
        dropAndReconnect(() -> {
            send(room, "첫 인사");
            send(room, "두 번째 인사");
            await(() -> failed(row(list, R.id.message_me, "두 번째 인사")));
        });
        row(list, R.id.message_me, "첫 인사").findViewById(R.id.resend_layout).performClick();
        // Index 0 of the resend list sends again; the peer must receive the first bubble's own
        // text.
        pick(room, "selectList", 0);
        assertEquals("첫 인사", lee.await("30001", p -> true).get("Data").getAsString().split(C)[3]);
        await(() -> "1".equals(text(row(list, R.id.message_me, "첫 인사"), R.id.unread_count_me)));
        // Resending one bubble leaves the other failed.
        assertTrue(failed(row(list, R.id.message_me, "두 번째 인사")));
    }

    @Test
    public void afterAServerRestartTheAppLogsInAgainAndRecreatesTheRoomForItsResend() throws Exception {
        RoomActivity room = newChat(startApp(), "이서연");
        RecyclerView list = room.findViewById(R.id.recycler);
        send(room, "재시작 전");
        await(() -> "1".equals(text(row(list, R.id.message_me, "재시작 전"), R.id.unread_count_me)));

        // The server restarts with no rooms; the connection comes back unknown to it (until then it still reads
        // "Connected", and a message sent into the closed socket is lost).
        AtomicBoolean back = new AtomicBoolean();
        ((HubConnection) Host.field(MessengerService.class, "conn").get(null)).reconnected(() -> back.set(true));
        Host.startServer();
        await(back::get);
        // The server answers once the old login is forgotten here, so only the app's new login sets it again.
        synchronized (ReplacementServer.state()) {
            send(room, "재시작 후");
            mApp.mRoomData.mMyCode = null;
        }
        await(() -> failed(row(list, R.id.message_me, "재시작 후")) && "1001".equals(mApp.mRoomData.mMyCode));
        Peer lee = peer("01011110002");
        row(list, R.id.message_me, "재시작 후").findViewById(R.id.resend_layout).performClick();
        pick(room, "selectList", 0);
        JsonObject got = lee.await("30001", p -> true);
        // The resend recreates the room: the peer gets it under the room key the app now holds.
        assertEquals(mApp.mRoomData.mRoomKey, got.get("roomCode").getAsString());
        assertEquals("재시작 후", got.get("Data").getAsString().split(C)[3]);
        // After the resend the send button is enabled again.
        assertTrue(room.findViewById(R.id.send).isEnabled());
    }
}
