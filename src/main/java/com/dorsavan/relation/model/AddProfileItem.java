/*
 * Holds a display text and an icon id; the id starts at zero and the text at null.
 */
package com.dorsavan.relation.model;

public class AddProfileItem {

    public String mText;
    public int mIconId = 0;
}
