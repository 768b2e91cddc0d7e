/*
 * Static helpers shared across the app's screens. They launch dialer, SMS, image-viewer and
 * launcher-badge intents; format and check names, phone numbers, emails and version strings; clear
 * and create files under the app folder in external storage; and read and write small settings in
 * SharedPreferences. The class keeps no state of its own. The only shared state is those
 * preference files and storage folders, so a getter sees a value only after its setter ran, as
 * getMyProfileFromPreference after setMyProfileToPreference.
 */
package com.dorsavan.relation.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.PopupMenu;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Patterns;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.dorsavan.relation.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorsavan.relation.activity.ImageViewerActivity;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.Relation;
import com.dorsavan.relation.model.Version;
import com.google.gson.Gson;

import java.io.File;
import java.io.RandomAccessFile;

public class Common {
    private static final String TAG = "Common";

    /**
     * Reads the SIM's line number, which can be null when the telephony service has none. Every
     * occurrence of the country code, not only a leading one, is replaced by "0" to give the
     * domestic form.
     */
    public static String getLine1Number(Context context) {
        TelephonyManager tMgr = (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
        String line1Number = tMgr.getLine1Number();

        /** +82 제거 **/
        if(line1Number != null && line1Number.contains(Constants.COUNTRY_CODE_PHONE_KOREA)) {
            line1Number = line1Number.replace(Constants.COUNTRY_CODE_PHONE_KOREA, "0");
        }

        return line1Number;
    }

    public static void performCall(Context context, String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(Constants.PREFIX_ACTION_CALL + phoneNumber));
        context.startActivity(intent);
    }

    public static void performMessage(Context context, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.PREFIX_ACTION_SMS + phoneNumber));
        context.startActivity(intent);
    }

    public static void performMultipleMessage(Context context, String[] phoneNumberList, String message) {
        // Each number is followed by ";", so ["0101", "0102"] gives the SMS prefix plus
        // "0101;0102;", and an empty array leaves only the prefix. The message travels as an extra
        // under the body constant.
        StringBuilder smsUri = new StringBuilder(Constants.PREFIX_ACTION_SMS);

        for (int i = 0; i < phoneNumberList.length; i++) {
            smsUri.append(phoneNumberList[i]);
            smsUri.append(";");
        }

        String smsFinal = smsUri.toString().substring(0, smsUri.toString().length());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(smsFinal));
        intent.putExtra(Constants.PREFIX_ACTION_SMS_BODY, message);
        context.startActivity(intent);
    }

    public static void hideKeyboard(Context context, View editView) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the given view, so that view must be attached to a window
        // for the keyboard to be hidden.
        inputManager.hideSoftInputFromWindow(editView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showKeyboard(Context context, View editView) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not directly user-driven, so the system may decline
        // to show the keyboard.
        inputMethodManager.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * Joins the non-empty parts as "part, " and then drops the final ", ". So ("A", null, "C")
     * gives "A, C", and three null or empty parts give "". Any appended part ends in ", ", so the
     * tail check only runs on text at least three characters long.
     */
    public static String makeRecommendDescription(String company, String departmentName, String position) {
        StringBuilder description = new StringBuilder();

        if(company != null && !company.isEmpty()) {
            description.append(company);
            description.append(",");
            description.append(" ");
        }

        if(departmentName != null && !departmentName.isEmpty()) {
            description.append(departmentName);
            description.append(",");
            description.append(" ");
        }

        if(position != null && !position.isEmpty()) {
            description.append(position);
            description.append(",");
            description.append(" ");
        }

        String trimDescription = description.toString();
        if(trimDescription.length() != 0 && trimDescription.substring(trimDescription.length() - 2, trimDescription.length()).equals(", ")) {
            trimDescription = trimDescription.substring(0, trimDescription.length() - 2);
        }

        return trimDescription;
    }

    /**
     * Same joining as makeRecommendDescription with only company and department: ("A", "B") gives
     * "A, B" and ("", "B") gives "B".
     */
    public static String makeCompanyDescription(String company, String departmentName) {
        StringBuilder description = new StringBuilder();

        if(company != null && !company.isEmpty()) {
            description.append(company);
            description.append(",");
            description.append(" ");
        }

        if(departmentName != null && !departmentName.isEmpty()) {
            description.append(departmentName);
            description.append(",");
            description.append(" ");
        }

        String trimDescription = description.toString();
        if(trimDescription.length() != 0 && trimDescription.substring(trimDescription.length() - 2, trimDescription.length()).equals(", ")) {
            trimDescription = trimDescription.substring(0, trimDescription.length() - 2);
        }

        return trimDescription;
    }

    /**
     * Null gives false; anything else must match Android's EMAIL_ADDRESS pattern in full.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Appends the mobile's last four characters in parentheses, so ("Kim", "01012345678") gives
     * "Kim(5678)". A mobile shorter than four characters makes substring throw.
     */
    public static String makeRelationContent(String name, String mobile) {
        StringBuilder relation = new StringBuilder(name);
        relation.append("(");

        int start = mobile.length() - 4;
        int end = mobile.length();
        String mobileSplit = mobile.substring(start, end);

        relation.append(mobileSplit);
        relation.append(")");

        return relation.toString();
    }


    public static void showSharePopupMenu(Context context, View view, PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        // The caller's listener receives the clicks on menu_share_popup items, so it has to know
        // that menu's item ids.
        PopupMenu popupMenu = new PopupMenu(context, view);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_share_popup, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(onMenuItemClickListener);

        popupMenu.show();
    }

    public static boolean isHangul(String compare) {
        boolean isHangul = false;
        // True when any character lies in the Hangul jamo ranges or the syllable block, anywhere
        // in the text: "abc가" is true and "abc" is false. A null argument throws.
        if(compare.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")){
            isHangul = true;
        }
        return isHangul;
    }

    /**
     * On NameNotFoundException the trace is printed and the Version comes back with its fields
     * left at their defaults, never null.
     */
    public static Version getVersion(Context context) {
        Version version = new Version();
        try {
            PackageInfo packageInfoCurrent = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version.mVersionName = packageInfoCurrent.versionName;
            version.mVersionCode = packageInfoCurrent.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /** True when the store version is later than the installed one, compared part by part as numbers ("1.10" > "1.9"). */
    public static boolean isNewerVersion(String storeVersion, String installedVersion) {
        if (storeVersion == null || installedVersion == null) {
            return false;
        }
        String[] store = storeVersion.split("\\.");
        String[] installed = installedVersion.split("\\.");
        // Missing parts count as 0 through getVersionPart. So "1.2.3" against "1.2" finds 3 - 0 at
        // index 2 and returns true, while "1.2.0" against "1.2" ends equal and returns false.
        for (int i = 0; i < store.length || i < installed.length; i++) {
            int difference = getVersionPart(store, i) - getVersionPart(installed, i);
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    /**
     * Strips every non-digit before parsing, so "3b" reads as 3. An index past the end, or a part
     * with no digits, reads as 0. A digit run beyond int range makes parseInt throw.
     */
    private static int getVersionPart(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static String getFileName(String fullPath) {
        // Keeps what follows the last "/": "/a/b/c.jpg" gives "c.jpg". A path with no slash comes
        // back whole, since lastIndexOf gives -1, and a trailing slash gives "".
        String fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.length());
        return fileName;
    }

    public static void removeAppDirectory(String subFolderName) {
        // The subfolder name is joined straight onto Constants.DIRECTORY, so any separator must
        // already be part of one of the two strings.
        File appDirectory = new File(Environment.getExternalStorageDirectory(), Constants.DIRECTORY + subFolderName);
        if(appDirectory.exists()) {
            /** remove all files in folder **/
            removeFiles(appDirectory.getAbsolutePath());
        }
    }

    /** deletes the files below the given directory, keeping the directories themselves **/
    public static void removeFiles(String appDirectoryPath) {
        File direct = new File(appDirectoryPath);
        // listFiles gives null when the path is not a readable directory, which ends the call. The
        // results of delete are not checked.
        File[] files = direct.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                removeFiles(file.getAbsolutePath());
            } else {
                file.delete();
            }
        }
    }


    /**
     * Compares against the view's on-screen box with all four edges inclusive. A view at (100,
     * 200) sized 50 by 30 accepts x from 100 to 150 and y from 200 to 230. The point must be in
     * screen coordinates, not view-relative ones.
     */
    public static boolean isTouchInside(View view, int x, int y) {
        boolean isInside = false;

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        if (x >= location[0] && x <= location[0] + view.getWidth() && y >= location[1] && y <= location[1] + view.getHeight()) {
            isInside = true;
        } else {
            isInside = false;
        }

        return isInside;
    }

    public static boolean isCellPhone(String mobile) {
        // The whole string must be 01, then one of 0, 1, 6, 7, 8 or 9, then three or four digits,
        // then four more. That means digits only, 10 or 11 long: "01012345678" passes and
        // "010-1234-5678" fails.
        return mobile.matches("(01[016789])(\\d{3,4})(\\d{4})");
    }

    /** check contacts mobile number **/
    public static String checkContactsNumber(Context context, String mobile) {
        // The result is an empty string, not null, when nothing matched or the query gave no
        // cursor. On a match the number is returned exactly as passed in, not in the contact's
        // stored form.
        String contactsMobile = "";

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobile));

        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                // throws when no contact matched the number
                cursor.getString(1);
                contactsMobile = mobile;
            } catch (Exception e) {
                // no matching contact
            } finally {
                cursor.close();
            }
        }
        return contactsMobile;
    }

    public static void setProfileDefault(String sex, ImageView profileImage) {
        // A load still pending for this view (a recycled row's earlier photo) would draw over it.
        ImageLoader.getInstance().cancelDisplayTask(profileImage);
        // equals is called on the constants, so a null sex falls through to the man image like any
        // other unknown value.
        if(Constants.SEX_MAN.equals(sex)) {
            profileImage.setImageResource(R.drawable.ic_profile_default_man);
        } else if(Constants.SEX_WOMAN.equals(sex)) {
            profileImage.setImageResource(R.drawable.ic_profile_default_woman);
        } else {
            profileImage.setImageResource(R.drawable.ic_profile_default_man);
        }
    }


    /** set my profile to preference **/
    public static void setMyProfileToPreference(Context context, Relation myProfile) {
        Gson gson = new Gson();
        // The whole Relation is stored as one Gson JSON string, which getMyProfileFromPreference
        // reads back from the same file and key.
        String myProfileJson = gson.toJson(myProfile);

        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREFS_MY_PROFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.KEY_MY_PROFILE, myProfileJson);
        editor.apply();
    }

    /** A member's profile record (packet_get_man_info); null when it holds no member. **/
    public static Relation parseProfile(String responseData) {
        String[] data = responseData.split("\u0018", -1);

        if (data.length == 0 || data[0].isEmpty())
            return null;

        Relation relation = new Relation();
        relation.mCode = data[0];
        relation.mName = data[1];
        relation.mMobile = data[3];
        relation.mCompanyNumber = data[4];
        relation.mSidoName = data[5];
        relation.mGunguName = data[6];
        relation.mDongName = data[7];
        relation.mDetailAddress = data[8];
        relation.mProfileUrl = data[9];
        relation.mSex = data[10];
        relation.mBirth = data[11];
        relation.mCompanyName = data[13];
        relation.mEmail = data[14];
        relation.mHistory = data[15];
        relation.mIntroduce = data[16];
        relation.mLevel = data[17];
        relation.mRecommendCode = data[18];
        relation.mRecommendName = data[19];
        relation.mRecommendCompany = data[20];
        relation.mRecommendPosition = data[21];
        relation.mRecommendRole = data[22];
        relation.mPosition = data[34];
        relation.mRole = data[35];
        relation.mKeyWord = data[37];
        relation.mConnectionCount = data[38];
        relation.mWeddingCount = data[39];
        relation.mConnectionStatus = data[40];
        relation.mGrade = data[41];

        // Only a value equal to Constants.YES opens the birth date; any other text, empty
        // included, leaves it closed.
        if (Constants.YES.equals(data[43]))
            relation.mBirthOpen = true;
        else
            relation.mBirthOpen = false;
        relation.mAddress = data[44];
        relation.mJob = data[46];

        return relation;
    }

    /** get my profile from preference **/
    public static Relation getMyProfileFromPreference(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREFS_MY_PROFILE, Context.MODE_PRIVATE);
        String myProfileJson = sharedPreferences.getString(Constants.KEY_MY_PROFILE, null);

        Gson gson = new Gson();
        // With nothing saved the string is null and Gson's fromJson returns null, so callers must
        // handle a missing profile.
        Relation myProfile = gson.fromJson(myProfileJson, Relation.class);
        return myProfile;
    }

    public static File createImageFile(Context context) {
        // The name is "Relation-" plus the current time in the format_date_temporary_file pattern,
        // so two calls within one formatted time step give the same path. Only the folder is
        // created here, not the .jpg file.
        StringBuilder fileName = new StringBuilder("Relation");
        fileName.append("-");
        String timeStamp = DateUtils.getCurrentDateFormat(context.getString(R.string.format_date_temporary_file));
        fileName.append(timeStamp);

        File storageDir = new File(Environment.getExternalStorageDirectory(), Constants.DIRECTORY + Constants.DIRECTORY_PICTURES);
        if(!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File imageFile = new File(storageDir, fileName.toString() + ".jpg");
        return imageFile;
    }

    /** get the Base64-encoded content of the file at the given path **/
    public static String getEncodedString(String fileDataStream) {
        String encodedImage = null;
        try (RandomAccessFile fileInputStreamReader = new RandomAccessFile(fileDataStream, "r")) {
            // The whole file is read into one array sized by its length, so it must fit in memory.
            // Base64.DEFAULT wraps the output with line breaks. Any failure, such as a missing
            // file, returns null.
            byte[] bytes = new byte[(int) fileInputStreamReader.length()];
            fileInputStreamReader.read(bytes);
            encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedImage;
    }

    /** get unlock password from shared preference **/
    public static String getUnlockPassword(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREFS_PASSWORD, Context.MODE_PRIVATE);
        // Null when no password was ever set; the value is stored and returned exactly as given.
        String password = sharedPreferences.getString(Constants.KEY_PASSWORD, null);
        return password;
    }

    /** set unlock password in shared preference **/
    public static void setUnlockPassword(Context context, String password) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREFS_PASSWORD, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.KEY_PASSWORD, password);
        editor.apply();
    }

    /** check if password is locked **/
    public static boolean checkPasswordLock(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the other settings here, this flag lives in the default SharedPreferences under a
        // key taken from a string resource. It is false when unset.
        boolean isPasswordLock = sharedPreferences.getBoolean(context.getString(R.string.preference_lock_setting), false);
        return isPasswordLock;
    }

    public static void performViewImage(Context context, String sessionId, String url) {
        String fullUrl = StreamUtils.getContentUrl(sessionId, url, false);
        Intent intent = new Intent(context, ImageViewerActivity.class);
        // The full URL travels in the "urlToImageView" extra, and ImageViewerActivity has to read
        // that same key.
        intent.putExtra("urlToImageView", fullUrl);
        context.startActivity(intent);
    }

    public static void setBadgeCountToLauncher(Context context, int badgeCount) {
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // Current Application Package Name
        badgeIntent.putExtra("badge_count_package_name", context.getPackageName());
        // Launcher Activity Class Name
        badgeIntent.putExtra("badge_count_class_name", SystemUtils.getLauncherClassName(context));
        // Number to set
        badgeIntent.putExtra("badge_count", badgeCount);

        context.sendBroadcast(badgeIntent);
    }

    public static int getRoomTextSizeFromPreference(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREFS_SETTINGS, Context.MODE_PRIVATE);
        // A missing key gives the normal index, and a stored -1 is mapped to it as well, so -1 is
        // never returned.
        int roomTextSizePosition = sharedPreferences.getInt(Constants.KEY_ROOM_TEXT_SIZE, Constants.ROOM_TEXT_SIZE_INDEX_NORMAL);

        /** 기본값은 보통 **/
        if(roomTextSizePosition == -1) {
            roomTextSizePosition = Constants.ROOM_TEXT_SIZE_INDEX_NORMAL;
        }

        return roomTextSizePosition;
    }

    public static boolean checkSyncContacts(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREFS_SYNC_CONTACTS, Context.MODE_PRIVATE);
        // False until something stores the flag in the sync-contacts preference file.
        boolean isSyncContacts = sharedPreferences.getBoolean(Constants.KEY_SYNC_CONTACTS, false);

        Log.i(TAG, "Check Sync Contacts - isSyncContacts: " + isSyncContacts);
        return isSyncContacts;
    }
}
