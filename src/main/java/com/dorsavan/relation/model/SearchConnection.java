/*
 * Holds one search result as strings; mStatus is text, so compare it as a string, not a number.
 */
package com.dorsavan.relation.model;

public class SearchConnection {

    public String mSex;
    public String mCode;
    public String mName;
    public String mMobile;
    public String mRegion;
    public String mProfileUrl;
    public String mCompanyName;
    public String mRole;
    public String mLevel;
    public String mUseCertify; // 인증여부
    public String mStatus;
    public String mRelSearchKey; //관계설정 요청보낸사람 간관계
    /*
        0:approved / 3:no / 4:requesting(to me)
     */
}
