/*
 * Holds one person's line entry as strings; mMLevel is text, and mIsMyLine starts false.
 */
package com.dorsavan.relation.model;

public class LineHierarchy {

    public String mCode;
    public String mInsDate;
    public String mMobile;
    public String mMLevel;
    public String mName;
    public String mCompany;
    public String mRole;
    public String mPosition;

    public boolean mIsMyLine; // 나의 라인인지 여부
}
