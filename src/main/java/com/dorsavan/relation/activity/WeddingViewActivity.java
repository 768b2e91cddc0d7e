/*
 * Loads one Wedding record by its code and shows it as rows of label and value. onCreate reads
 * "code" and "entryType" and requests the record; the reply is parsed into mWedding and drawn by
 * setLayout. For the user's own records the menu also offers edit, which opens WeddingEditActivity
 * and reloads after a save, and delete, which asks for confirmation and then sends a D packet. Any
 * successful edit or delete sets mResultCode, which finish passes to the caller; share builds a
 * link from member and record codes and sends it by the chosen channel.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.WeddingRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.DetailInfoItem;
import com.dorsavan.relation.model.Wedding;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.dorsavan.relation.widget.DetailInfoView;
import com.google.gson.Gson;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.util.KakaoParameterException;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 함수명     : WeddingViewActivity
 * 개요       : 결혼정보 하나를 보여준다. 내가 등록한 정보(entryType 1)는 수정/삭제할 수 있고, 결과 2001을 돌려준다.
 */
public class WeddingViewActivity extends AppCompatActivity implements
        CommonDialogFragment.OnDialogClickListener,
        CommonDialogFragment.OnDialogItemClickListener {
    private static final String TAG = "WeddingViewActivity";

    /**
     * Notice type of the delete confirmation; when this type comes back to onDialogClickListener,
     * the delete is sent.
     */
    private static final int DIALOG_NOTICE_CONFIRM_DELETE = 1;

    private GlobalState mGlobalState;

    private ImageView mProfileImage;
    private TextView mTitleText;
    private LinearLayout mInfoLayout;

    /**
     * Record code from the "code" extra; used for loading, deleting and the share link.
     */
    private String mCode;
    /**
     * The "entryType" extra; WEDDING_MY enables edit and delete and adds the open-level row.
     */
    private int mEntryType;
    private Wedding mWedding;

    /**
     * Stays RESULT_CANCELED until an edit or a delete succeeds; finish calls setResult only once
     * it has changed.
     */
    private int mResultCode = Activity.RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wedding_view);

        mGlobalState = (GlobalState) getApplicationContext();

        setupToolbar();
        setTitle(R.string.wedding_view_title);

        mProfileImage = (ImageView) findViewById(R.id.profile_image);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mInfoLayout = (LinearLayout) findViewById(R.id.info_layout);

        mCode = getIntent().getStringExtra("code");
        mEntryType = getIntent().getIntExtra("entryType", Constants.WEDDING_ALL);
        // The record arrives asynchronously; until then mWedding is null and the edit item does
        // nothing.
        requestWedding();
    }

    @Override
    public void finish() {
        // Setting the result here covers every path that ends in finish, including the up button
        // and the close after a delete.
        if (mResultCode != Activity.RESULT_CANCELED) {
            setResult(mResultCode);
        }

        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wedding_view, menu);

        // 내 결혼정보만 수정, 삭제
        menu.findItem(R.id.action_edit).setVisible(mEntryType == Constants.WEDDING_MY);
        menu.findItem(R.id.action_delete).setVisible(mEntryType == Constants.WEDDING_MY);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                CommonDialogFragment dialog = new CommonDialogFragment();
                dialog.setSelectType(Constants.DIALOG_SELECT_TYPE_SHARE);
                dialog.setOnDialogItemClickListener(this);
                dialog.show(getFragmentManager(), Constants.DIALOG_TAG_SELECT_LIST);
                break;
            case R.id.action_edit:
                // Skips the tap when the record has not loaded yet.
                if (mWedding != null) {
                    Intent intent = new Intent(this, WeddingEditActivity.class);
                    intent.putExtra("mode", Constants.MODE_EDIT);
                    intent.putExtra("wedding", mWedding);
                    startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_WEDDING);
                }
                break;
            case R.id.action_delete:
                // OK and Cancel buttons; the delete request goes out only from
                // onDialogClickListener.
                showNoticeDialog(getString(R.string.wedding_view_confirm_delete), DIALOG_NOTICE_CONFIRM_DELETE, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

        // A saved edit marks this screen's result and reloads the record, so the rows show the new
        // values.
        if (requestCode == Constants.REQUEST_CODE_EDIT_WEDDING && resultCode == Activity.RESULT_OK) {
            mResultCode = Constants.RESULT_CODE_EDIT_WEDDING;
            requestWedding();
        }
    }

    @Override
    public void onDialogClickListener(String tag, int type) {
        switch (type) {
            case Constants.DIALOG_NOTICE_REQUEST_ERROR:
                // Both a failed load and a failed delete end here; the screen closes only if no
                // record was ever loaded.
                if (mWedding == null) {
                    finish();
                }
                break;
            case DIALOG_NOTICE_CONFIRM_DELETE:
                // The delete reuses the save packet of WeddingEditActivity, with D as the first
                // field and the record code as the second.
                requestToBackEnd(getString(R.string.packet_set_wed_info), "D\u0018" + mCode);
                break;
        }
    }

    @Override
    public void onDialogItemClickListener(String tag, int selectType, int position) {
        // 공유 링크: 전체 결혼정보 주소 + 내 회원 코드 + 이 결혼정보 번호
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(getString(R.string.sms_body_view_wedding_all));
        urlBuilder.append("?md=").append(mGlobalState.mMyProfile.mCode);
        urlBuilder.append("&wed_seq=").append(mCode);
        urlBuilder.append("\n\n");
        urlBuilder.append(getString(R.string.sms_body_make_relation));

        // position indexes share_array; the KakaoTalk label sends the text through the Kakao link,
        // and any other entry goes to the message helper with an empty recipient list.
        String item = getResources().getStringArray(R.array.share_array)[position];
        if (item.equals(getString(R.string.wedding_view_share_ka_talk))) {
            try {
                KakaoTalkLinkMessageBuilder linkBuilder = mGlobalState.mLink.createKakaoTalkLinkMessageBuilder();
                linkBuilder.addText(urlBuilder.toString());
                mGlobalState.mLink.sendMessage(linkBuilder, this);
            } catch (KakaoParameterException e) {
                // A Kakao parameter error is only printed; nothing is sent and no notice appears.
                e.printStackTrace();
            }
        } else {
            Common.performMultipleMessage(this, new String[0], urlBuilder.toString());
        }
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

    private void requestWedding() {
        requestToBackEnd(getString(R.string.packet_get_wed_search_list), "P\u0018" + mCode);
    }

    /**
     * Every notice here reports back to onDialogClickListener with its noticeType.
     */
    private void showNoticeDialog(String notice, int noticeType, int buttonType) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, buttonType);
        dialog.setOnDialogClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * Redraws the whole screen from mWedding, so it can run again after a reload; the image is
     * reset to the default first and replaced only when a profile file name came back.
     */
    private void setLayout(String profileUrl) {
        Common.setProfileDefault(null, mProfileImage);
        if (!profileUrl.isEmpty()) {
            ImageLoader.getInstance().displayImage(StreamUtils.getContentUrl(mWedding.mRecommendCode, profileUrl, true), mProfileImage);
        }
        mTitleText.setText(mWedding.mRecommendName + WeddingRecyclerAdapter.APPEND_CONTENT + mWedding.mName);

        // Clearing the old rows keeps a reload from adding them twice.
        mInfoLayout.removeAllViews();
        addInfoRow(R.string.wedding_edit_relation, mWedding.mRelation);
        addInfoRow(R.string.wedding_edit_sex, Constants.SEX_MAN.equals(mWedding.mSex) ? getString(R.string.gender_male) : getString(R.string.gender_female));
        addInfoRow(R.string.wedding_edit_age, mWedding.mAge);
        addInfoRow(R.string.wedding_edit_blood, mWedding.mBlood);
        addInfoRow(R.string.wedding_edit_school, mWedding.mSchool);
        addInfoRow(R.string.wedding_edit_company, mWedding.mCompanyName);
        addInfoRow(R.string.mobile, mWedding.mMobile);
        addInfoRow(R.string.wedding_edit_region, mWedding.mSidoName + " " + mWedding.mGunGuName);
        addInfoRow(R.string.wedding_edit_wedding_type, mWedding.mWeddingType);
        addInfoRow(R.string.wedding_edit_idea_marriage, mWedding.mIdeaMarriage);
        addInfoRow(R.string.wedding_edit_ori, mWedding.mOri);
        addInfoRow(R.string.wedding_edit_faith, mWedding.mFaith);
        addInfoRow(R.string.wedding_edit_character, mWedding.mCharacter);
        addInfoRow(R.string.wedding_edit_hobby, mWedding.mHobby);
        addInfoRow(R.string.wedding_edit_family_reason, mWedding.mFamilyReason);
        addInfoRow(R.string.wedding_edit_boast, mWedding.mBoast);
        addInfoRow(R.string.wedding_edit_exp_date, mWedding.mExpData);
        // The open level appears only on the user's own records.
        if (mEntryType == Constants.WEDDING_MY) {
            addInfoRow(R.string.wedding_edit_open_level, getOpenLevelText(mWedding.mOpenLevel));
        }
        addInfoRow(R.string.wedding_view_ins_date, mWedding.mInsDate);
    }

    /**
     * Maps the stored index text to its label, e.g. "1" to the second entry; any other value, null
     * included, is returned unchanged.
     */
    private String getOpenLevelText(String openLevel) {
        String[] levels = getResources().getStringArray(R.array.open_level_array);
        for (int i = 0; i < levels.length; i++) {
            if (String.valueOf(i).equals(openLevel)) {
                return levels[i];
            }
        }
        return openLevel;
    }

    private void addInfoRow(int titleId, String content) {
        // Null or blank values add no row, so empty fields drop out of the list.
        if (content == null || content.trim().isEmpty()) {
            return;
        }

        DetailInfoItem item = new DetailInfoItem();
        item.mTitle = getString(titleId);
        item.mContent = content;

        // Inflated against mInfoLayout for its layout params but not attached, then added
        // explicitly below.
        DetailInfoView view = (DetailInfoView) getLayoutInflater().inflate(R.layout.item_detail_info, mInfoLayout, false);
        view.initLayout(item);
        mInfoLayout.addView(view);
    }

    /**
     * 결혼정보 목록(W20)과 같은 20항목 뒤에 [20] 시군구 ~ [28] 자랑, [29] 등록한 회원의 프로필 파일이 온다.
     */
    private void parseWeddingData(String responseData) {
        String[] data = responseData.split("\u0019")[0].split("\u0018", -1);
        // An empty reply leaves mWedding and the screen as they were.
        if (data.length == 0 || data[0].isEmpty())
            return;

        Wedding wedding = new Wedding();
        wedding.mRecommendCode = data[1];
        wedding.mRecommendName = data[2];
        wedding.mCode = data[3];
        wedding.mRelation = data[4];
        // Fields 0, 5 and 15 are not read.
        wedding.mName = data[6];
        wedding.mMobile = data[7];
        wedding.mSidoName = data[8];
        wedding.mSex = data[9];
        wedding.mBlood = data[10];
        wedding.mAge = data[11];
        wedding.mSchool = data[12];
        wedding.mCompanyName = data[13];
        // Turns the YES or NO flag into the same label WeddingEditActivity compares against; any
        // other value leaves mWeddingType unset.
        if (data[14].equals(Constants.NO)) {
            wedding.mWeddingType = getString(R.string.wedding_type_n);
        } else if (data[14].equals(Constants.YES)) {
            wedding.mWeddingType = getString(R.string.wedding_type_y);
        }
        wedding.mExpData = data[16];
        wedding.mUseYn = data[17];
        wedding.mRetireDate = data[18];
        wedding.mInsDate = data[19];
        wedding.mGunGuName = data[20];
        wedding.mOpenLevel = data[21];
        wedding.mIdeaMarriage = data[22];
        wedding.mOri = data[23];
        wedding.mFaith = data[24];
        wedding.mCharacter = data[25];
        wedding.mHobby = data[26];
        wedding.mFamilyReason = data[27];
        wedding.mBoast = data[28];
        // Assigned only after every field is parsed, just before setLayout reads it.
        mWedding = wedding;

        setLayout(data[29]);
    }

    /**
     * Serves both the load and the delete, told apart by packetType.
     */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());
                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response data =
                        gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);

                if (data.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                    // Marked REQUEST_ERROR so that closing it can also close the screen when no
                    // record has loaded.
                    showNoticeDialog(data.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                } else if (data.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                    if (data.packetType.equals(getString(R.string.packet_get_wed_search_list))) {
                        parseWeddingData(data.Data);
                    } else if (data.packetType.equals(getString(R.string.packet_set_wed_info))) {
                        // In this activity the save packet is only used for deletes, so its
                        // success sets the result and closes the screen.
                        mResultCode = Constants.RESULT_CODE_EDIT_WEDDING;
                        finish();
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
            // These notice types match no case in onDialogClickListener, so closing them leaves
            // the screen as it is.
            if (!isFinishing() && NetworkUtils.getConnectivityStatus(WeddingViewActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK);
            } else if (!isFinishing()) {
                showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
            }
        }
    };

    /**
     * Wraps packetType, the device line number as UID, and the data in {"request": {...}} and
     * queues it on the app's Volley queue; replies reach the two listeners above. A JSONException
     * is only printed, so nothing is sent.
     */
    private void requestToBackEnd(String packetType, String requestData) {
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + requestData);

        try {
            JSONObject request = new JSONObject();
            request.put("packetType", packetType);
            request.put("UID", Common.getLine1Number(this));
            request.put("Data", requestData);

            JSONObject fullRequest = new JSONObject();
            fullRequest.put("request", request);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    StreamUtils.getRequestUrl(), fullRequest, mJSONObjectListener, mErrorListener);
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
