/*
 * Holds one room's key, name, type, member, owner, date, message and unread count, all as strings.
 */
package com.dorsavan.relation.model;

public class Room {

    public String mRoomKey;
    public String mRoomName;

    public String mRoomType;

    public String mMemberName;
    public String mMemberCode;
    public String mOwnerCode;
    public String mDate;
    public String mMessage;
    public String mUnReadCount;
}
