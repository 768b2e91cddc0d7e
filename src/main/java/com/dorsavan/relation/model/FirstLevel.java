/*
 * Serializable record of one person, with all details as strings and exclusion and check flags
 * that default to false.
 */
package com.dorsavan.relation.model;

import java.io.Serializable;

public class FirstLevel implements Serializable {

    public String mCode;
    public String mSex;
    public String mName;
    public String mMobile;
    public String mProfileUrl;
    public String mBrief;
    public String mCompany;
    public String mRole;
    public String mDuty;
    public String mGrade;
    /**
     * Held as a string, so it must be parsed before any arithmetic.
     */
    public String mConnectionCount;
    public String mKeyWord;
    public String mLinkManName;  // 요청자 이름
    public String mLevel;

    public boolean mIsExcluded;
    public boolean mIsChecked;
}
