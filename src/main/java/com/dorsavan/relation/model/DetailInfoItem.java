/*
 * Title and content string pair, both null until assigned.
 */
package com.dorsavan.relation.model;

public class DetailInfoItem {

    public String mTitle;
    public String mContent;
}
