package com.dorsavan.relation.util;

/**
 * The app's log: every class logs through here instead of android.util.Log.
 */
public final class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
