/*
 * Holds the room key and type with the current user's code, name and profile URL, and the other
 * member's code and name.
 */
package com.dorsavan.relation.model;

public class RoomData {

    /*
        - RoomFragment Data Model
     */
    public String mRoomKey;
    public String mRoomType; // 11: 1:1, 12: 그룹
    public String mMyCode;
    public String mMyName;
    public String mMyProfileURL;
    public String mMemberCode;
    public String mMemberName;
}
