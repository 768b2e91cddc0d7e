/*
 * Serializable name and mobile pair, with selection and exclusion flags that are false initially.
 */
package com.dorsavan.relation.model;

import java.io.Serializable;

public class MakeRelationItem implements Serializable {

    public String mName;
    public String mMobile;
    public boolean mIsSelected;
    public boolean mIsExclude;
}
