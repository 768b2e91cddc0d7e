/*
 * Holds a code type with its name, and a code with its name and description.
 */
package com.dorsavan.relation.model;

public class SystemCode {

    public String mCodeType;
    public String mCodeTypeName;

    public String mSCode;
    public String mSCodeName;
    public String mSCodeDescription;
}
