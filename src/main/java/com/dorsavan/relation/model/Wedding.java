/*
 * Serializable profile of one person, with personal, region, recommender, background and date
 * details, all kept as strings.
 */
package com.dorsavan.relation.model;

import java.io.Serializable;

public class Wedding implements Serializable {

    public String mCode;
    public String mName;
    public String mSex;
    public String mWeddingType;
    public String mAge;
    public String mUseYn;

    /**
     * The field is mGunGuName here, not mGunguName as in Address and Relation.
     */
    public String mSidoName;
    public String mGunGuName;
    public String mDongName;
    public String mRecommendName, mRecommendCode;
    public String mAddress;
    public String mProfileUrl;

    public String mIdeaMarriage;
    public String mRelation;
    public String mOpenLevel;
    public String mCompanyName;
    public String mSchool;
    public String mInsDate;
    public String mOri;
    public String mFaith;
    public String mBlood;
    public String mCharacter;
    public String mHobby;
    public String mFamilyReason;
    public String mBoast;
    public String mMobile;
    public String mExpData;
    /**
     * Dates are plain strings; this class enforces no format.
     */
    public String mRetireDate;

    /**
     * The recommender's company, position and role mirror the same fields in Relation.
     */
    public String mRecommendCompany;
    public String mRecommendPosition;
    public String mRecommendRole;
}
