/*
 * Holds a URL and file name; the boxed download id may be null, so unboxing it unchecked can
 * throw.
 */
package com.dorsavan.relation.model;

public class DownloadItem {

    public String mUrl;
    public String mFileName;

    public Long mDownloadId;
}
