/*
 * Creates or edits the user's own profile. In create mode the form starts from a Relation passed
 * in the intent; in edit mode it starts blank and fills when the server returns the profile.
 * Choosing a sex, birth date, address or photo writes straight into mRelation, while text fields
 * are copied into it only in performSave. A save sends one field string. When the server replies
 * with the member code, a chosen photo is uploaded through PostContentTask, and
 * performSaveComplete then stores the profile in GlobalState and preferences before it navigates
 * on or returns RESULT_OK.
 */
package com.dorsavan.relation.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.fragment.DatePickerDialogFragment;
import com.dorsavan.relation.model.Address;
import com.dorsavan.relation.model.Relation;
import com.dorsavan.relation.util.BitmapUtils;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.PostContentTask;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 함수명     : MyProfileEditActivity
 * 개요       : 내 프로필을 등록(mode 0)하거나 수정(mode 1)한다.
 */
public class MyProfileEditActivity extends AppCompatActivity implements View.OnClickListener,
        CommonDialogFragment.OnDialogItemClickListener,
        DatePickerDialogFragment.OnDialogDateSet,
        PostContentTask.AsyncResponse {
    private static final String TAG = "MyProfileEditActivity";

    /**
     * Holds the camera and crop file paths across the external-app round trips, and receives the
     * saved profile.
     */
    private GlobalState mGlobalState;
    private ProgressBar mProgressBar;

    private ImageView mProfileImage;
    private EditText mNameEdit;
    private TextView mSexText;
    private TextView mBirthText;
    private CheckBox mBirthOpenCheck;
    private EditText mEmailEdit;
    private EditText mCompanyNameEdit;
    private EditText mCompanyNumberEdit;
    private EditText mPositionEdit;
    private EditText mRoleEdit;
    private EditText mJobEdit;
    private TextView mAddressText;
    private EditText mDetailAddressEdit;
    private EditText mHistoryEdit;
    private EditText mIntroduceEdit;
    private EditText mKeyWordEdit;
    private TextView mRecommendText;

    /**
     * MODE_CREATE or MODE_EDIT. It defaults to edit when the extra is missing.
     */
    private int mMode;
    /**
     * Never null after initData. Pickers write into it directly, and performSave copies the text
     * fields into it.
     */
    private Relation mRelation;
    /**
     * Local path of a chosen photo that has not been uploaded yet; null means none is pending. It
     * is cleared only after a successful upload.
     */
    private String mPhotoFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_edit);

        mGlobalState = (GlobalState) getApplicationContext();

        setupToolbar();
        initLayout();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_profile_edit, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Common.hideKeyboard(this, mNameEdit);
                finish();
                break;
            case R.id.action_save:
                performSave();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

        // A cancelled pick or search leaves the form and mRelation unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case Constants.REQUEST_CODE_SEARCH_ADDRESS:
                Address address = (Address) data.getSerializableExtra("address");
                // The address parts are kept separately because makeSetManInfoData sends sido,
                // gungu and dong rather than mAddress.
                mRelation.mSidoName = address.mSidoName;
                mRelation.mGunguName = address.mGunguName;
                mRelation.mDongName = address.mDongName;
                mRelation.mAddress = address.mAddress;
                mAddressText.setText(address.mAddress);
                break;
            case Constants.REQUEST_CODE_IMAGE_FROM_GALLERY:
                // The gallery returns a content Uri, which is turned into a file path for preview
                // and upload.
                if (data.getData() != null) {
                    setPhoto(StreamUtils.uriToFileDataStream(this, data.getData()));
                }
                break;
            case Constants.REQUEST_CODE_TAKE_PHOTO:
                // The camera result carries no usable data. The photo sits at mTakePhotoFilePath,
                // so a crop step is started instead.
                performCrop();
                break;
            case Constants.REQUEST_CODE_IMAGE_CROP:
                // The crop writes to the path that performCrop stored in GlobalState.
                if (mGlobalState.mCropFilePath != null) {
                    setPhoto(StreamUtils.uriToFileDataStream(this, Uri.fromFile(new File(mGlobalState.mCropFilePath))));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_image:
                // 사진이 없으면 선택(3007), 있으면 보기도 포함(3008)
                if ((mRelation.mProfileUrl == null || mRelation.mProfileUrl.isEmpty()) && mPhotoFilePath == null) {
                    showSelectListDialog(Constants.DIALOG_SELECT_TYPE_DEFAULT_PROFILE);
                } else {
                    showSelectListDialog(Constants.DIALOG_SELECT_TYPE_USER_PROFILE);
                }
                break;
            case R.id.sex_text:
                showSelectListDialog(Constants.DIALOG_SELECT_TYPE_SEX);
                break;
            case R.id.birth_text:
                performBirthClick();
                break;
            case R.id.address_text:
                startActivityForResult(new Intent(this, SearchAddressActivity.class), Constants.REQUEST_CODE_SEARCH_ADDRESS);
                break;
        }
    }

    @Override
    public void onDialogItemClickListener(String tag, int selectType, int position) {
        switch (selectType) {
            case Constants.DIALOG_SELECT_TYPE_SEX:
                String sex = getResources().getStringArray(R.array.sex_array)[position];
                // Any label other than the female string maps to SEX_MAN.
                mRelation.mSex = sex.equals(getString(R.string.gender_female)) ? Constants.SEX_WOMAN : Constants.SEX_MAN;
                mSexText.setText(sex);
                break;
            case Constants.DIALOG_SELECT_TYPE_DEFAULT_PROFILE:
            case Constants.DIALOG_SELECT_TYPE_USER_PROFILE:
                // The chosen label is read from the same array the dialog shows, and
                // performSelectProfileImage matches it by text.
                performSelectProfileImage(getResources().getStringArray(selectType == Constants.DIALOG_SELECT_TYPE_DEFAULT_PROFILE
                        ? R.array.my_profile_edit_select_default_profile
                        : R.array.my_profile_edit_select_user_profile)[position]);
                break;
        }
    }

    @Override
    public void onDialogDateSet(String tag, int dateType, int year, int month, int day) {
        // For example, 1985, 3, 7 becomes "19850307", the 8-character form that getDisplayDate and
        // performBirthClick parse.
        mRelation.mBirth = String.format("%04d%02d%02d", year, month, day);
        mBirthText.setText(getDisplayDate(mRelation.mBirth));
    }

    @Override
    public void processFinish(com.dorsavan.relation.deserialization.Response response) {
        setProgressBar(false);

        // A successful upload returns the new profile URL in Data. The local pictures directory is
        // removed because the file is no longer needed.
        if (response.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
            Common.removeAppDirectory(Constants.DIRECTORY_PICTURES);
            mPhotoFilePath = null;
            mRelation.mProfileUrl = response.Data;
            performSaveComplete();
        } else if (!isFinishing()) {
            showNoticeDialog(getString(R.string.dialog_network_error_response));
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

    private void initLayout() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        mProfileImage = (ImageView) findViewById(R.id.profile_image);
        mProfileImage.setOnClickListener(this);
        mNameEdit = (EditText) findViewById(R.id.name_edit);
        mSexText = (TextView) findViewById(R.id.sex_text);
        mSexText.setOnClickListener(this);
        mBirthText = (TextView) findViewById(R.id.birth_text);
        mBirthText.setOnClickListener(this);
        mBirthOpenCheck = (CheckBox) findViewById(R.id.birth_open_check);
        mEmailEdit = (EditText) findViewById(R.id.email_edit);
        mCompanyNameEdit = (EditText) findViewById(R.id.company_name_edit);
        mCompanyNumberEdit = (EditText) findViewById(R.id.company_number_edit);
        mPositionEdit = (EditText) findViewById(R.id.position_edit);
        mRoleEdit = (EditText) findViewById(R.id.role_edit);
        mJobEdit = (EditText) findViewById(R.id.job_edit);
        mAddressText = (TextView) findViewById(R.id.address_text);
        mAddressText.setOnClickListener(this);
        mDetailAddressEdit = (EditText) findViewById(R.id.detail_address_edit);
        mHistoryEdit = (EditText) findViewById(R.id.history_edit);
        mIntroduceEdit = (EditText) findViewById(R.id.introduce_edit);
        mKeyWordEdit = (EditText) findViewById(R.id.keyword_edit);
        mRecommendText = (TextView) findViewById(R.id.recommend_text);
    }

    private void initData() {
        Intent intent = getIntent();
        mMode = intent.getIntExtra("mode", Constants.MODE_EDIT);

        // 등록: 로그인에서 받은 추천인 정보로 시작, 수정: 서버에서 내 프로필을 받음
        setTitle(mMode == Constants.MODE_CREATE ? R.string.my_profile_edit_title_create : R.string.my_profile_edit_title);
        if (mMode == Constants.MODE_CREATE) {
            // The relation extra may be absent, in which case the form starts from an empty
            // Relation.
            mRelation = (Relation) intent.getSerializableExtra("relation");
            if (mRelation == null) {
                mRelation = new Relation();
            }
            setLayout();
        } else {
            mRelation = new Relation();
            // The form stays blank until the reply reaches parseMyProfile.
            requestToBackEnd(getString(R.string.packet_get_man_info), "1");
        }
    }

    private void setLayout() {
        // Shows the default picture for the current sex first, then the remote image if there is a
        // URL.
        Common.setProfileDefault(mRelation.mSex, mProfileImage);
        if (mRelation.mProfileUrl != null && !mRelation.mProfileUrl.isEmpty()) {
            ImageLoader.getInstance().displayImage(StreamUtils.getContentUrl(mRelation.mCode, mRelation.mProfileUrl, true), mProfileImage);
        }

        mNameEdit.setText(mRelation.mName);
        // An unset sex leaves the label as the layout defines it.
        if (Constants.SEX_MAN.equals(mRelation.mSex)) {
            mSexText.setText(R.string.gender_male);
        } else if (Constants.SEX_WOMAN.equals(mRelation.mSex)) {
            mSexText.setText(R.string.gender_female);
        }
        mBirthText.setText(getDisplayDate(mRelation.mBirth));
        mBirthOpenCheck.setChecked(mRelation.mBirthOpen);
        mEmailEdit.setText(mRelation.mEmail);
        mCompanyNameEdit.setText(mRelation.mCompanyName);
        mCompanyNumberEdit.setText(mRelation.mCompanyNumber);
        mPositionEdit.setText(mRelation.mPosition);
        mRoleEdit.setText(mRelation.mRole);
        mJobEdit.setText(mRelation.mJob);
        mAddressText.setText(mRelation.mAddress);
        mDetailAddressEdit.setText(mRelation.mDetailAddress);
        mHistoryEdit.setText(mRelation.mHistory);
        mIntroduceEdit.setText(mRelation.mIntroduce);
        mKeyWordEdit.setText(mRelation.mKeyWord);

        // The recommender line is only made visible here and never hidden again in this class.
        if (mRelation.mRecommendName != null && !mRelation.mRecommendName.isEmpty()) {
            mRecommendText.setVisibility(View.VISIBLE);
            mRecommendText.setText(getString(R.string.recommend) + " - " + mRelation.mRecommendName + " "
                    + Common.makeRecommendDescription(mRelation.mRecommendCompany, mRelation.mRecommendPosition, mRelation.mRecommendRole));
        }
    }

    /**
     * "19800101" 형식을 "1980.01.01"로 보여준다. 형식이 다르면 그대로 보여준다.
     */
    private String getDisplayDate(String date) {
        // Null or any other length is returned unchanged, so a partial value such as "1980" shows
        // as is.
        if (date == null || date.length() != 8) {
            return date;
        }
        return date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6);
    }

    private void showNoticeDialog(String notice) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        // Type 0 with no listener, so OK only dismisses.
        dialog.setNoticeType(0, Constants.DIALOG_NOTICE_BUTTON_OK);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    private void showSelectListDialog(int type) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setSelectType(type);
        dialog.setOnDialogItemClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_SELECT_LIST);
    }

    private void setProgressBar(boolean isVisible) {
        mProgressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setPhoto(String photoFilePath) {
        // 사진은 프로필 저장 후 회원 코드로 업로드한다(등록 시에는 코드가 아직 없음).
        mPhotoFilePath = photoFilePath;
        // The preview is decoded to fit the image view. The file itself is only uploaded after a
        // save.
        mProfileImage.setImageBitmap(BitmapUtils.bitmapFromFile(mPhotoFilePath, mProfileImage));
    }

    private void performSelectProfileImage(String item) {
        if (item.equals(getString(R.string.select_from_gallery))) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // The crop extra and output file are requests to the gallery app. The result is still
            // read from the returned Uri.
            intent.putExtra("crop", "true");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Common.createImageFile(this)));
            startActivityForResult(intent, Constants.REQUEST_CODE_IMAGE_FROM_GALLERY);
        } else if (item.equals(getString(R.string.take_picture))) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no camera app installed, nothing happens.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = Common.createImageFile(this);
                // Kept in the application object so performCrop can find it after the camera
                // returns.
                mGlobalState.mTakePhotoFilePath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, Constants.REQUEST_CODE_TAKE_PHOTO);
            }
        } else if (item.equals(getString(R.string.my_profile_edit_view_profile_image)) && mPhotoFilePath == null) {
            Common.performViewImage(this, mRelation.mCode, mRelation.mProfileUrl);
        }
    }

    private void performCrop() {
        File cropFile = Common.createImageFile(this);
        mGlobalState.mCropFilePath = cropFile.getAbsolutePath();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(mGlobalState.mTakePhotoFilePath)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
        startActivityForResult(intent, Constants.REQUEST_CODE_IMAGE_CROP);
    }

    private void performBirthClick() {
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        // A stored "19800101" presets 1980, 1, 1. An unset or malformed value falls back to the
        // same date.
        if (mRelation.mBirth != null && mRelation.mBirth.length() == 8) {
            dialog.setDate(Integer.parseInt(mRelation.mBirth.substring(0, 4)),
                    Integer.parseInt(mRelation.mBirth.substring(4, 6)), Integer.parseInt(mRelation.mBirth.substring(6)));
        } else {
            dialog.setDate(1980, 1, 1);
        }
        dialog.setOnDialogDateSet(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_DATE);
    }

    private void performSave() {
        // Checks run in order and the first failure shows its notice: empty name, then unset sex,
        // then an invalid email. An empty email passes.
        if (mNameEdit.getText().toString().trim().isEmpty()) {
            showNoticeDialog(getString(R.string.my_profile_edit_empty_name));
        } else if (mRelation.mSex == null) {
            showNoticeDialog(getString(R.string.my_profile_edit_empty_sex));
        } else if (mEmailEdit.length() > 0 && !Common.isValidEmail(mEmailEdit.getText())) {
            showNoticeDialog(getString(R.string.my_profile_edit_invalid_email));
        } else {
            // The name is trimmed and the other fields are kept as typed, so none of them are null
            // when makeSetManInfoData runs.
            mRelation.mName = mNameEdit.getText().toString().trim();
            mRelation.mBirthOpen = mBirthOpenCheck.isChecked();
            mRelation.mEmail = mEmailEdit.getText().toString();
            mRelation.mCompanyName = mCompanyNameEdit.getText().toString();
            mRelation.mCompanyNumber = mCompanyNumberEdit.getText().toString();
            mRelation.mPosition = mPositionEdit.getText().toString();
            mRelation.mRole = mRoleEdit.getText().toString();
            mRelation.mJob = mJobEdit.getText().toString();
            mRelation.mDetailAddress = mDetailAddressEdit.getText().toString();
            mRelation.mHistory = mHistoryEdit.getText().toString();
            mRelation.mIntroduce = mIntroduceEdit.getText().toString();
            mRelation.mKeyWord = mKeyWordEdit.getText().toString();

            Common.hideKeyboard(this, mNameEdit);
            setProgressBar(true);
            // The progress bar stays visible until the save, the upload, or an error finishes.
            requestToBackEnd(getString(R.string.packet_set_man_info), makeSetManInfoData());
        }
    }

    private void performSetManInfoComplete(String code) {
        // The reply's Data is the member code, needed for the upload URL and for later content
        // URLs.
        mRelation.mCode = code;
        if (mRelation.mMobile == null) {
            // Falls back to the device's line-1 number when no mobile was given, as in create
            // mode.
            mRelation.mMobile = Common.getLine1Number(this);
        }

        // The photo can only be uploaded once the code is known. Completion then arrives in
        // processFinish.
        if (mPhotoFilePath != null) {
            PostContentTask postContentTask = new PostContentTask();
            postContentTask.mCallback = this;
            postContentTask.execute(StreamUtils.getProfileImageUploadUrl(code), mPhotoFilePath);
        } else {
            performSaveComplete();
        }
    }

    /**
     * 저장된 프로필을 GlobalState와 preference에 반영한다. 등록이면 로그인 다음 흐름처럼 가이드나 메인으로 간다.
     */
    private void performSaveComplete() {
        setProgressBar(false);
        // Replaces the shared profile with this form's object before saving it to preferences.
        mGlobalState.mMyProfile = mRelation;
        Common.setMyProfileToPreference(this, mRelation);

        // In create mode the guide flag chooses the next screen: RelationActivity if the guide was
        // already seen, GuideActivity otherwise. In edit mode the caller just gets RESULT_OK.
        if (mMode == Constants.MODE_CREATE) {
            SharedPreferences guidePrefs = getSharedPreferences(Constants.PREFS_GUIDE, MODE_PRIVATE);
            if (guidePrefs.getBoolean(Constants.KEY_GUIDE, false)) {
                startActivity(new Intent(this, RelationActivity.class));
            } else {
                startActivity(new Intent(this, GuideActivity.class));
            }
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void parseMyProfile(String responseData) {
        Relation relation = Common.parseProfile(responseData);
        if (relation == null)
            return;

        mRelation = relation;
        // No sex stored yet: the form asks for one before saving.
        if (mRelation.mSex.isEmpty())
            mRelation.mSex = null;

        setLayout();
    }

    private String makeSetManInfoData() {
        String splitter = "\u0018";
        StringBuilder buffer = new StringBuilder();
        buffer.append(mMode == Constants.MODE_CREATE ? Constants.JOB_GBN_INSERT : Constants.JOB_GBN_UPDATE).append(splitter).
                append(mRelation.mName).append(splitter).
                append(mRelation.mSex).append(splitter).
                append(mRelation.mBirth == null ? "" : mRelation.mBirth).append(splitter).
                append(mRelation.mBirthOpen ? Constants.YES : Constants.NO).append(splitter).
                append(mRelation.mEmail).append(splitter).
                append(mRelation.mCompanyName).append(splitter).
                append(mRelation.mCompanyNumber).append(splitter).
                append(mRelation.mPosition).append(splitter).
                append(mRelation.mRole).append(splitter).
                append(mRelation.mJob).append(splitter).
                append(mRelation.mSidoName == null ? "" : mRelation.mSidoName).append(splitter).
                append(mRelation.mGunguName == null ? "" : mRelation.mGunguName).append(splitter).
                append(mRelation.mDongName == null ? "" : mRelation.mDongName).append(splitter).
                append(mRelation.mDetailAddress).append(splitter).
                append(mRelation.mHistory).append(splitter).
                append(mRelation.mIntroduce).append(splitter).
                append(mRelation.mKeyWord).append(splitter).
                append(mRelation.mRecommendCode == null ? "" : mRelation.mRecommendCode);

        return buffer.toString();
    }

    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());
                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData =
                        gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);

                // On failure the progress bar is hidden here. On success the later steps hide it.
                if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                    setProgressBar(false);
                    showNoticeDialog(responseData.Result_Msg);
                } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                    if (responseData.packetType.equals(getString(R.string.packet_get_man_info))) {
                        parseMyProfile(responseData.Data);
                    } else if (responseData.packetType.equals(getString(R.string.packet_set_man_info))) {
                        performSetManInfoComplete(responseData.Data);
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
            setProgressBar(false);
            // isFinishing() stops a dialog being shown on a closing activity. The two notices
            // differ only in their text.
            if (!isFinishing() && NetworkUtils.getConnectivityStatus(MyProfileEditActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect));
            } else if (!isFinishing()) {
                showNoticeDialog(getString(R.string.dialog_network_error_response));
            }
        }
    };

    private void requestToBackEnd(String packetType, String requestData) {
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + requestData);

        try {
            JSONObject request = new JSONObject();
            request.put("packetType", packetType);
            // The device's line-1 number identifies the user in every request.
            request.put("UID", Common.getLine1Number(this));
            request.put("Data", requestData);

            JSONObject fullRequest = new JSONObject();
            fullRequest.put("request", request);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    StreamUtils.getRequestUrl(), fullRequest, mJSONObjectListener, mErrorListener);
            // Queued asynchronously. The reply comes back through mJSONObjectListener or
            // mErrorListener.
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
