/*
 * Holds a receiving phone number with invite and mMemberGbn strings.
 */
package com.dorsavan.relation.model;

public class ResponseContacts {

    public String mReceiveTelNo;
    public String mInvite;
    public String mMemberGbn;
}
