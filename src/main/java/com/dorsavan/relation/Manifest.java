/*
 * Exposes one permission name as a string constant inside a nested permission class.
 */
package com.dorsavan.relation;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.google.android.gcm.demo.permission.C2D_MESSAGE";
    }
}
