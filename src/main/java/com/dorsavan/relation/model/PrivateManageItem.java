/*
 * Holds one person's profile strings and status, plus a selection flag that defaults to false.
 */
package com.dorsavan.relation.model;

public class PrivateManageItem {

    public String mCode;
    public String mSex;
    public String mName;
    public String mProfileUrl;
    public String mBrief;
    public String mCompany;
    public String mRole;
    public String mDuty;
    public String mStatus;

    public boolean mIsSelected;
}
