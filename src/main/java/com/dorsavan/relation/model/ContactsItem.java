/*
 * Holds one contact's name and mobile, block, delete, invite and mMemberGbn values as strings,
 * with a selection flag.
 */
package com.dorsavan.relation.model;

public class ContactsItem {

    public String mName;
    public String mMobile;
    public String mBlock;
    public String mDelete;
    public String mInvite;
    public String mMemberGbn;

    public boolean mIsSelected;

    public String mLastUpdatedTimeStamp;
}
