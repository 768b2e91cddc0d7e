/*
 * Checks the user's login with the backend and sends them to the next screen. When the screen is
 * launched from a notification, it opens the room named in the intent extras instead; if the
 * password lock is on, the password screen comes first. Otherwise it sends a login-info packet and
 * starts a background lookup of the store version. The response code then decides the path: the
 * start button moves on to the version, guide or main screen, or to terms agreement and profile
 * creation, or an error dialog closes the activity. mStartType, mIsLoginError and mAction carry
 * the response outcome and the launch action into the start button handler.
 */
package com.dorsavan.relation.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.Relation;
import com.dorsavan.relation.model.Version;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.MarketVersionChecker;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, CommonDialogFragment.OnDialogClickListener {

    private static final String TAG = "LoginActivity";

    /**
     * Notice type of the unregistered-user dialog. Tapping that dialog finishes this activity.
     */
    public static final int DIALOG_NOTICE_TYPE_LOGIN_ERROR = 1;

    private static final int START_TYPE_LOGIN_SUCCESS = 0;
    /**
     * mStartType keeps -1 until a response sets one of these values. While it is -1, the start
     * button only resends the login request, and only after an error.
     */
    private static final int START_TYPE_EMPTY_MY_INFO = 1;

    private GlobalState mGlobalState;

    private String mAction;

    private String mManCode;
    private String mName;
    private String mRoomKey;
    private String mRoomType;
    private String mConnectionsGroupName;

    /**
     * Filled by parseEmptyMyInfoData or parseAccountLockData, then handed to the profile edit
     * screen in create mode.
     */
    private Relation mRelation;

    private Button mStartButton;

    /**
     * Set by the error listener so the start button can retry. After a later successful response,
     * performStartCondition then proceeds at once without a second tap.
     */
    private boolean mIsLoginError = false;

    private int mStartType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mGlobalState = (GlobalState) getApplicationContext();

        // isLaunchRoomActivity also copies the room extras into fields, which startRoomActivity
        // uses in either branch.
        if (isLaunchRoomActivity() && Common.checkPasswordLock(this)) {
            Intent passwordIntent = new Intent(this, PasswordActivity.class);
            passwordIntent.setAction(Constants.ACTION_UNLOCK_PASSWORD_FROM_START);
            startActivityForResult(passwordIntent, Constants.REQUEST_CODE_CONFIRM_PASSWORD);
        } else if (isLaunchRoomActivity()) {
            startRoomActivity();
        } else {
            initLoginActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

        switch (requestCode) {
            case Constants.REQUEST_CODE_CONFIRM_PASSWORD :
                if (resultCode == Activity.RESULT_OK) {
                    startRoomActivity();
                } else {
                    finish();
                }
                break;
            case Constants.REQUEST_CODE_TERMS_AGREEMENT :
                if (resultCode == Activity.RESULT_OK) {
                    // Terms accepted leads to profile creation. Declining just closes the screen.
                    goToMyProfileEditActivity();
                    finish();
                } else {
                    finish();
                }
                break;
            case Constants.REQUEST_CODE_CONVERSATION :
                // After returning from a room with RESULT_OK, the normal login flow runs. This
                // sets up the layout and request that the notification path skipped.
                if (resultCode == Activity.RESULT_OK) {
                    initLoginActivity();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.start_button :
                // Dispatches on the last response. A success moves on, missing profile info opens
                // the terms flow, and with no result yet the login is resent only after an error.
                // The button is disabled during the resend so it cannot fire twice; the error
                // listener enables it again.
                if (mStartType == START_TYPE_LOGIN_SUCCESS) {
                    performNextFlow();
                } else if (mStartType == START_TYPE_EMPTY_MY_INFO) {
                    goToTermsAgreementActivity();
                } else {
                    if (mIsLoginError) {
                        mStartButton.setEnabled(false);
                        requestToBackEnd(getString(R.string.packet_get_man_login_info), makeLoginData());
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onDialogClickListener(String tag, int type) {

        switch (type) {
            case DIALOG_NOTICE_TYPE_LOGIN_ERROR :
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Copies the room extras whatever the action is, and returns true only for the notification
     * action. The constant-first equals also handles a null action.
     */
    private boolean isLaunchRoomActivity() {

        boolean isFromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {

            mManCode = intent.getStringExtra("memberCode");
            mName = intent.getStringExtra("memberName");
            mRoomKey = intent.getStringExtra("roomKey");
            mRoomType = intent.getStringExtra("roomType");
            mConnectionsGroupName = intent.getStringExtra("connectionsGroupName");

            String action = intent.getAction();
            if (Constants.ACTION_FROM_NOTIFICATION.equals(action)) {
                isFromNotification = true;
            }
        }

        return isFromNotification;
    }

    private void initLoginActivity() {

        initLayout();
        initData();

        // Clears the app's download directory each time the login flow starts.
        Common.removeAppDirectory(Constants.DIRECTORY_DOWNLOAD);

        requestToBackEnd(getString(R.string.packet_get_man_login_info), makeLoginData());
        // The store version is looked up alongside the login request. The result lands on the
        // application object, where performNextFlow reads it.
        new MarketVersionTask().execute();
    }

    private void initLayout() {

        mStartButton = (Button) findViewById(R.id.start_button);
        mStartButton.setOnClickListener(this);
        // Stays disabled until a response or an error enables it.
        mStartButton.setEnabled(false);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mAction = intent.getAction();
            if (Constants.ACTION_FROM_NOTIFICATION.equals(mAction)) {
                // Hidden for notification launches, because performStartCondition then proceeds
                // without a tap. The error listener shows the button again.
                mStartButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the store's version name off the main thread. onPostExecute then writes it to
     * mGlobalState on the main thread.
     */
    private class MarketVersionTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String marketVersion = MarketVersionChecker.getMarketVersionFast(getPackageName());
            return marketVersion;
        }

        @Override
        protected void onPostExecute(String marketVersion) {
            super.onPostExecute(marketVersion);
            mGlobalState.mVersionName = marketVersion;
        }
    }

    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {

            if ( response != null ) {

                Log.i(TAG, "Response String: " + response.toString());

                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);

                // Only login-info responses are handled. Other result codes fall through with no
                // action.
                if (responseData.packetType.equals(getString(R.string.packet_get_man_login_info))) {

                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {

                        // The profile and timestamp are stored before deciding whether to proceed.
                        performGetLoginInfo(responseData.Data);

                        performStartCondition();
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_EMPTY_MY_INFO)) {
                        // The missing-profile case pre-fills recommender fields, and the start
                        // button now opens terms agreement.
                        parseEmptyMyInfoData(responseData.Data);
                        mStartButton.setEnabled(true);
                        mStartType = START_TYPE_EMPTY_MY_INFO;
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_UNREGISTERED)) {
                        showNoticeDialog(getString(R.string.login_notice_error), DIALOG_NOTICE_TYPE_LOGIN_ERROR);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_ACCOUNT_LOCK)) {
                        // A locked account goes straight to terms agreement without waiting for a
                        // tap.
                        parseAccountLockData(responseData.Data);
                        goToTermsAgreementActivity();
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

            if (!isFinishing() && NetworkUtils.getConnectivityStatus(LoginActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
            } else {
                if (!LoginActivity.this.isFinishing()) {
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
                }
            }

            // Marks the error and makes the start button visible and enabled, so a tap resends the
            // login request.
            mIsLoginError = true;
            mStartButton.setVisibility(View.VISIBLE);
            mStartButton.setEnabled(true);
        }
    };

    private void showNoticeDialog(String notice, int noticeType) {

        CommonDialogFragment messageDialog = new CommonDialogFragment();
        messageDialog.setNotice(notice);
        messageDialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
        messageDialog.setOnDialogClickListener(this);

        messageDialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * Forwards the extras read in isLaunchRoomActivity. The group name is added only for the
     * connections-group room type. The result comes back under REQUEST_CODE_CONVERSATION.
     */
    private void startRoomActivity() {

        Intent roomIntent = new Intent(this, RoomActivity.class);
        roomIntent.setAction(Constants.ACTION_FROM_NOTIFICATION);
        roomIntent.putExtra("memberCode", mManCode);
        roomIntent.putExtra("memberName", mName);
        roomIntent.putExtra("roomKey", mRoomKey);
        roomIntent.putExtra("roomType", mRoomType);

        if (Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(mRoomType)) {
            roomIntent.putExtra("connectionsGroupName", mConnectionsGroupName);
        }

        startActivityForResult(roomIntent, Constants.REQUEST_CODE_CONVERSATION);
    }

    /**
     * Splitting with limit -1 keeps trailing empty fields, so field positions stay fixed. For
     * example, "a" + sep + sep splits into 3 elements, not 1. Empty data splits to [""], and the
     * method returns early. Field 0 is the code and field 1 the mobile; these set the profile only
     * if no profile code is held yet. Field 16 is the contacts timestamp, parsed as a long when it
     * is non-empty.
     */
    private void performGetLoginInfo(String data) {

        String[] splitData = data.split("\u0018", -1);

        if (splitData.length == 0 || splitData[0].isEmpty()) {
            return;
        }

        if (mGlobalState.mMyProfile == null || mGlobalState.mMyProfile.mCode == null) {
            Relation myProfile = new Relation();

            myProfile.mCode = splitData[0];
            myProfile.mMobile = splitData[1];

            mGlobalState.mMyProfile = myProfile;
        }

        String contactsTimeStamp = splitData[16];
        if (contactsTimeStamp != null && !contactsTimeStamp.isEmpty()) {
            mGlobalState.mContactsTimeStamp = Long.parseLong(contactsTimeStamp);
        }

    }

    /**
     * When Common.isNewerVersion reports that the store version is newer than the installed one,
     * the version screen opens in auto-update mode. Otherwise the guide flag chooses the screen:
     * true opens the main relation screen, and false or absent opens the guide. In every case this
     * activity finishes afterwards.
     */
    private void performNextFlow() {

        Version version = Common.getVersion(this);

        Log.i(TAG, "Device Version Code: " + version.mVersionName + ",  Server Version Code: " + mGlobalState.mVersionName);

        Intent nextIntent = null;

        if (Common.isNewerVersion(mGlobalState.mVersionName, version.mVersionName)) {
            nextIntent = new Intent(this, VersionActivity.class);
            nextIntent.putExtra("updateMode", Constants.UPDATE_MODE_AUTO);
        } else {
            SharedPreferences guidePrefs = getSharedPreferences(Constants.PREFS_GUIDE, MODE_PRIVATE);
            boolean guide = guidePrefs.getBoolean(Constants.KEY_GUIDE, false);

            if (guide) {
                nextIntent = new Intent(this, RelationActivity.class);
            } else {
                nextIntent = new Intent(this, GuideActivity.class);
            }
        }

        startActivity(nextIntent);
        finish();
    }

    /**
     * A notification launch, or a success that follows an earlier error, proceeds immediately. A
     * first normal success waits for the start button.
     */
    private void performStartCondition() {

        if (Constants.ACTION_FROM_NOTIFICATION.equals(mAction)) {
            performNextFlow();
        } else {
            if (mIsLoginError) {
                mIsLoginError = false;
                performNextFlow();
            } else {
                mStartButton.setEnabled(true);
                mStartType = START_TYPE_LOGIN_SUCCESS;
            }
        }
    }

    private void goToTermsAgreementActivity() {
        Intent termsIntent = new Intent(this, TermsAgreementActivity.class);
        startActivityForResult(termsIntent, Constants.REQUEST_CODE_TERMS_AGREEMENT);
    }

    /**
     * Opens profile creation in create mode, passing mRelation.
     */
    private void goToMyProfileEditActivity() {
        Intent myProfileIntent = new Intent(this, MyProfileEditActivity.class);
        myProfileIntent.putExtra("mode", Constants.MODE_CREATE);
        myProfileIntent.putExtra("relation", mRelation);
        startActivity(myProfileIntent);
        finish();
    }

    /**
     * A fresh Relation is created before parsing, so an empty payload still leaves a non-null
     * Relation with no recommender fields. Fields 0 to 5 fill the recommender's code, mobile,
     * name, company, position and role in that order.
     */
    private void parseEmptyMyInfoData(String data) {

        mRelation = new Relation();

        String[] splitData = data.split("\u0018", -1);

        if (splitData.length == 0 || splitData[0].isEmpty()) {
            return;
        }

        mRelation.mRecommendCode = splitData[0];
        mRelation.mRecommendMobile = splitData[1];
        mRelation.mRecommendName = splitData[2];
        mRelation.mRecommendCompany = splitData[3];
        mRelation.mRecommendPosition = splitData[4];
        mRelation.mRecommendRole = splitData[5];
    }

    /**
     * Resets mRelation to an empty Relation. The profile screen opened after terms agreement
     * therefore gets no recommender fields.
     */
    private void parseAccountLockData(String data) {

        mRelation = new Relation();

        String[] splitData = data.split("\u0018", -1);

        if (splitData.length == 0 || splitData[0].isEmpty()) {
            return;
        }
    }

    /**
     * Produces login type "1", the separator, and the device's line number; the same number is
     * also sent as UID.
     */
    private String makeLoginData() {

        String loginType = "1";
        String tel = Common.getLine1Number(this);

        // fields are separated by the \u0018 control character
        return loginType + "\u0018" + tel;
    }

    /**
     * Builds the same request envelope as the other packet senders and queues it through the
     * Volley singleton. Replies go to mJSONObjectListener or mErrorListener. On a JSONException
     * nothing is queued and the start button stays as it was.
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
