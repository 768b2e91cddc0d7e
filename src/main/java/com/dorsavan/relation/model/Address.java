/*
 * Serializable holder for a full address string plus three separate region name parts.
 */
package com.dorsavan.relation.model;

import java.io.Serializable;

public class Address implements Serializable {

    public String mAddress;

    public String mSidoName;
    public String mGunguName;
    public String mDongName;

}
