/*
 * Pairs an integer status with a file name string.
 */
package com.dorsavan.relation.model;

public class DownloadQueryItem {

    public int mStatus;
    public String mFileName;
}
