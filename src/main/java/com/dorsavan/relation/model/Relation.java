/*
 * Serializable profile of one person, with contact, personal, job, address, connection and
 * recommender details, mostly as strings.
 */
package com.dorsavan.relation.model;

import java.io.Serializable;

public class Relation implements Serializable {

    public String mCode;
    public String mMobile;
    public String mKeyWord;
    public String mProfileUrl;
    public String mSex;
    public String mBirth;
    public String mEmail;
    public String mName;
    public String mRole;
    public String mUseCertify; // 인증여부
    public String mJob;
    public String mMemo;
    public String mIntroduce;
    public String mHistory;
    /**
     * The only int field, so it defaults to zero rather than null.
     */
    public int mPrivate;
    public String mCompanyName;
    public String mCompanyNumber;
    public String mPosition;
    public String mLevel;

    /**
     * These region parts mirror the ones in Address but are kept as separate fields here.
     */
    public String mSidoName;
    public String mGunguName;
    public String mDongName;
    public String mAddress;

    /**
     * Grade and counts are strings, so they must be parsed before numeric use.
     */
    public String mGrade;
    public String mConnectionCount;
    public String mConnectionStatus;
    public String mWeddingCount;

    public String mRecommendName, mRecommendMobile, mRecommendCode;

    public String mRecommendCompany;
    public String mRecommendPosition;
    public String mRecommendRole;

    /**
     * 생년월일 공개 여부
     */
    public boolean mBirthOpen;

    /**
     * My Relation
     */
    public String mDetailAddress;
}
