package com.dorsavan.relation.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorsavan.relation.R;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.Message;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.model.RoomData;
import com.dorsavan.relation.util.DateUtils;
import com.dorsavan.relation.util.Log;

import java.util.ArrayList;

/**
 * Chat rooms, their messages (one content table for every room) and the unread badge. Room types:
 * "S" 1:1, "M" multi, "G" connections group; a room not yet on the server has the key "T" + member
 * codes until the server names it.
 */
public class RoomDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "RoomDatabaseHelper";

    private static final String DATABASE_NAME = "room.db";
    private static final int DATABASE_VERSION = 1;

    /** Member, owner and room name columns come back as "" rather than null. */
    private static final String ROOM_COLUMNS = "room_key, ifnull(room_name, ''), room_type, ifnull(member_name, ''), "
            + "ifnull(member_code, ''), ifnull(owner_code, ''), date, message, unread_count";
    private static final String CONTENT_COLUMNS = "room_key, message_key, member_code, member_name, message, date, "
            + "member_count, unread_count, profile_url, is_my_message, read_me, message_status";

    /**
     * One connection per application for every instance: the service writes from its hub thread
     * while screens read.
     */
    private static SQLiteDatabase mDatabase;

    private Context mContext;

    public RoomDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE room (room_key TEXT, room_name TEXT, room_type TEXT, member_name TEXT, "
                + "member_code TEXT, owner_code TEXT, date TEXT, message TEXT, unread_count TEXT)");
        db.execSQL("CREATE TABLE room_content (room_key TEXT, message_key TEXT, member_code TEXT, "
                + "member_name TEXT, message TEXT, date TEXT, member_count TEXT, unread_count TEXT, "
                + "profile_url TEXT, is_my_message TEXT, read_me TEXT, message_status TEXT)");
        db.execSQL("CREATE TABLE badge (count INTEGER)");
        db.execSQL("INSERT INTO badge VALUES (0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private SQLiteDatabase getDatabase() {
        synchronized (RoomDatabaseHelper.class) {
            if (mDatabase == null) {
                mDatabase = getWritableDatabase();
            }
            return mDatabase;
        }
    }

    private int updateRoomColumns(ContentValues values, String roomKey) {
        return getDatabase().update("room", values, "room_key = ?", new String[]{roomKey});
    }

    private ArrayList<Room> queryRooms(String clause, String... args) {
        ArrayList<Room> rooms = new ArrayList<Room>();
        Cursor cursor = getDatabase().rawQuery("SELECT " + ROOM_COLUMNS + " FROM room " + clause, args);
        while (cursor.moveToNext()) {
            Room room = new Room();
            room.mRoomKey = cursor.getString(0);
            room.mRoomName = cursor.getString(1);
            room.mRoomType = cursor.getString(2);
            room.mMemberName = cursor.getString(3);
            room.mMemberCode = cursor.getString(4);
            room.mOwnerCode = cursor.getString(5);
            room.mDate = cursor.getString(6);
            room.mMessage = cursor.getString(7);
            room.mUnReadCount = cursor.getString(8);
            rooms.add(room);
        }
        cursor.close();
        return rooms;
    }

    private ArrayList<Message> queryContents(String clause, String... args) {
        ArrayList<Message> messages = new ArrayList<Message>();
        Cursor cursor = getDatabase().rawQuery("SELECT " + CONTENT_COLUMNS + " FROM room_content " + clause, args);
        while (cursor.moveToNext()) {
            Message m = new Message();
            m.mRoomKey = cursor.getString(0);
            m.mMessageKey = cursor.getString(1);
            m.mMemberCode = cursor.getString(2);
            m.mMemberName = cursor.getString(3);
            m.mMessage = cursor.getString(4);
            m.mDate = cursor.getString(5);
            m.mMemberCount = cursor.getString(6);
            m.mUnreadCount = cursor.getString(7);
            m.mProfileUrl = cursor.getString(8);
            m.mIsMyMessage = "Y".equals(cursor.getString(9));
            m.mIsReadMe = "Y".equals(cursor.getString(10));
            m.mMessageStatus = cursor.getString(11);
            messages.add(m);
        }
        cursor.close();
        return messages;
    }

    /**
     * Inserts the room, or for a stored one only takes the latest message, keeping its members and
     * owner. A room opened here (no owner given) is mine until the server names its owner.
     */
    public void createRoom(Room room, RoomData roomData) {
        Log.i(TAG, "Create Room - room key: " + room.mRoomKey);
        ContentValues values = new ContentValues();
        values.put("message", room.mMessage);
        values.put("date", room.mDate);
        if (updateRoomColumns(values, room.mRoomKey) == 0) {
            values.put("room_key", room.mRoomKey);
            values.put("room_name", room.mRoomName);
            values.put("room_type", room.mRoomType);
            values.put("member_name", room.mMemberName);
            values.put("member_code", room.mMemberCode);
            values.put("owner_code", room.mOwnerCode != null ? room.mOwnerCode : roomData.mMyCode);
            values.put("unread_count", room.mUnReadCount);
            getDatabase().insert("room", null, values);
        }
    }

    public void updateRoom(Room room) {
        ContentValues values = new ContentValues();
        values.put("message", room.mMessage);
        values.put("date", room.mDate);
        values.put("unread_count", room.mUnReadCount);
        updateRoomColumns(values, room.mRoomKey);
    }

    /** Never null: a room not stored comes back with a null mRoomKey. */
    public Room queryRoom(String roomKey) {
        ArrayList<Room> rooms = queryRooms("WHERE room_key = ?", roomKey);
        return rooms.isEmpty() ? new Room() : rooms.get(0);
    }

    public Room queryRoomSpecificName(String roomName) {
        ArrayList<Room> rooms = queryRooms("WHERE room_type = ? AND room_name = ?", Constants.ROOM_TYPE_CONNECTIONS_GROUP, roomName);
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    public Room queryRoomSpecificMember(String memberCode) {
        ArrayList<Room> rooms = queryRooms("WHERE room_type = ? AND member_code = ?", Constants.ROOM_TYPE_SINGLE, memberCode);
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    /** Latest activity first (dates are yyyy-MM-dd HH:mm:ss, so they sort as text). */
    public ArrayList<Room> queryRoomList() {
        return queryRooms("ORDER BY date DESC");
    }

    public String queryRoomOwnerCode(String roomKey) {
        ArrayList<Room> rooms = queryRooms("WHERE room_key = ?", roomKey);
        return rooms.isEmpty() ? "" : rooms.get(0).mOwnerCode;
    }

    public void updateRoomTempRoomKey(String tempRoomKey, RoomData roomData) {
        Log.i(TAG, "Update Temp Room Key - " + tempRoomKey + " -> " + roomData.mRoomKey);
        ContentValues values = new ContentValues();
        values.put("room_key", roomData.mRoomKey);
        updateRoomColumns(values, tempRoomKey);
    }

    public void updateRoomResponseRoomInfo(Room room) {
        ContentValues values = new ContentValues();
        values.put("member_code", room.mMemberCode);
        values.put("member_name", room.mMemberName);
        values.put("room_name", room.mRoomName);
        values.put("owner_code", room.mOwnerCode);
        updateRoomColumns(values, room.mRoomKey);
    }

    public void updateRoomForLeaveOwner(String roomKey, String roomName, String roomType) {
        ContentValues values = new ContentValues();
        values.put("room_name", roomName);
        values.put("room_type", roomType);
        updateRoomColumns(values, roomKey);
    }

    /**
     * Appends the joined members (the caller puts the "," in front when there are members already).
     * A group room takes the server's room name; the others are named by their members.
     */
    public void updateRoomMember(String roomKey, String roomName, String memberCode, String memberName) {
        getDatabase().execSQL("UPDATE room SET member_code = ifnull(member_code, '') || ?, "
                + "member_name = ifnull(member_name, '') || ?, "
                + "room_name = CASE room_type WHEN ? THEN ? ELSE ifnull(room_name, '') || ? END WHERE room_key = ?",
                new Object[]{memberCode, memberName, Constants.ROOM_TYPE_CONNECTIONS_GROUP, roomName, memberName, roomKey});
    }

    public void updateRoomLatestMessage(String roomKey, String message, String date) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("date", date);
        updateRoomColumns(values, roomKey);
    }

    public void updateRoomNameForRelationGroup(String oldName, String newName) {
        ContentValues values = new ContentValues();
        values.put("room_name", newName);
        getDatabase().update("room", values, "room_type = ? AND room_name = ?", new String[]{Constants.ROOM_TYPE_CONNECTIONS_GROUP, oldName});
    }

    public void deleteRoom(String roomKey) {
        Log.i(TAG, "Delete Room - room key: " + roomKey);
        getDatabase().delete("room", "room_key = ?", new String[]{roomKey});
        getDatabase().delete("room_content", "room_key = ?", new String[]{roomKey});
    }

    public void deleteForLeaveService() {
        getDatabase().delete("room", null, null);
        getDatabase().delete("room_content", null, null);
        updateBadgeCount("0");
    }

    public int queryBadgeCount() {
        return (int) DatabaseUtils.longForQuery(getDatabase(), "SELECT count FROM badge", null);
    }

    public void updateBadgeCount(String count) {
        ContentValues values = new ContentValues();
        values.put("count", Integer.parseInt(count));
        getDatabase().update("badge", values, null, null);
    }

    public void insertRoomContent(Message m, boolean isMyMessage) {
        ContentValues values = new ContentValues();
        values.put("room_key", m.mRoomKey);
        values.put("message_key", m.mMessageKey);
        values.put("member_code", m.mMemberCode);
        values.put("member_name", m.mMemberName);
        values.put("message", m.mMessage);
        values.put("date", m.mDate);
        values.put("member_count", m.mMemberCount);
        values.put("unread_count", m.mUnreadCount);
        values.put("profile_url", m.mProfileUrl);
        values.put("is_my_message", isMyMessage ? "Y" : "N");
        values.put("read_me", m.mIsReadMe ? "Y" : "N");
        values.put("message_status", m.mMessageStatus);
        getDatabase().insert("room_content", null, values);
    }

    /**
     * Oldest first. Each row's time label is shown only on the last row of a run from the same side
     * with the same label, as RoomActivity does for rows it adds.
     */
    public ArrayList<Message> queryRoomContentList(String roomKey) {
        ArrayList<Message> messages = queryContents("WHERE room_key = ? ORDER BY rowid", roomKey);
        String serverFormat = mContext.getString(R.string.format_date_messenger_server);
        String sentFormat = mContext.getString(R.string.format_date_sent);
        for (int i = 0; i < messages.size(); i++) {
            Message m = messages.get(i);
            m.mMessageItemDate = DateUtils.millisToDateFormat(DateUtils.dateFormatToMillis(m.mDate, serverFormat), sentFormat);
            Message previous = i > 0 ? messages.get(i - 1) : null;
            if (previous != null && previous.mIsMyMessage == m.mIsMyMessage && previous.mMessageItemDate.equals(m.mMessageItemDate)) {
                previous.mMessageItemDate = "";
            }
        }
        return messages;
    }

    /** Never null: a row not stored comes back empty. */
    public Message queryRoomContent(String roomKey, String messageKey) {
        ArrayList<Message> messages = queryContents("WHERE room_key = ? AND message_key = ?", roomKey, messageKey);
        return messages.isEmpty() ? new Message() : messages.get(0);
    }

    /** Never null: an empty room gives a Message with null text and date. */
    public Message queryRoomContentLatestMessage(String roomKey) {
        ArrayList<Message> messages = queryContents("WHERE room_key = ? ORDER BY rowid DESC LIMIT 1", roomKey);
        return messages.isEmpty() ? new Message() : messages.get(0);
    }

    public int queryMyUnReadCount(String roomKey) {
        return (int) DatabaseUtils.longForQuery(getDatabase(), "SELECT count(*) FROM room_content "
                + "WHERE room_key = ? AND is_my_message = ? AND read_me = ?", new String[]{roomKey, "N", "N"});
    }

    /** The server's copy of a sent message takes the place of the pending row keyed by uuid. */
    public void updateSendMessage(Message message, String uuid) {
        ContentValues values = new ContentValues();
        values.put("room_key", message.mRoomKey);
        values.put("message_key", message.mMessageKey);
        values.put("member_count", message.mMemberCount);
        values.put("unread_count", message.mUnreadCount);
        values.put("date", message.mDate);
        values.put("profile_url", message.mProfileUrl);
        values.put("message_status", message.mMessageStatus);
        values.put("read_me", message.mIsReadMe ? "Y" : "N");
        getDatabase().update("room_content", values, "message_key = ?", new String[]{uuid});
    }

    /** A read receipt: the new unread count, and read_me when the reader is me ("Y"). */
    public void updateRoomContentReadMe(String roomKey, String messageKey, String readMe, String unreadCount) {
        ContentValues values = new ContentValues();
        values.put("unread_count", unreadCount);
        if ("Y".equals(readMe)) {
            values.put("read_me", readMe);
        }
        getDatabase().update("room_content", values, "room_key = ? AND message_key = ?", new String[]{roomKey, messageKey});
    }

    public void updateRoomContentReadMe(String roomKey, String messageKey) {
        ContentValues values = new ContentValues();
        values.put("read_me", "Y");
        getDatabase().update("room_content", values, "room_key = ? AND message_key = ?", new String[]{roomKey, messageKey});
    }

    public void updateRoomContentMessageStatus(String roomKey, String messageKey, String status) {
        ContentValues values = new ContentValues();
        values.put("message_status", status);
        getDatabase().update("room_content", values, "room_key = ? AND message_key = ?", new String[]{roomKey, messageKey});
    }

    /**
     * A room's messages live under its key in the one content table, so the temporary room's
     * "table" (its member codes, the key without "T") is renamed by re-keying its rows. True when
     * there were rows to move.
     */
    public boolean alterTableName(String oldName, String newName) {
        ContentValues values = new ContentValues();
        values.put("room_key", newName);
        return getDatabase().update("room_content", values, "room_key = ?", new String[]{"T" + oldName}) > 0;
    }

    /** The rows got the room key in alterTableName already; nothing is left to do here. */
    public void updateRoomContentTempRoomKey(String roomKey) {
    }

    public void deleteRoomContent(String roomKey, String messageKey) {
        getDatabase().delete("room_content", "room_key = ? AND message_key = ?", new String[]{roomKey, messageKey});
    }
}
