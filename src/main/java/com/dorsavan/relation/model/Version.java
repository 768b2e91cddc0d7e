/*
 * Pairs an integer version code with a version name string.
 */
package com.dorsavan.relation.model;

public class Version {

    public int mVersionCode;
    public String mVersionName;
}
