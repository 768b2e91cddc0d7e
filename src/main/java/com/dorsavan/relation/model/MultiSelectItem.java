/*
 * One selectable string entry; its selection flag starts false.
 */
package com.dorsavan.relation.model;

public class MultiSelectItem {

    public String mItem;
    public boolean mIsSelected;
}
