/*
 * Serializable record of one person, with identity, contact, job and status details as strings.
 */
package com.dorsavan.relation.model;

import java.io.Serializable;

public class Connection implements Serializable {

    public String mCode;
    public String mSex;
    public String mName;
    public String mMobile;
    public String mProfileUrl;
    public String mCompany;
    public String mRole;
    public String mDuty;
    public String mUseCertify; // 인증여부
    public String mStatus;

    /**
     * All three flags default to false until a caller sets them.
     */
    public boolean mIsChecked;
    public boolean mIsSelected;
    public boolean mIsVisible; // 1촌과 2촌
}
