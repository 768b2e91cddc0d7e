/*
 * Pairs a hint string with an int icon id, which is zero until assigned.
 */
package com.dorsavan.relation.model;

public class AddRelationItem {

    public String mHint;
    public int mIconId;
}
