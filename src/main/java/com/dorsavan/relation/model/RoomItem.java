/*
 * Holds one room entry with key, sender, message and date, plus display and state strings such as
 * date divider, type, status, unread count and mReadMe.
 */
package com.dorsavan.relation.model;

public class RoomItem {

    public String mRoomKey;
    public String mCode;
    public String mName;
    public String mMessage;
    public String mDate;

    public String mDateDivider;
    public String mMessageType;
    public String mStatus;
    public String mProfileUrl;
    public String mUnreadCount;
    public String mMessageKey;
    public String mReadMe;

    public String mMemberCount;
    public String mEnterExit;

    public String mContentType;
}
