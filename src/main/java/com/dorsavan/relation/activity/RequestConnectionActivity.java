/*
 * Lets the user send a connection request to a contact passed in by Intent, with an optional
 * phone-number check against the backend first. onCreate reads the extras, and setLayout either
 * skips the check when useCertify equals CERTIFY_UNUSED or shows the number field, sending the
 * check at once when the contact's number is found in the device contacts. The check and the
 * connect request both go through requestToBackEnd, and the one JSON listener routes each reply by
 * its packetType. A successful check sets mIsCertify and reveals the message field and the connect
 * menu action; a successful connect shows a notice whose click broadcasts list updates and
 * finishes with the position as result.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 함수명     : RequestConnectionActivity
 * 개요       : 인증 후 연결 요청을 보낸다.
 * 사용법     :
 */
public class RequestConnectionActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher, CommonDialogFragment.OnDialogClickListener {
    private static final String TAG = "RequestConnectionActivity";
    /**
     * Dialog type used with the not-certified notice; onDialogClickListener has no case for it, so
     * clicking it triggers nothing here.
     */
    private static final int DIALOG_NOTICE_NOT_CERTIFY = 1;
    /**
     * Dialog type whose click completes the flow through performRequestConnectionSuccess.
     */
    private static final int DIALOG_NOTICE_REQUEST_CONNECT_SUCCESS = 2;

    private LinearLayout mCertifyLayout;
    private TextView mCertifyTitle;
    private TextView mCertifySummary;
    private EditText mCertifyEdit;
    private Button mCertifyButton;
    private TextView mCertifyUnused;
    private LinearLayout mRequestMessageLayout;
    private EditText mRequestMessageEdit;

    /**
     * Sent as the second field of both request Data strings.
     */
    private String mCode;
    private String mName;
    private String mMobile;
    /**
     * Compared against CERTIFY_UNUSED to decide whether the number check is skipped; a null value
     * takes the checking path, because equals is called on the constant.
     */
    private String mUseCertify;
    /**
     * Stays -1 when the Intent has no position extra, and is handed back unchanged in the result
     * Intent.
     */
    private int mPosition = -1;

    /**
     * Kept from onCreateOptionsMenu so that performCertifySuccess can reveal the connect action
     * later.
     */
    private Menu mMenu;

    /**
     * Set only by a successful get-man-add-info reply; in checking mode it gates the connect
     * request.
     */
    private boolean mIsCertify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_connection);

        setupToolbar();

        initLayout();
        initData();
        setLayout();
    }

    @Override
    // 인증하기-옵션 메뉴 생성하기
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_request_connection, menu);
        mMenu = menu;

        // In unused mode the connect action is shown at once; otherwise only performCertifySuccess
        // reveals it.
        if (Constants.CERTIFY_UNUSED.equals(mUseCertify)) {
            mMenu.findItem(R.id.action_add_connection).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the soft keyboard tied to the number field before the screen closes.
                Common.hideKeyboard(this, mCertifyEdit);
                finish();
                break;
            case R.id.action_add_connection:
                performRequestConnection();
                break;
        }

        // Both handled cases still fall through to the superclass call.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.certify_button:
                // Sends the typed number, with dashes stripped, for checking.
                requestToBackEnd(getString(R.string.packet_get_man_add_info), makeGetManAddInfoData());
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The button is enabled exactly when the field holds text, and its label is reset to the
        // check text each time; setText in setLayout also lands here and enables it.
        if (mCertifyEdit.getText().toString().length() > 0) {
            setCertifyButton(true, getString(R.string.request_connection_certify));
        } else {
            setCertifyButton(false, getString(R.string.request_connection_certify));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onDialogClickListener(String tag, int type) {
        switch (type) {
            case DIALOG_NOTICE_REQUEST_CONNECT_SUCCESS:
                performRequestConnectionSuccess();
                break;
        }
    }

    private void setupToolbar() {
        // Setup a toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Change a home button icon.
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * 함수      : initLayout
     * 개요      : 레이아웃을 초기화 한다.
     */
    private void initLayout() {
        mCertifyLayout = (LinearLayout)findViewById(R.id.certify_layout);
        mCertifyTitle = (TextView)findViewById(R.id.certify_title);
        mCertifySummary = (TextView)findViewById(R.id.certify_summary);
        mCertifyEdit = (EditText)findViewById(R.id.certify_edit);
        // The formatter is registered before this activity's watcher; the dashes it inserts are
        // removed again in makeGetManAddInfoData.
        mCertifyEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());  //자동으로 "-" 추가시켜줌
        mCertifyEdit.addTextChangedListener(this);
        mCertifyButton = (Button)findViewById(R.id.certify_button);
        mCertifyButton.setOnClickListener(this);
        mCertifyUnused = (TextView)findViewById(R.id.certify_unused);
        mRequestMessageLayout = (LinearLayout)findViewById(R.id.request_message_layout);
        mRequestMessageEdit = (EditText)findViewById(R.id.request_message_edit);
    }

    /**
     * 함수      : initData
     * 개요      : 백엔드 요청을 위한 Data를 초기화 한다.
     */
    private void initData() {
        Intent intent = getIntent();

        if (intent != null) {
            mCode = intent.getStringExtra("code");
            mName = intent.getStringExtra("name");
            mMobile = intent.getStringExtra("mobile");
            mUseCertify = intent.getStringExtra("useCertify");
            mPosition = intent.getIntExtra("position", -1);
        }
    }

    /**
     * 함수      : setLayout
     * 개요      : 인증에 대한 Layout을 초기화 한다.
     */
    private void setLayout() {
        // mName must be present; the title is built as name, suffix, a space and the confirm
        // title.
        StringBuilder title = new StringBuilder(mName);

        title.append(getString(R.string.name_suffix));
        title.append(" ");
        title.append(getString(R.string.request_connection_confirm_title));

        mCertifyTitle.setText(title.toString());

        if (Constants.CERTIFY_UNUSED.equals(mUseCertify)) {
            mCertifySummary.setVisibility(View.GONE);
            mCertifyLayout.setVisibility(View.GONE);
            mCertifyUnused.setVisibility(View.VISIBLE);
            mRequestMessageLayout.setVisibility(View.VISIBLE);
        } else {
            // An empty result from checkContactsNumber means the number was not found, so the user
            // must type it; both branches show the same views.
            if (Common.checkContactsNumber(this, mMobile).isEmpty()) {
                mCertifySummary.setVisibility(View.VISIBLE);
                mCertifyLayout.setVisibility(View.VISIBLE);
                mCertifyUnused.setVisibility(View.GONE);
                mRequestMessageLayout.setVisibility(View.GONE);
            } else {  //인증번호에 대한 휴대폰 번호가 연락처에 있으면 번호를 보여주고 인증클릭
                mCertifySummary.setVisibility(View.VISIBLE);
                mCertifyLayout.setVisibility(View.VISIBLE);
                mCertifyUnused.setVisibility(View.GONE);
                mRequestMessageLayout.setVisibility(View.GONE);

                // Filling the field fires onTextChanged, which enables the button, and the check
                // is then sent without a tap.
                mCertifyEdit.setText(Common.checkContactsNumber(this, mMobile));

                requestToBackEnd(getString(R.string.packet_get_man_add_info), makeGetManAddInfoData());
            }
        }
    }

    /**
     * 함수      : showNoticeDialog
     * 개요      : Notice Dialog를 보여준다.
     */
    private void showNoticeDialog(String notice, int noticeType) {
        CommonDialogFragment noticeDialog = new CommonDialogFragment();

        noticeDialog.setNotice(notice);
        // The notice type is passed along with the dialog, and onDialogClickListener switches on
        // it when the dialog is clicked.
        noticeDialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
        noticeDialog.setOnDialogClickListener(this);
        noticeDialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * 함수      : setCertifyButton
     * 개요      : 인증 Button의 enable과 diable상태를 설정한다.
     */
    private void setCertifyButton(boolean isEnable, String text) {
        mCertifyButton.setEnabled(isEnable);
        mCertifyButton.setText(text);

        // button_selector_01 marks the enabled state and button_selector_02 the disabled one.
        if (isEnable) {
            mCertifyButton.setBackgroundResource(R.drawable.button_selector_01);
        } else {
            mCertifyButton.setBackgroundResource(R.drawable.button_selector_02);
        }
    }

    /**
     * 함수      : performCertifySuccess
     * 개요      : 인증 성공 시 연결 요청 메시지 입력과 연결 메뉴를 활성화한다.
     */
    private void performCertifySuccess() {
        mRequestMessageLayout.setVisibility(View.VISIBLE);
        mRequestMessageEdit.requestFocus();
        // Locks the number that was just checked, so it cannot be edited afterwards.
        mCertifyEdit.setEnabled(false);
        Common.hideKeyboard(this, mRequestMessageEdit);
        // Disabling the button with the success label keeps the check from being resent.
        setCertifyButton(false, getString(R.string.request_connection_certify_success));
        mMenu.findItem(R.id.action_add_connection).setVisible(true);
    }

    /**
     * 함수      : performRequestConnection
     * 개요      : 인증 여부를 확인하고 연결 요청을 보낸다.
     */
    private void performRequestConnection() {
        // Unused mode sends the connect request directly; otherwise it is sent only after a
        // successful check, and without one the not-certified notice is shown.
        if (mUseCertify != null && !mUseCertify.isEmpty() && mUseCertify.equals(Constants.CERTIFY_UNUSED)) {
            requestToBackEnd(getString(R.string.packet_set_connect_man), makeSetConnectData());
        } else {
            if (mIsCertify) {
                requestToBackEnd(getString(R.string.packet_set_connect_man), makeSetConnectData());
            } else {
                showNoticeDialog(getString(R.string.request_connection_not_certify_message), DIALOG_NOTICE_NOT_CERTIFY);
            }
        }
    }

    /**
     * 함수      : performRequestConnectionSuccess
     * 개요      : Connection Request가 성공하면 리스트를 업데이트한다.
     */
    private void performRequestConnectionSuccess() {
        // Two broadcasts go out: one refreshes the first-level list, and the other marks mMobile
        // with connectionStatus "1" in the contacts list; the caller then gets RESULT_OK with the
        // position.
        Intent updateFirstLevelIntent = new Intent(Constants.ACTION_UPDATE_FIRST_LEVEL_LIST);
        sendBroadcast(updateFirstLevelIntent);

        Intent updateContactsIntent = new Intent(Constants.ACTION_UPDATE_CONTACTS_LIST);
        updateContactsIntent.putExtra("connectionStatus", "1");
        updateContactsIntent.putExtra("updateContactsMobile", mMobile);

        sendBroadcast(updateContactsIntent);

        Intent intent = new Intent();
        intent.putExtra("position", mPosition);

        setResult(RESULT_OK, intent);
        finish();
    }

    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // The reply is parsed with Gson and dispatched by comparing packetType with the same
            // string resources used when sending.
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());
                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);

                if (responseData.packetType.equals(getString(R.string.packet_get_man_add_info))) {
                    // Result codes other than SUCCESS and FAIL give no feedback to the user.
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        performCertifySuccess();

                        // The flag is set after the UI switches to the message step.
                        mIsCertify = true;
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        // Packet Error
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_set_connect_man))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        // Uses the success dialog type so that its click runs
                        // performRequestConnectionSuccess.
                        showNoticeDialog(getString(R.string.request_connection_notice_success), DIALOG_NOTICE_REQUEST_CONNECT_SUCCESS);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        // Packet Error
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                }
            }else{
                Log.i(TAG, "Response is NULL!!");
            }
        }
    };

    // Create a error listener to get error message from the server.
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The Volley error message is logged before a notice is picked.
            Log.i(TAG, "Error Response Message: " + error.getMessage());
            // With no connectivity this shows a network notice; otherwise a backend-failure
            // notice; either only while the activity is not finishing. Types 1001 and 1002 have no
            // click action.
            if (!isFinishing() && NetworkUtils.getConnectivityStatus(RequestConnectionActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                // 네트워크가 끊겼을 경우
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
            } else {
                if (!isFinishing()) {
                    // 백엔드 시스템 장애일 경우
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
                }
            }
        }
    };

    /**
     * 함수      : makeGetManAddInfoData
     * 개요      : 제 3자 인증을 위한 Data를 만든다.
     */
    private String makeGetManAddInfoData() {
        StringBuilder data = new StringBuilder();

        data.append("T");
        data.append("\u0018");
        data.append(mCode);
        data.append("\u0018");
        data.append(mCertifyEdit.getText().toString().replace("-", ""));

        return data.toString();
    }

    /**
     * 함수      : makeSetConnectData
     * 개요      : 연결요청을 하기 위한 Data를 만든다.
     */
    private String makeSetConnectData() {
        StringBuilder data = new StringBuilder();

        // Same layout as the check data: "1", mCode, then the message text as typed, which may be
        // empty.
        data.append("1");
        data.append("\u0018");
        data.append(mCode);
        data.append("\u0018");
        data.append(mRequestMessageEdit.getText().toString());

        return data.toString();
    }

    /**
     * 함수      : requestToBackEnd
     * 개요      : 백엔드에 요청 Packet을 보낸다.
     */
    private void requestToBackEnd(String packetType, String data) {
        // The log line includes the request data, and with it the phone number for checks.
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);

        try {
            // Create a parameters.
            JSONObject packet = new JSONObject();
            packet.put("packetType", packetType);
            packet.put("UID", Common.getLine1Number(RequestConnectionActivity.this));
            packet.put("Data", data);

            JSONObject request = new JSONObject();
            request.put("request", packet);

            // Volley sends a JsonObjectRequest with a non-null body as a POST; both replies go to
            // the shared listeners, which tell the two request types apart.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request, mJSONObjectListener, mErrorListener);

            // Access the RequestQueue through your singleton class.
            VolleySingleton.getInstance(RequestConnectionActivity.this).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            // On a JSONException the error is only printed: no request is queued and no dialog is
            // shown.
            e.printStackTrace();
        }
    }
}
