/*
 * Shows another member's profile fetched from the server and offers actions on that connection
 * through the options menu. initData sends one request for the profile. Every server reply arrives
 * in mJSONObjectListener, which branches on packetType: it parses the profile, parses the private
 * list, or records a status change and finishes. mRelation stays null until the profile parses,
 * and onPrepareOptionsMenu uses that and the connection status to decide which actions to show.
 * Confirm dialogs come back through onDialogClickListener and the grade choice through
 * onDialogItemClickListener. finish() packs mResultCode, the caller's position and any chosen
 * grade into the result.
 */
package com.dorsavan.relation.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.Relation;
import com.dorsavan.relation.model.RelationViewItem;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.dorsavan.relation.widget.RelationGroupView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 함수명     : MemberProfileActivity
 * 개요       : 회원의 프로필을 보여주고 등급, 연결 끊기, 비공개/공개, 대화, 전화, 문자, 연결 경로, 연결 요청을 처리한다.
 * 사용법     : "code" 회원 코드, "position" 호출한 목록의 위치(결과에 그대로 돌려줌), "entryType" 0이면 1:1 대화방에서 호출
 */
public class MemberProfileActivity extends AppCompatActivity implements View.OnClickListener,
        CommonDialogFragment.OnDialogClickListener,
        CommonDialogFragment.OnDialogItemClickListener {
    private static final String TAG = "MemberProfileActivity";

    /**
     * Notice types for the three confirm dialogs. They come back as the type argument of
     * onDialogClickListener and are switched on there alongside
     * Constants.DIALOG_NOTICE_REQUEST_ERROR.
     */
    private static final int DIALOG_NOTICE_CONFIRM_DISCONNECT = 1;
    private static final int DIALOG_NOTICE_CONFIRM_PRIVATE = 2;
    private static final int DIALOG_NOTICE_CONFIRM_PUBLIC = 3;

    private ProgressBar mProgressBar;
    private ImageView mProfileImage;
    private TextView mNameText;
    private TextView mDescriptionText;
    private LinearLayout mInfoLayout;

    private String mCode;
    /**
     * Stays -1 when the caller passed no position. It is returned to the caller unchanged.
     */
    private int mPosition = -1;
    /**
     * Compared with Constants.ROOM_ENTRY_TYPE_PROFILE in performConversation. It stays -1 when the
     * extra is absent.
     */
    private int mEntryType = -1;
    /**
     * Null until parseMemberProfile succeeds. The menu handlers that read it are only visible once
     * it is set.
     */
    private Relation mRelation;
    /**
     * Also tells the two cases apart when a packet_set_connect_man_status reply arrives. Non-null
     * means a grade change, and null means a disconnect.
     */
    private String mSelectedGrade;

    /**
     * While this stays RESULT_CANCELED, finish() sets no result, so the caller receives
     * RESULT_CANCELED with no data.
     */
    private int mResultCode = Activity.RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_profile);

        setupToolbar();
        initLayout();
        initData();
    }

    @Override
    public void finish() {
        // 모든 결과에 호출한 목록의 위치를 그대로 돌려준다.
        if (mResultCode != Activity.RESULT_CANCELED) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("position", mPosition);
            resultIntent.putExtra("selectedGrade", mSelectedGrade);
            setResult(mResultCode, resultIntent);
        }

        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_member_profile, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // isConnected is true for either the accepted or the first-level status. Every flag is
        // false before the profile loads, which hides all actions except home.
        boolean isLoaded = mRelation != null;
        boolean isConnected = isLoaded && (Constants.CONNECTION_ACCEPT.equals(mRelation.mConnectionStatus) || Constants.CONNECTION_FIRST_LEVEL.equals(mRelation.mConnectionStatus));
        boolean hasMobile = isLoaded && mRelation.mMobile != null && !mRelation.mMobile.isEmpty();

        menu.findItem(R.id.action_conversation).setVisible(isLoaded);
        menu.findItem(R.id.action_call).setVisible(hasMobile);
        menu.findItem(R.id.action_sms).setVisible(hasMobile);
        menu.findItem(R.id.action_grade).setVisible(isConnected);
        menu.findItem(R.id.action_view_line).setVisible(isLoaded && !isConnected);
        // Also hidden while a request is pending (CONNECTION_STAND_BY). onActivityResult sets that
        // status after a request succeeds.
        menu.findItem(R.id.action_request_connection).setVisible(isLoaded && !isConnected
                && !Constants.CONNECTION_STAND_BY.equals(mRelation.mConnectionStatus));
        // When connected, exactly one of private or public shows, chosen by mPrivate.
        // parsePrivateList may have flipped mPrivate to private.
        menu.findItem(R.id.action_private).setVisible(isConnected && mRelation.mPrivate == Constants.MEMBER_PUBLIC);
        menu.findItem(R.id.action_public).setVisible(isConnected && mRelation.mPrivate == Constants.MEMBER_PRIVATE);
        menu.findItem(R.id.action_disconnect).setVisible(isConnected);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_conversation:
                performConversation();
                break;
            case R.id.action_call:
                Common.performCall(this, mRelation.mMobile);
                break;
            case R.id.action_sms:
                Common.performMessage(this, mRelation.mMobile);
                break;
            case R.id.action_grade:
                CommonDialogFragment dialog = new CommonDialogFragment();
                dialog.setSelectType(3000);
                dialog.setSelectItems(getResources().getStringArray(R.array.member_profile_grade_array));
                dialog.setOnDialogItemClickListener(this);
                dialog.show(getFragmentManager(), Constants.DIALOG_TAG_SELECT_LIST);
                break;
            case R.id.action_view_line:
                Intent lineIntent = new Intent(this, ViewLineActivity.class);
                lineIntent.putExtra("code", mCode);
                startActivity(lineIntent);
                break;
            case R.id.action_request_connection:
                Intent requestIntent = new Intent(this, RequestConnectionActivity.class);
                requestIntent.putExtra("code", mCode);
                requestIntent.putExtra("name", mRelation.mName);
                requestIntent.putExtra("mobile", mRelation.mMobile);
                requestIntent.putExtra("useCertify", mRelation.mUseCertify);
                requestIntent.putExtra("position", mPosition);
                // A successful result is handled in onActivityResult.
                startActivityForResult(requestIntent, Constants.REQUEST_CODE_REQUEST_CONNECTION);
                break;
            case R.id.action_private:
                showNoticeDialog(getString(R.string.member_profile_confirm_private), DIALOG_NOTICE_CONFIRM_PRIVATE, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
                break;
            case R.id.action_public:
                showNoticeDialog(getString(R.string.member_profile_confirm_public), DIALOG_NOTICE_CONFIRM_PUBLIC, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
                break;
            case R.id.action_disconnect:
                showNoticeDialog(mRelation.mName + getString(R.string.member_profile_confirm_disconnect), DIALOG_NOTICE_CONFIRM_DISCONNECT, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

        // 연결 요청을 보냈으면 요청 중 상태로 바꾼다.
        if (requestCode == Constants.REQUEST_CODE_REQUEST_CONNECTION && resultCode == Activity.RESULT_OK) {
            mRelation.mConnectionStatus = Constants.CONNECTION_STAND_BY;
            // Reruns onPrepareOptionsMenu, so the request action disappears.
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_image:
                // A tap on the default image, when there is no profile URL, does nothing.
                if (mRelation != null && mRelation.mProfileUrl != null && !mRelation.mProfileUrl.isEmpty()) {
                    Common.performViewImage(this, mCode, mRelation.mProfileUrl);
                }
                break;
        }
    }

    @Override
    public void onDialogClickListener(String tag, int type) {
        switch (type) {
            case Constants.DIALOG_NOTICE_REQUEST_ERROR:
                // 프로필을 받지 못했으면 닫는다.
                if (mRelation == null) {
                    finish();
                }
                break;
            case DIALOG_NOTICE_CONFIRM_DISCONNECT:
                // Clearing the grade makes the response listener treat this
                // packet_set_connect_man_status reply as a disconnect and close the screen. The
                // same packet type also carries grade changes.
                mSelectedGrade = null;
                requestToBackEnd(getString(R.string.packet_set_connect_man_status), "1\u0018" + mCode + "\u00184");
                break;
            case DIALOG_NOTICE_CONFIRM_PRIVATE:
                requestToBackEnd(getString(R.string.packet_set_human_relationship_status_list), "U\u0018" + mCode + "\u00182");
                break;
            case DIALOG_NOTICE_CONFIRM_PUBLIC:
                // The public request differs from the private one only in its last field.
                requestToBackEnd(getString(R.string.packet_set_human_relationship_status_list), "U\u0018" + mCode + "\u00180");
                break;
        }
    }

    @Override
    public void onDialogItemClickListener(String tag, int selectType, int position) {
        // 등급 목록의 마지막 항목은 "등급 없음"
        String[] grades = {Constants.GRADE_A, Constants.GRADE_B, Constants.GRADE_C, Constants.GRADE_NONE};
        // position indexes this fixed array, so member_profile_grade_array must list the grades in
        // this order with at most four entries. A longer array would throw
        // ArrayIndexOutOfBoundsException here.
        mSelectedGrade = grades[position];
        // The grade is stored before sending, so the reply can write it into mRelation and
        // finish() can return it.
        requestToBackEnd(getString(R.string.packet_set_connect_man_status), "G\u0018" + mCode + "\u0018" + mSelectedGrade);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initLayout() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        mProfileImage = (ImageView) findViewById(R.id.profile_image);
        mProfileImage.setOnClickListener(this);
        mNameText = (TextView) findViewById(R.id.name_text);
        mDescriptionText = (TextView) findViewById(R.id.description_text);
        mInfoLayout = (LinearLayout) findViewById(R.id.info_layout);
    }

    private void initData() {
        Intent intent = getIntent();
        mCode = intent.getStringExtra("code");
        mPosition = intent.getIntExtra("position", -1);
        mEntryType = intent.getIntExtra("entryType", -1);

        // Hidden again by whichever listener handles the reply.
        mProgressBar.setVisibility(View.VISIBLE);
        requestToBackEnd(getString(R.string.packet_get_man_info), "P\u0018" + mCode);
    }

    private void setLayout() {
        // Requires mRelation to be non-null. It runs after the profile parses and again after a
        // grade change.
        setTitle(mRelation.mName);
        // The default picture is set first, so it shows while the remote image loads or when there
        // is no URL.
        Common.setProfileDefault(mRelation.mSex, mProfileImage);
        if (mRelation.mProfileUrl != null && !mRelation.mProfileUrl.isEmpty()) {
            ImageLoader.getInstance().displayImage(StreamUtils.getContentUrl(mCode, mRelation.mProfileUrl, true), mProfileImage);
        }
        mNameText.setText(mRelation.mName);
        mDescriptionText.setText(Common.makeRecommendDescription(mRelation.mCompanyName, mRelation.mPosition, mRelation.mRole));

        // Clearing the rows first keeps a second call, after a grade change, from adding the rows
        // twice.
        mInfoLayout.removeAllViews();
        addInfoRow(R.string.mobile, mRelation.mMobile);
        addInfoRow(R.string.email, mRelation.mEmail);
        addInfoRow(R.string.company_number, mRelation.mCompanyNumber);
        addInfoRow(R.string.member_profile_job, mRelation.mJob);
        // A hidden birth date is passed as null, so addInfoRow skips the row.
        addInfoRow(R.string.member_profile_birth, mRelation.mBirthOpen ? mRelation.mBirth : null);
        addInfoRow(R.string.member_profile_address, mRelation.mAddress);
        addInfoRow(R.string.member_profile_history, mRelation.mHistory);
        addInfoRow(R.string.member_profile_introduce, mRelation.mIntroduce);
        addInfoRow(R.string.member_profile_keyword, mRelation.mKeyWord);
        addInfoRow(R.string.recommend, mRelation.mRecommendName);
        addInfoRow(R.string.member_profile_grade, mRelation.mGrade);

        supportInvalidateOptionsMenu();
    }

    private void addInfoRow(int titleId, String content) {
        // A null or empty value adds no row, so the list only shows the fields that have values.
        if (content == null || content.isEmpty()) {
            return;
        }

        RelationViewItem item = new RelationViewItem();
        item.mTitle = getString(titleId);
        item.mContent = content;

        // Inflated against mInfoLayout for its layout params but not attached, then added
        // explicitly below.
        RelationGroupView view = (RelationGroupView) getLayoutInflater().inflate(R.layout.item_relation_group, mInfoLayout, false);
        view.initLayout(item);
        mInfoLayout.addView(view);
    }

    private void showNoticeDialog(String notice, int noticeType, int buttonType) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, buttonType);
        // This activity receives the button press, so the confirm and error types reach
        // onDialogClickListener.
        dialog.setOnDialogClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * 1:1 대화방에서 왔으면 그 방으로 돌아가고, 아니면 이 회원과의 1:1 방을 열거나 새로 만든다.
     */
    private void performConversation() {
        // When the entry type equals ROOM_ENTRY_TYPE_PROFILE, only finish() runs, with mResultCode
        // unchanged.
        if (mEntryType != Constants.ROOM_ENTRY_TYPE_PROFILE) {
            Room room = new RoomDatabaseHelper(getApplicationContext()).queryRoomSpecificMember(mCode);
            Intent roomIntent = new Intent(this, RoomActivity.class);
            // With no stored room, RoomActivity gets the member's name and code and no roomKey.
            if (room == null) {
                roomIntent.putExtra("roomType", Constants.ROOM_TYPE_SINGLE);
                roomIntent.putExtra("memberName", mRelation.mName);
                roomIntent.putExtra("memberCode", mCode);
            } else {
                roomIntent.putExtra("memberCode", room.mMemberCode);
                roomIntent.putExtra("memberName", room.mRoomName);
                roomIntent.putExtra("roomKey", room.mRoomKey);
                roomIntent.putExtra("roomType", room.mRoomType);
            }
            startActivity(roomIntent);
            // Tells the caller that a chat screen was opened.
            mResultCode = Constants.RESULT_CODE_PERFORM_CHAT;
        }
        finish();
    }

    private void parseMemberProfile(String responseData) {
        Relation relation = Common.parseProfile(responseData);
        if (relation == null)
            return;

        // Starts as public. parsePrivateList switches it to private if the member appears in the
        // private list.
        relation.mPrivate = Constants.MEMBER_PUBLIC;
        mRelation = relation;

        setLayout();

        // 1촌이면 내 비공개 목록에 있는지 확인한다.
        if (Constants.CONNECTION_ACCEPT.equals(relation.mConnectionStatus) || Constants.CONNECTION_FIRST_LEVEL.equals(relation.mConnectionStatus)) {
            // Only connected members trigger the private-list request. For anyone else mPrivate
            // stays public, and the private and public actions stay hidden anyway.
            requestToBackEnd(getString(R.string.packet_get_human_relationship_status), "1\u00182");
        }
    }

    private void parsePrivateList(String responseData) {
        String[] responseArray = responseData.split("\u0019");
        for (int i = 0; i < responseArray.length; i++) {
            if (responseArray[i].split("\u0018", -1)[0].equals(mCode)) {
                mRelation.mPrivate = Constants.MEMBER_PRIVATE;
                supportInvalidateOptionsMenu();
            }
        }
    }

    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());
                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData =
                        gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);
                // Hidden for every reply, including the replies to grade and status changes.
                mProgressBar.setVisibility(View.GONE);

                // A failure shows its message with the REQUEST_ERROR type, which closes the screen
                // if the profile never loaded. A code that is neither success nor fail is ignored
                // after hiding the progress bar.
                if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                    showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                } else if (!responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                    return;
                } else if (responseData.packetType.equals(getString(R.string.packet_get_man_info))) {
                    parseMemberProfile(responseData.Data);
                } else if (responseData.packetType.equals(getString(R.string.packet_get_human_relationship_status))) {
                    parsePrivateList(responseData.Data);
                } else if (responseData.packetType.equals(getString(R.string.packet_set_connect_man_status))) {
                    // 등급 변경은 화면에 남고, 연결 끊기는 닫는다.
                    if (mSelectedGrade != null) {
                        mRelation.mGrade = mSelectedGrade;
                        mResultCode = Constants.RESULT_CODE_PROFILE_UPDATE_GRADE;
                        setLayout();
                    } else {
                        mResultCode = Constants.RESULT_CODE_PROFILE_CONNECTION_DISCONNECTED;
                        finish();
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_set_human_relationship_status_list))) {
                    // mPrivate still holds the state from before the toggle. So a public value
                    // means the user just made the member private, and the result reports the new
                    // state.
                    mResultCode = mRelation.mPrivate == Constants.MEMBER_PUBLIC ? Constants.RESULT_CODE_PRIVATE : Constants.RESULT_CODE_PUBLIC;
                    finish();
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
            mProgressBar.setVisibility(View.GONE);
            // isFinishing() stops a dialog being shown on a closing activity. Neither network
            // notice type is handled in onDialogClickListener, so these dialogs only inform the
            // user.
            if (!isFinishing() && NetworkUtils.getConnectivityStatus(MemberProfileActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK);
            } else if (!isFinishing()) {
                showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
            }
        }
    };

    private void requestToBackEnd(String packetType, String requestData) {
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + requestData);

        try {
            JSONObject request = new JSONObject();
            request.put("packetType", packetType);
            // Every request identifies the user by the device's line-1 number.
            request.put("UID", Common.getLine1Number(this));
            request.put("Data", requestData);

            JSONObject fullRequest = new JSONObject();
            // The server expects the payload wrapped under a "request" key.
            fullRequest.put("request", request);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    StreamUtils.getRequestUrl(), fullRequest, mJSONObjectListener, mErrorListener);
            // Queued asynchronously. Volley delivers the reply or error to the listeners above on
            // the main thread.
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
