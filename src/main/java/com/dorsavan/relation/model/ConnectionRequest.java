/*
 * Plain holder for one request: sequence, code, name, mobile, status, date and a delimiter, all
 * strings.
 */
package com.dorsavan.relation.model;

public class ConnectionRequest {

    public String mRequestSequence;
    public String mCode;
    public String mName;
    public String mMobile;
    public String mStatus;
    public String mDate;
    public String mDelimiter;
}
