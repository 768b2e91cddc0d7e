/*
 * Holds status, message text, sender code, name and mobile, and receiver code and name.
 */
package com.dorsavan.relation.model;

public class GcmItem {

    public String mStatus;

    public String mMessage;
    public String mSendManCode;
    public String mSendManName;
    public String mSendManMobile;
    public String mReceiveManCode;
    public String mReceiveManName;
}
