/*
 * Tests RoomDatabaseHelper under Robolectric by replaying the writes the messaging code makes and
 * checking what the queries give back. Each test gets a fresh helper and a RoomData whose own
 * member code is "100". receive() stands in for a received message: it stores the content, then
 * updates the room if it exists or creates it. tearDown closes the database that Host.endApp
 * reaches through a static field, so rows never carry into the next test.
 */
package com.dorsavan.relation.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorsavan.relation.host.Host;
import com.dorsavan.relation.model.Message;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.model.RoomData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoomDatabaseHelperTest {

    private RoomDatabaseHelper mHelper;
    private RoomData mRoomData;

    @Before
    public void setUp() {
        mHelper = new RoomDatabaseHelper(RuntimeEnvironment.getApplication());
        mRoomData = new RoomData();
        // createRoom records this code as the owner, which the temporary-key test reads back as
        // "100".
        mRoomData.mMyCode = "100";
    }

    @After
    public void tearDown() throws Exception {
        // Without this, the static database stays open across tests and the next test would see
        // this test's rooms and badge count.
        Host.endApp();
    }

    /** What MessengerService.performReceivedMessage stores for a 30001 from someone else. */
    private void receive(String roomKey, String messageKey, String text, String date) {
        Message m = new Message();
        m.mRoomKey = roomKey;
        m.mMessageKey = messageKey;
        m.mMemberCode = "200";
        m.mMessage = text;
        m.mMemberCount = "2";
        m.mUnreadCount = "1";
        m.mDate = date;
        m.mMemberName = "김철수";
        Room room = new Room();
        room.mRoomKey = roomKey;
        // The empty owner and member codes must not overwrite codes the room info already set; the
        // first test checks this.
        room.mOwnerCode = "";
        room.mMemberCode = "";
        room.mMemberName = "김철수";
        room.mDate = date;
        room.mMessage = text;
        room.mUnReadCount = "1";
        room.mRoomName = "김철수";
        room.mRoomType = "S";
        mHelper.insertRoomContent(m, false);
        // queryRoom returns a Room with a null key rather than null when no row matches, so the
        // key is what is tested.
        if (mHelper.queryRoom(roomKey).mRoomKey != null) {
            mHelper.updateRoom(room);
        } else {
            mHelper.createRoom(room, mRoomData);
        }
    }

    @Test
    public void receivedMessagesCreateTheRoomThenUpdateItKeepingItsMembers() {
        assertNull(mHelper.queryRoom("R1").mRoomKey);
        receive("R1", "m1", "안녕", "2024-05-01 10:00:00");
        Room room = mHelper.queryRoom("R1");
        assertEquals("", room.mMemberCode);
        // An owner code of "" here shows that createRoom left the owner empty, since this Room's
        // own code is "".
        assertEquals("", mHelper.queryRoomOwnerCode("R1"));

        Room info = new Room();
        info.mRoomKey = "R1";
        info.mMemberCode = "200";
        info.mMemberName = "김철수";
        info.mRoomName = "김철수";
        info.mOwnerCode = "200";
        mHelper.updateRoomResponseRoomInfo(info);
        receive("R1", "m2", "잘 지내?", "2024-05-01 10:00:30");

        ArrayList<Room> rooms = mHelper.queryRoomList();
        assertEquals(1, rooms.size());
        assertEquals("잘 지내?", rooms.get(0).mMessage);
        // The second receive() passed an empty member code to updateRoom, yet the "200" set by the
        // room info survives.
        assertEquals("200", rooms.get(0).mMemberCode);
        assertEquals("200", mHelper.queryRoomOwnerCode("R1"));
        assertEquals(rooms.get(0).mRoomKey, mHelper.queryRoomSpecificMember("200").mRoomKey);
        // A null here shows that a matching name alone does not find this room, even though the
        // member code does.
        assertNull(mHelper.queryRoomSpecificName("김철수"));

        ArrayList<Message> messages = mHelper.queryRoomContentList("R1");
        assertEquals(2, messages.size());
        assertEquals("안녕", messages.get(0).mMessage);
        assertFalse(messages.get(0).mIsMyMessage);
        // The first message carries an empty item date and the second does not; the test fixes
        // both results.
        assertEquals("", messages.get(0).mMessageItemDate);
        assertFalse(messages.get(1).mMessageItemDate.isEmpty());
        // Both received rows are still unread by me, so the count is 2.
        assertEquals(2, mHelper.queryMyUnReadCount("R1"));
    }

    @Test
    public void temporaryRoomKeyIsReplacedByTheServersKey() {
        Message sent = new Message();
        sent.mRoomKey = "T200300";
        sent.mMessageKey = "uuid-1";
        sent.mMemberCode = "200,300";
        sent.mMessage = "모두 안녕";
        sent.mDate = "2024-05-01 11:00:00";
        sent.mIsMyMessage = true;
        sent.mMessageStatus = "0";
        Room room = new Room();
        room.mRoomKey = "T200300";
        room.mMemberCode = "200,300";
        room.mMemberName = "김철수,이영희";
        room.mRoomName = "김철수,이영희";
        room.mMessage = sent.mMessage;
        room.mDate = sent.mDate;
        room.mRoomType = "M";
        // The room and its first message exist only under the temporary key until the server's
        // reply.
        mHelper.createRoom(room, mRoomData);
        mHelper.insertRoomContent(sent, true);

        // MessengerService on the 20001 reply, then RoomActivity
        mRoomData.mRoomKey = "R9";
        // The room row is re-keyed first; the content table is then renamed from the temporary key
        // without its leading "T" ("200300") to "R9".
        mHelper.updateRoomTempRoomKey("T200300", mRoomData);
        assertTrue(mHelper.alterTableName("200300", "R9"));
        mHelper.updateRoomContentTempRoomKey("R9");
        // A second rename of the same table returns false, so it cannot succeed twice.
        assertFalse(mHelper.alterTableName("200300", "R9"));

        assertNull(mHelper.queryRoom("T200300").mRoomKey);
        assertEquals("100", mHelper.queryRoomOwnerCode("R9"));
        assertEquals("200,300", mHelper.queryRoom("R9").mMemberCode);

        Message confirmed = new Message();
        confirmed.mRoomKey = "R9";
        confirmed.mMessageKey = "m7";
        confirmed.mMemberCount = "3";
        confirmed.mUnreadCount = "2";
        confirmed.mDate = "2024-05-01 11:00:01";
        confirmed.mMessageStatus = "1";
        confirmed.mIsReadMe = true;
        // The sent row is found by its temporary message key "uuid-1" and takes the server's key
        // "m7", status and counts.
        mHelper.updateSendMessage(confirmed, "uuid-1");
        ArrayList<Message> messages = mHelper.queryRoomContentList("R9");
        assertEquals(1, messages.size());
        assertEquals("m7", messages.get(0).mMessageKey);
        assertEquals("1", messages.get(0).mMessageStatus);
        assertEquals("2", messages.get(0).mUnreadCount);
        assertTrue(messages.get(0).mIsMyMessage);
        // My own sent message adds nothing to my unread count.
        assertEquals(0, mHelper.queryMyUnReadCount("R9"));
    }

    @Test
    public void readReceiptsSetTheCountAndOnlyMyReadMarksTheRowRead() {
        receive("R1", "m1", "안녕", "2024-05-01 10:00:00");

        mHelper.updateRoomContentReadMe("R1", "m1", "N", "1");
        // An "N" receipt leaves the row unread, so the count stays 1.
        assertEquals(1, mHelper.queryMyUnReadCount("R1"));

        mHelper.updateRoomContentReadMe("R1", "m1", "Y", "0");
        Message message = mHelper.queryRoomContent("R1", "m1");
        assertTrue(message.mIsReadMe);
        assertEquals("0", message.mUnreadCount);
        assertEquals(0, mHelper.queryMyUnReadCount("R1"));
        // A missing message key still returns a Message, only with null fields.
        assertNull(mHelper.queryRoomContent("R1", "none").mUnreadCount);
    }

    @Test
    public void badgeCountIsOneNumberSharedByEveryHelper() {
        assertEquals(0, mHelper.queryBadgeCount());
        mHelper.updateBadgeCount(String.valueOf(mHelper.queryBadgeCount() + 1));
        RoomDatabaseHelper other = new RoomDatabaseHelper(RuntimeEnvironment.getApplication());
        other.updateBadgeCount(String.valueOf(other.queryBadgeCount() + 1));
        // Both helpers share one stored count: 0 + 1 = 1, then the other helper reads 1 and stores
        // 2.
        assertEquals(2, mHelper.queryBadgeCount());

        receive("R1", "m1", "안녕", "2024-05-01 10:00:00");
        // Clearing through the second helper also empties the badge, the room list and the content
        // the first helper reads.
        other.deleteForLeaveService();
        assertEquals(0, mHelper.queryBadgeCount());
        assertTrue(mHelper.queryRoomList().isEmpty());
        assertNull(mHelper.queryRoomContentLatestMessage("R1").mMessage);
    }
}
