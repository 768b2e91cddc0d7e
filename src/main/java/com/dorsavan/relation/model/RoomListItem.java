/*
 * Holds a room's summary strings and its members as FirstLevel records; the list is null until
 * assigned.
 */
package com.dorsavan.relation.model;

import java.util.ArrayList;

public class RoomListItem {

    public String mDate;
    public String mRoomKey;
    public String mRoomName;
    public String mBadgeCount;
    public String mCode;
    public String mLatestMessage; // 가장 최근 메세지
    public String mRoomType;

    public ArrayList<FirstLevel> mMemberList;
}
