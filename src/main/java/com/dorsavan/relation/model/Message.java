/*
 * Holds one message with its dates, status, sender details, unread count, and room and message
 * keys as strings, plus two flags that start false.
 */
package com.dorsavan.relation.model;

public class Message {

    public String mMessage;
    public String mDate;
    public String mMessageItemDate;

    public String mMessageStatus;

    public String mMemberName;
    public String mMemberCode;
    public String mMemberCount;
    public String mProfileUrl;

    public String mUnreadCount;
    public String mMessageKey;
    public String mRoomKey;

    /**
     * 내메세지인지
     */
    public boolean mIsMyMessage;

    /**
     * 새로운 메세지가 왔는지
     */
    public boolean mIsReadMe;
}
