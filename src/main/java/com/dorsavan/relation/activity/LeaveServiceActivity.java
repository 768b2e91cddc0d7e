/*
 * Lets the user leave the service. Tapping the agreement row toggles a check box, and the check
 * box state turns the leave button on or off. Pressing the button sends a human-out packet through
 * the shared Volley queue; its data is a fixed prefix field followed by the comma-joined keys of
 * every room in the local room database. A success response shows a notice dialog, and that
 * dialog's click callback deletes the local room data, removes the stored preference keys and
 * closes the task's activities. A failure code or a network error only shows a notice.
 */
package com.dorsavan.relation.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveServiceActivity extends AppCompatActivity implements View.OnClickListener, CommonDialogFragment.OnDialogClickListener {

    private static final String TAG = "LeaveServiceActivity";

    /**
     * Notice type given to the success dialog. The dialog passes it back as the type argument of
     * onDialogClickListener, which is the only path that wipes local data.
     */
    private static final int DIALOG_NOTICE_LEAVE_SERVICE_COMPLETE = 1;

    private RoomDatabaseHelper mRoomHelper;

    private CheckBox mAgreementCheckBox;
    private Button mLeaveButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_leave_service);

        // Created before any click can happen, because getRoomKeyData and the dialog callback both
        // use this helper.
        mRoomHelper = new RoomDatabaseHelper(getApplicationContext());

        initLayout();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.agreement_layout :
                performAgreement();
                break;
            case R.id.leave_button :
                // The packet data is built at click time, so it reflects the rooms stored at that
                // moment.
                requestToBackEnd(getString(R.string.packet_set_human_out), makeHumanOutData());
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogClickListener(String tag, int type) {

        // Other notice types, such as the request-error and network notices, fall to default, so
        // the user stays on this screen after dismissing them.
        switch (type) {
            case DIALOG_NOTICE_LEAVE_SERVICE_COMPLETE :
                mRoomHelper.deleteForLeaveService();
                removeSharedPreferences();
                // Runs after the database and preference cleanup and finishes this activity
                // together with the activities below it in the same task.
                ActivityCompat.finishAffinity(this);
                break;
            default:
                break;
        }
    }

    private void initLayout() {

        LinearLayout agreementLayout = (LinearLayout) findViewById(R.id.agreement_layout);
        agreementLayout.setOnClickListener(this);

        mAgreementCheckBox = (CheckBox) findViewById(R.id.agreement_check_box);
        mLeaveButton = (Button) findViewById(R.id.leave_button);
        mLeaveButton.setOnClickListener(this);
    }

    /**
     * Gson maps the raw JSON onto the shared Response model. Responses whose packetType is not the
     * human-out packet are ignored.
     */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            if ( response != null ) {

                Log.i(TAG, "Response String: " + response.toString());

                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);

                if (responseData.packetType.equals(getString(R.string.packet_set_human_out))) {

                    // Result codes other than success and fail produce no dialog.
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        showNoticeDialog(getString(R.string.leave_service_notice_complete), DIALOG_NOTICE_LEAVE_SERVICE_COMPLETE);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                }

            } else {
                Log.i(TAG, "Response is NULL!!");
            }

        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            Log.i(TAG, "Error Response Message: " + error.getMessage());

            // The isFinishing checks keep a dialog from being shown on a closing activity. A
            // dropped connection gets its own notice; any other error gets the generic
            // response-error notice.
            if (!isFinishing() && NetworkUtils.getConnectivityStatus(LeaveServiceActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
            } else {
                if (!LeaveServiceActivity.this.isFinishing()) {
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
                }
            }
        }
    };

    /**
     * Registers this activity as the click listener, so the OK tap returns noticeType to
     * onDialogClickListener.
     */
    private void showNoticeDialog(String notice, int noticeType) {

        CommonDialogFragment dialogFragment = new CommonDialogFragment();
        dialogFragment.setNotice(notice);
        dialogFragment.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
        dialogFragment.setOnDialogClickListener(this);

        dialogFragment.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * Joins the room keys with commas. For example, rooms with keys "a" and "b" give "a,b". With
     * no rooms the builder stays empty and "" is returned.
     */
    private String getRoomKeyData() {

        String values = "";

        ArrayList<Room> roomList = mRoomHelper.queryRoomList();

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < roomList.size(); i++) {
            builder.append(roomList.get(i).mRoomKey);
            builder.append(",");
        }

        // drop the trailing comma
        if (builder.length() != 0) {
            values = builder.toString().substring(0, builder.length()-1);
        }

        return values;
    }

    /**
     * Removes single keys from each preferences file instead of clearing the files. The lock
     * setting in the default preferences is reset to false only when Common.checkPasswordLock
     * reports that the lock is on.
     */
    private void removeSharedPreferences() {

        SharedPreferences gcmPref = getSharedPreferences(Constants.PREFS_GCM, MODE_PRIVATE);
        gcmPref.edit().remove(Constants.KEY_GCM_REGISTRATION_ID).apply();

        SharedPreferences guidePref = getSharedPreferences(Constants.PREFS_GUIDE, MODE_PRIVATE);
        guidePref.edit().remove(Constants.KEY_GUIDE).apply();

        SharedPreferences myProfilePref = getSharedPreferences(Constants.PREFS_MY_PROFILE, MODE_PRIVATE);
        myProfilePref.edit().remove(Constants.KEY_MY_PROFILE).apply();

        SharedPreferences passwordPref = getSharedPreferences(Constants.PREFS_PASSWORD, MODE_PRIVATE);
        passwordPref.edit().remove(Constants.KEY_PASSWORD).apply();

        SharedPreferences settingsPref = getSharedPreferences(Constants.PREFS_SETTINGS, MODE_PRIVATE);
        settingsPref.edit().remove(Constants.KEY_ROOM_TEXT_SIZE).apply();

        SharedPreferences syncContactsPref = getSharedPreferences(Constants.PREFS_SYNC_CONTACTS, MODE_PRIVATE);
        syncContactsPref.edit().remove(Constants.KEY_SYNC_CONTACTS).apply();

        if (Common.checkPasswordLock(this)) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putBoolean(getString(R.string.preference_lock_setting), false);
            editor.apply();
        }
    }

    /**
     * Flips the check box on each tap of the row. The button's background and enabled state then
     * follow the new checked state.
     */
    private void performAgreement() {

        mAgreementCheckBox.setChecked(!mAgreementCheckBox.isChecked());

        if (mAgreementCheckBox.isChecked()) {
            mLeaveButton.setBackgroundResource(R.drawable.button_selector_01);
            mLeaveButton.setEnabled(true);
        } else {
            mLeaveButton.setBackgroundResource(R.drawable.button_selector_02);
            mLeaveButton.setEnabled(false);
        }

    }

    /**
     * For example, room keys "a,b" give "D" + separator + "a,b". With no rooms the result is just
     * "D" + separator.
     */
    private String makeHumanOutData() {

        String roomKeyData = getRoomKeyData();

        // fields are separated by the \u0018 control character
        return "D\u0018" + roomKeyData;
    }

    /**
     * Wraps the fields as {"request": {"packetType", "UID", "Data"}}, using the device's line
     * number as UID, and queues the request. Volley delivers the reply to the two listener fields.
     * On a JSONException the trace is printed and no request is queued.
     */
    private void requestToBackEnd(String packetType, String requestData) {

        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + requestData);

        try {

            JSONObject packetJSONObject = new JSONObject();
            packetJSONObject.put("packetType", packetType);
            packetJSONObject.put("UID", Common.getLine1Number(this));
            packetJSONObject.put("Data", requestData);

            JSONObject requestJSONObject = new JSONObject();
            requestJSONObject.put("request", packetJSONObject);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(),
                    requestJSONObject,
                    mJSONObjectListener,
                    mErrorListener);

            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
