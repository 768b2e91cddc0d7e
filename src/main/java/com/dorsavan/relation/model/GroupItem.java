/*
 * Serializable group record with sequence, name, image URL, inviter details and member count, all
 * as strings.
 */
package com.dorsavan.relation.model;

import java.io.Serializable;

public class GroupItem implements Serializable {

    public String mGroupSeq;
    public String mGroupName;
    public String mGroupImageUrl;
    public String mMemberName; //초대한사람이름
    public String mMemberCode; //초대한사람코드
    public String mMemberCount; //인원
}
