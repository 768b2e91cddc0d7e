/*
 * Pairs one member's code, name, mobile, mMLevel and mInsDate with the same five fields prefixed
 * Recommend.
 */
package com.dorsavan.relation.model;

public class Recommend {

    public String mInsDate;
    public String mCode;
    public String mName;
    public String mMobile;
    public String mMLevel;
    public String mRecommendCode;
    public String mRecommendName;
    public String mRecommendMobile;
    public String mRecommendMLevel;
    public String mRecommendInsDate;
}
