/*
 * Holds a text and a Drawable, with divider and sub flags that are false by default.
 */
package com.dorsavan.relation.model;

import android.graphics.drawable.Drawable;

public class DrawerItem {

    public String mText;
    public Drawable mDrawable;
    public boolean mIsDivider;
    public boolean mIsSub;
}
