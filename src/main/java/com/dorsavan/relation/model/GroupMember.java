/*
 * Holds one group member, tied to a group by mGroupSeq, with profile strings and a selection flag
 * that starts false.
 */
package com.dorsavan.relation.model;

public class GroupMember {

    public String mGroupSeq;

    public String mCode;
    public String mName;
    public String mMobile;
    public String mBrief;
    public String mProfileUrl;
    public String mCompany;
    public String mRole;
    public String mDuty;
    public String mSex;

    public boolean mIsSelected;
}
