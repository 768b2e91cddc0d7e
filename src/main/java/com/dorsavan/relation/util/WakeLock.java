/*
 * Keeps the last acquired partial wake lock in a static field, so the CPU keeps running with the
 * screen off from acquireCpuWakeLock until releaseCpuLock.
 */
package com.dorsavan.relation.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLock {
    private static final String TAG = "WakeLock";

    private static PowerManager.WakeLock mCpuWakeLock;

    public static void acquireCpuWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mCpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mCpuWakeLock.acquire();
    }

    public static void releaseCpuLock() {
        // The null check and reset make a second release, or one with no acquire before it, do
        // nothing.
        if (mCpuWakeLock != null) {
            mCpuWakeLock.release();
            mCpuWakeLock = null;
        }
    }
}
