/*
 * Builds the app's settings screen from the XML preference tree and relabels each entry with the
 * titles and summaries from three parallel string arrays, whose positions are given by the INDEX_
 * constants. Sound and vibrate rows exist only while at least one notification box is checked, and
 * the password row only while the lock box is checked, so those rows are removed and re-created at
 * runtime. Checking the lock box can open PasswordActivity, and its result is checked again in
 * onActivityResult. Toggling the certify box sends a JSON packet through the shared Volley queue,
 * and the reply or error is reported back through notice dialogs. A text-size dialog reports its
 * choice back through a callback, which saves the position and updates the summary.
 */
package com.dorsavan.relation.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.LeaveServiceActivity;
import com.dorsavan.relation.activity.PasswordActivity;
import com.dorsavan.relation.activity.TermsPoliciesActivity;
import com.dorsavan.relation.activity.VersionActivity;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the change and click listener for every preference and as the callback for
 * TextSizeDialogFragment.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, TextSizeDialogFragment.OnDialogTextSizeClickListener {

    private static final String  TAG = "SettingsFragment";

    private Context  mContext                     = null;
    private GlobalState mGlobalState              = null;

    /**
     * Each index is a position in the settings_preference key, title and summary arrays, so these
     * values must follow the order of those resource arrays.
     */
    private static final int INDEX_VERSION                    = 0;
    private static final int INDEX_CERTIFY_CONNECTION         = 1;
    private static final int INDEX_ROOM_TEXT_SIZE             = 2;
    private static final int INDEX_NOTIFICATION_CONNECTION    = 3;
    private static final int INDEX_NOTIFICATION_MESSAGE       = 4;
    private static final int INDEX_SOUND                      = 5;
    private static final int INDEX_VIBRATE                    = 6;
    private static final int INDEX_LOCK_SETTING               = 7;
    private static final int INDEX_PASSWORD_SETTING           = 8;
    private static final int INDEX_TERMS_POLICIES             = 9;
    private static final int INDEX_LEAVE_SERVICE              = 10;

    /**
     * Filled in onCreateView and used later by every handler to look up keys, so no handler may
     * run before the view has been created.
     */
    private String[] mKeyArray                    = null;
    private String[] mTitleArray                  = null;
    private String[] mSummaryArray                = null;


    /* Handle for JSON Object request/response */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {

        // Handles only the reply to the set_man_add_info packet; replies of any other packet type
        // are logged and then ignored.
        @Override
        public void onResponse(JSONObject response) {

            // getString() throws once the fragment is detached, so the reply is dropped then.
            if( !isAdded() ) {

                Log.i(TAG, "Fragment not attached to Activity");

            } else if( response != null ) {
                Log.i(TAG, "Response String: " + response.toString());

                Gson gson = new Gson();
                // Parses the reply a second time with Gson into the app's Response model, which
                // carries fields such as packetType, Result_Code and Result_Msg.
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);

                if( responseData.packetType.equals(getString(R.string.packet_set_man_add_info)) ) {
                    // A success code shows nothing, and a fail code shows the server's message;
                    // any other code is dropped without notice.
                    if (!responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                            showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                        }
                    }
                }

            } else {
                Log.i(TAG, "Response is NULL!!");
            }
        }
    };

    /**
     * Picks the dialog text by checking connectivity at the moment of the error, so a lost
     * connection and a server failure show different notices.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if( !isAdded() ) {

                Log.i(TAG, "Fragment not attached to Activity");

            } else {
                Log.i(TAG, "Error Response Message: " + error.getMessage());

                if (NetworkUtils.getConnectivityStatus(mContext) == NetworkUtils.TYPE_NOT_CONNECTED) {
                    showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
                } else {
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
                }
            }
        }
    };


    /* Handle for Fragment Callback */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Replaced in onCreate by getActivity(); until then this keeps a usable context for the
        // fragment.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext     = getActivity();
        // Keeps the application object so makeSetManAddInfoData can later read the current profile
        // code.
        mGlobalState = (GlobalState) mContext.getApplicationContext();

        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The three arrays must have the same length and order, because the loop below indexes the
        // title and summary arrays with the key array's index.
        mKeyArray      = getResources().getStringArray(R.array.settings_preference);
        mTitleArray    = getResources().getStringArray(R.array.settings_preference_title);
        mSummaryArray  = getResources().getStringArray(R.array.settings_preference_summary);

        // Version Info
        mSummaryArray[INDEX_VERSION] = Common.getVersion(mContext).mVersionName;

        // Room Text size
        int roomTextSizePosition = Common.getRoomTextSizeFromPreference(mContext);
        String[] textSizeArray = getResources().getStringArray(R.array.room_message_size);
        // The stored position selects the label, e.g. a stored 1 shows textSizeArray[1]; a
        // position outside the array would throw.
        mSummaryArray[INDEX_ROOM_TEXT_SIZE] = textSizeArray[roomTextSizePosition];

        // Runs before hidePreference, while every key is still in the tree; after rows are
        // removed, findPreference returns null and setTitle would throw.
        for( int i = 0 ; i < mKeyArray.length ; i++ ) {
            Preference preference = getPreferenceManager().findPreference(mKeyArray[i]);

            preference.setTitle(mTitleArray[i]);
            preference.setSummary(mSummaryArray[i]);

            preference.setOnPreferenceChangeListener(this);
            preference.setOnPreferenceClickListener(this);
        }

        // The list padding can only be set after super.onCreateView has built the list view.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            listView.setPadding(0, 0, 0, 0);
        }

        // Removes the optional rows to match the saved state of the checkboxes.
        hidePreference();

        return view;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "Activity result - requestCode: " + requestCode );

        // Runs for any result code, including cancel, so performChangePassword itself decides
        // whether the lock was really set.
        switch (requestCode) {
            case Constants.REQUEST_CODE_CHANGE_PASSWORD:

                performChangePassword();
                break;

            default:
                break;
        }
    }


    /* Handle for Preference Interface */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        Log.i(TAG, "Preference changed - Key: " + preference.getKey() + " newValue: " + newValue.toString());

        // Sound and vibrate stay visible while either the connection or the message notification
        // box is on.
        if( preference.getKey().equals(mKeyArray[INDEX_NOTIFICATION_CONNECTION]) ) {

            if( Boolean.parseBoolean(newValue.toString()) ) {
                Preference soundPreference =  findPreference(mKeyArray[INDEX_SOUND]);

                // The rows are added only when the sound row is absent, so checking the second box
                // does not add duplicate rows.
                if( soundPreference == null ) {
                    showPreference(INDEX_NOTIFICATION_CONNECTION);
                }
            } else {

                // onPreferenceChange runs before the new value is saved, so only the other box's
                // saved value is read here; the rows are hidden only when that box is also off.
                SharedPreferences sharedPreferences    = findPreference(mKeyArray[INDEX_NOTIFICATION_MESSAGE]).getSharedPreferences();
                boolean isChecked                      = sharedPreferences.getBoolean(mKeyArray[INDEX_NOTIFICATION_MESSAGE], false);

                if( !isChecked ) {
                    hidePreference(INDEX_NOTIFICATION_CONNECTION);
                }
            }

        } else if( preference.getKey().equals(mKeyArray[INDEX_NOTIFICATION_MESSAGE]) ) {

            if( Boolean.parseBoolean(newValue.toString()) ) {

                // Same rule as the branch above, seen from the message box.
                Preference soundPreference =  findPreference(mKeyArray[INDEX_SOUND]);

                if( soundPreference == null ) {
                    showPreference(INDEX_NOTIFICATION_CONNECTION);
                }

            } else {
                SharedPreferences sharedPreferences    = findPreference(mKeyArray[INDEX_NOTIFICATION_CONNECTION]).getSharedPreferences();
                boolean isChecked                      = sharedPreferences.getBoolean(mKeyArray[INDEX_NOTIFICATION_CONNECTION], false);

                if( !isChecked ) {
                    hidePreference(INDEX_NOTIFICATION_CONNECTION);
                }
            }
            
            
        } else if( preference.getKey().equals(mKeyArray[INDEX_LOCK_SETTING]) ) {

            boolean isChecked = Boolean.parseBoolean(newValue.toString());

            Log.i(TAG, "isChecked: " + isChecked);

            if( isChecked ) {
                // The password row is shown first; if PasswordActivity is then cancelled,
                // performChangePassword removes it again.
                showPreference(INDEX_LOCK_SETTING);

                if( Common.getUnlockPassword(mContext) == null ) {

                    /* show PasswordActivity */
                    startPasswordActivity(Constants.ACTION_NEW_PASSWORD);
                }

            } else {
                hidePreference(INDEX_LOCK_SETTING);

                // Turning the lock off clears the stored password, so the next time it is turned
                // on PasswordActivity asks for a new one.
                Common.setUnlockPassword(mContext, null);
            }

        } else if( preference.getKey().equals(mKeyArray[INDEX_CERTIFY_CONNECTION]) ) {

            boolean isChecked = Boolean.parseBoolean(newValue.toString());

            // The box change is saved right away by returning true, whatever the server later
            // answers; a failure shows only a dialog.
            if( isChecked ) {

                /* request api */
                requestToBackEnd(getString(R.string.packet_set_man_add_info), makeSetManAddInfoData(Constants.CERTIFY_USE));
            } else {
                requestToBackEnd(getString(R.string.packet_set_man_add_info), makeSetManAddInfoData(Constants.CERTIFY_UNUSED));
            }

        }
        // Returning true lets every change, including the ones handled above, be written to the
        // preference.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Log.i(TAG, "Preference click - Key: " + preference.getKey());

        if( preference.getKey().equals(mKeyArray[INDEX_TERMS_POLICIES]) ) {

            Intent intent = new Intent(mContext, TermsPoliciesActivity.class);
            startActivity(intent);

        } else if( preference.getKey().equals(mKeyArray[INDEX_VERSION]) ) {

            Intent intent = new Intent(mContext, VersionActivity.class);
            startActivity(intent);

        } else if( preference.getKey().equals(mKeyArray[INDEX_PASSWORD_SETTING]) ) {

            /* show PasswordActivity */
            startPasswordActivity(Constants.ACTION_UNLOCK_PASSWORD_FROM_SETTING);

        } else if( preference.getKey().equals(mKeyArray[INDEX_LEAVE_SERVICE]) ) {

            Intent intent = new Intent(mContext, LeaveServiceActivity.class);
            startActivity(intent);

        } else if( preference.getKey().equals(mKeyArray[INDEX_ROOM_TEXT_SIZE]) ) {

            TextSizeDialogFragment dialog = new TextSizeDialogFragment();
            dialog.setOnDialogTextSizeClickListener(this);
            dialog.show(getActivity().getFragmentManager(), Constants.DIALOG_TAG_TEXT_SIZE);
        }

        // Returning false leaves the click to the default handling, after any activity or dialog
        // has been launched above.
        return false;
    }


    /* Handle for TextSizeDialogFragment Interface */
    @Override
    public void onDialogTextSizeClickListener(String tag, int position) {
        // position indexes the same room_message_size array that onCreateView used for the
        // summary, so the label shown and the position saved stay in step.
        String[] textSizeArray = getResources().getStringArray(R.array.room_message_size);

        Preference roomTextSizePreference = findPreference(mKeyArray[INDEX_ROOM_TEXT_SIZE]);
        roomTextSizePreference.setSummary(textSizeArray[position]);

        SharedPreferences preference = mContext.getSharedPreferences(Constants.PREFS_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(Constants.KEY_ROOM_TEXT_SIZE, position);
        // apply() writes in the background, so a read made right after may still see the old value
        // on other threads.
        editor.apply();
    }

    /* Handle for Preferences */
    private void showPreference(int changedIndex) {
        // Only the two indexes handled below create rows; for any other index the category is null
        // and nothing happens.
        PreferenceCategory preferenceCategory = getPreferenceCategory(changedIndex);

        switch (changedIndex) {
            case INDEX_NOTIFICATION_CONNECTION:

                // These rows are created in code and get only a change listener, so clicking them
                // does not reach onPreferenceClick.
                CheckBoxPreference preferenceSound = new CheckBoxPreference(mContext);
                preferenceSound.setKey(mKeyArray[INDEX_SOUND]);
                preferenceSound.setLayoutResource(R.layout.preference_checkbox_horizontal);
                preferenceSound.setTitle(mTitleArray[INDEX_SOUND]);
                preferenceSound.setSummary(mSummaryArray[INDEX_SOUND]);
                preferenceSound.setOnPreferenceChangeListener(this);
                preferenceCategory.addPreference(preferenceSound);

                CheckBoxPreference preferenceVibrate = new CheckBoxPreference(mContext);
                preferenceVibrate.setKey(mKeyArray[INDEX_VIBRATE]);
                preferenceVibrate.setLayoutResource(R.layout.preference_checkbox_horizontal);
                preferenceVibrate.setTitle(mTitleArray[INDEX_VIBRATE]);
                preferenceVibrate.setSummary(mSummaryArray[INDEX_VIBRATE]);
                preferenceVibrate.setOnPreferenceChangeListener(this);
                preferenceCategory.addPreference(preferenceVibrate);
                break;

            case INDEX_LOCK_SETTING:
                CheckBoxPreference preference = new CheckBoxPreference(mContext);
                // The row uses the password key, which onPreferenceClick maps to opening
                // PasswordActivity from settings.
                preference.setKey(mKeyArray[INDEX_PASSWORD_SETTING]);
                preference.setLayoutResource(R.layout.preference_value);
                preference.setTitle(mTitleArray[INDEX_PASSWORD_SETTING]);
                preference.setOnPreferenceClickListener(this);
                preferenceCategory.addPreference(preference);
                break;

            default:
                break;
        }
    }

    /**
     * Called once after the full tree is built; it removes the sound and vibrate rows when both
     * notification boxes are off, and the password row when the lock is off.
     */
    private void hidePreference() {

        SharedPreferences sharedPreferences = findPreference(mKeyArray[INDEX_NOTIFICATION_CONNECTION]).getSharedPreferences();
        boolean isChecked                   = sharedPreferences.getBoolean(mKeyArray[INDEX_NOTIFICATION_CONNECTION], false);

        sharedPreferences                   = findPreference(mKeyArray[INDEX_NOTIFICATION_MESSAGE]).getSharedPreferences();
        boolean isCheckedMessage            = sharedPreferences.getBoolean(mKeyArray[INDEX_NOTIFICATION_MESSAGE], false);

        if( !isChecked && !isCheckedMessage ) {
            PreferenceCategory category = getPreferenceCategory(INDEX_NOTIFICATION_CONNECTION);
            category.removePreference(findPreference(mKeyArray[INDEX_SOUND]));
            category.removePreference(findPreference(mKeyArray[INDEX_VIBRATE]));
        }

        sharedPreferences = findPreference(mKeyArray[INDEX_LOCK_SETTING]).getSharedPreferences();
        if( !(sharedPreferences.getBoolean(mKeyArray[INDEX_LOCK_SETTING], false)) ) {
            PreferenceCategory category   = getPreferenceCategory(INDEX_LOCK_SETTING);
            category.removePreference(findPreference(mKeyArray[INDEX_PASSWORD_SETTING]));
        }
    }

    /**
     * Removes the rows that showPreference adds for the same index; removing a row that is already
     * gone passes null to removePreference.
     */
    private void hidePreference(int changedIndex) {
        Preference preference;
        PreferenceCategory preferenceCategory = getPreferenceCategory(changedIndex);

        switch (changedIndex) {
            case INDEX_NOTIFICATION_CONNECTION:
                preferenceCategory.removePreference(findPreference(mKeyArray[INDEX_SOUND]));
                preferenceCategory.removePreference(findPreference(mKeyArray[INDEX_VIBRATE]));
                break;

            case INDEX_LOCK_SETTING:
                preference = findPreference(mKeyArray[INDEX_PASSWORD_SETTING]);
                preferenceCategory.removePreference(preference);
                break;

            default:
                break;
        }
    }

    /**
     * Maps an index to the category that holds its optional rows; it returns null for any index
     * other than the two cases below.
     */
    private PreferenceCategory getPreferenceCategory(int index) {
        PreferenceCategory preferenceCategory = null;

        switch (index) {
            case INDEX_NOTIFICATION_CONNECTION:
                preferenceCategory = (PreferenceCategory) findPreference(getString(R.string.category_notification));
                break;

            case INDEX_LOCK_SETTING:
                preferenceCategory = (PreferenceCategory) findPreference(getString(R.string.category_lock));
                break;

            default:
                break;
        }

        return preferenceCategory;
    }


    /* Handle for DialogFragment */
    private void showNoticeDialog(String notice, int noticeType) {

        // The dialog has no click listener, so OK only closes it.
        CommonDialogFragment dialog = new CommonDialogFragment();

        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);

        dialog.setOnDialogClickListener(null);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    private void startPasswordActivity(String action) {
        Intent intent = new Intent(mContext, PasswordActivity.class);

        intent.setAction(action);
        // Every launch uses the same request code, so onActivityResult treats new-password and
        // unlock flows alike.
        startActivityForResult(intent, Constants.REQUEST_CODE_CHANGE_PASSWORD);
    }

    private void performChangePassword() {
        // If no password was stored, for example because PasswordActivity was cancelled, the lock
        // box is unchecked and the password row is removed.
        if( Common.getUnlockPassword(mContext) == null ) {

            CheckBoxPreference preference = (CheckBoxPreference) findPreference(mKeyArray[INDEX_LOCK_SETTING]);
            preference.setChecked(false);

            hidePreference(INDEX_LOCK_SETTING);
        }
    }


    /* Handle for HTTP request/response */
    private String makeSetManAddInfoData(String isUse) {
        return "T\u0018" + mGlobalState.mMyProfile.mCode + "\u0018" + isUse;
    }

    /**
     * Sends asynchronously; the reply arrives on mJSONObjectListener or mErrorListener, which both
     * skip their work if the fragment has been detached by then.
     */
    private void requestToBackEnd(String packetType, String data) {
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);

        try {
            JSONObject packet = new JSONObject();
            packet.put("packetType", packetType);
            // The device's line number, obtained through Common, serves as the user id in the
            // packet.
            packet.put("UID"       , Common.getLine1Number(mContext));
            packet.put("Data"      , data);

            JSONObject request = new JSONObject();
            // The server expects the packet wrapped in an outer object under the key request.
            request.put("request", packet);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    StreamUtils.getRequestUrl(), request, mJSONObjectListener, mErrorListener);

            VolleySingleton.getInstance(mContext).addToRequestQueue(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
