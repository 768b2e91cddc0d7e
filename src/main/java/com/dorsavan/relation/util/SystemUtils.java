/*
 * Thin wrappers over system services: running-task queries on ActivityManager, the keyguard state,
 * the device serial, the launcher activity's class name and the clipboard. Each method fetches its
 * service from the given Context on every call and keeps no state between calls.
 */
package com.dorsavan.relation.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class SystemUtils {

    /**
     * The class name of the activity on top of the app's front task, or "" when it has no task.
     */
    public static String getTopActivity(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asking for one task returns at most the front one; an empty list gives "" rather than
        // null, so callers can compare the result directly.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return "";
        }
        return tasks.get(0).topActivity.getClassName();
    }

    public static boolean isLockScreen(Context context) {
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return manager.inKeyguardRestrictedInputMode();
    }

    /**
     * Whether one of the app's tasks starts with or shows an activity of the given class.
     */
    public static boolean isTaskRunning(Context context, String activityClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every task the system will report; the first task whose base
        // or top activity has the given class name ends the search with true.
        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
            if (activityClassName.equals(task.baseActivity.getClassName())
                    || activityClassName.equals(task.topActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceSerialNumber() {
        return Build.SERIAL;
    }

    public static String getLauncherClassName(Context context) {
        // The class comes from the component of the package's launch intent, the activity that
        // starts the app from the launcher.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .getComponent().getClassName();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is stored as plain text under the clip label "message", replacing whatever the
        // clipboard held.
        manager.setPrimaryClip(ClipData.newPlainText("message", text));
    }
}
