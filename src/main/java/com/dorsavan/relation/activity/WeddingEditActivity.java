/*
 * Form for creating or editing one Wedding record and sending it to the back end. initData either
 * starts a blank Wedding or fills the fields from the "wedding" extra. Picker fields (region, sex,
 * wedding type, open level, expected date) open dialogs whose callbacks write straight into
 * mWedding; free-text fields are read from their EditTexts only when the save packet is built. The
 * region code list and the save both go through requestToBackEnd, and the one response listener
 * tells them apart by packetType. A successful save returns RESULT_OK and finishes.
 */
package com.dorsavan.relation.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.dorsavan.relation.model.SystemCode;
import com.dorsavan.relation.model.Wedding;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.DateUtils;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 함수명     : WeddingEditActivity
 * 개요       : 결혼정보를 등록(mode 0)하거나 수정(mode 1, "wedding")한다. 저장하면 RESULT_OK.
 */
public class WeddingEditActivity extends AppCompatActivity implements View.OnClickListener,
        CommonDialogFragment.OnDialogItemClickListener,
        DatePickerDialogFragment.OnDialogDateSet {
    private static final String TAG = "WeddingEditActivity";

    /**
     * Application-level object, so its mRegionCodeList outlives this activity and codes loaded
     * here are reused on later visits.
     */
    private GlobalState mGlobalState;

    private EditText mRelationEdit;
    private EditText mNameEdit;
    private EditText mMobileEdit;
    private TextView mRegionText;
    private EditText mGunguEdit;
    private TextView mSexText;
    private EditText mBloodEdit;
    private EditText mAgeEdit;
    private EditText mSchoolEdit;
    private EditText mCompanyEdit;
    private TextView mWeddingTypeText;
    private TextView mExpDateText;
    private CheckBox mUseCheck;
    private TextView mOpenLevelText;
    private EditText mIdeaMarriageEdit;
    private EditText mOriEdit;
    private EditText mFaithEdit;
    private EditText mCharacterEdit;
    private EditText mHobbyEdit;
    private EditText mFamilyReasonEdit;
    private EditText mBoastEdit;

    private int mMode;
    /**
     * Holds the values set by the pickers and the record's code; the text fields are copied into
     * the packet directly and not into this object.
     */
    private Wedding mWedding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wedding_edit);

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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.region_text:
                performRegionClick();
                break;
            case R.id.sex_text:
                // No items are passed for these select types; only the region dialog gets an
                // explicit list, from performRegionClick.
                showSelectListDialog(Constants.DIALOG_SELECT_TYPE_SEX, null);
                break;
            case R.id.wedding_type_text:
                showSelectListDialog(Constants.DIALOG_SELECT_TYPE_WEDDING, null);
                break;
            case R.id.open_level_text:
                showSelectListDialog(Constants.DIALOG_SELECT_TYPE_OPEN_LEVEL, null);
                break;
            case R.id.exp_date_text:
                performExpDateClick();
                break;
        }
    }

    @Override
    public void onDialogItemClickListener(String tag, int selectType, int position) {
        switch (selectType) {
            case Constants.DIALOG_SELECT_TYPE_REGION:
                mWedding.mSidoName = mGlobalState.mRegionCodeList.get(position).mSCodeName;
                mRegionText.setText(mWedding.mSidoName);
                break;
            case Constants.DIALOG_SELECT_TYPE_SEX:
                String sex = getResources().getStringArray(R.array.sex_array)[position];
                // The stored code comes from the label, not from position: the female label gives
                // SEX_WOMAN and any other label gives SEX_MAN.
                mWedding.mSex = sex.equals(getString(R.string.gender_female)) ? Constants.SEX_WOMAN : Constants.SEX_MAN;
                mSexText.setText(sex);
                break;
            case Constants.DIALOG_SELECT_TYPE_WEDDING:
                // Stores the display label itself; makeSetWedInfoData turns it into YES or NO by
                // comparing it with wedding_type_y.
                mWedding.mWeddingType = getResources().getStringArray(R.array.wedding_type_array)[position];
                mWeddingTypeText.setText(mWedding.mWeddingType);
                break;
            case Constants.DIALOG_SELECT_TYPE_OPEN_LEVEL:
                // Open level is kept as the index in text form, e.g. the third entry becomes "2".
                // initData matches it back to a label in the same way.
                mWedding.mOpenLevel = String.valueOf(position);
                mOpenLevelText.setText(getResources().getStringArray(R.array.open_level_array)[position]);
                break;
        }
    }

    @Override
    public void onDialogDateSet(String tag, int dateType, int year, int month, int day) {
        // Zero-pads to four, two and two digits, so the stored value is eight characters, the
        // length performExpDateClick checks before cutting it apart.
        mWedding.mExpData = String.format("%04d%02d%02d", year, month, day);
        mExpDateText.setText(mWedding.mExpData);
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

    /**
     * Binds every form view; only the five picker TextViews get this activity as click listener,
     * and their values live in mWedding.
     */
    private void initLayout() {
        mRelationEdit = (EditText) findViewById(R.id.relation_edit);
        mNameEdit = (EditText) findViewById(R.id.name_edit);
        mMobileEdit = (EditText) findViewById(R.id.mobile_edit);
        mRegionText = (TextView) findViewById(R.id.region_text);
        mRegionText.setOnClickListener(this);
        mGunguEdit = (EditText) findViewById(R.id.gungu_edit);
        mSexText = (TextView) findViewById(R.id.sex_text);
        mSexText.setOnClickListener(this);
        mBloodEdit = (EditText) findViewById(R.id.blood_edit);
        mAgeEdit = (EditText) findViewById(R.id.age_edit);
        mSchoolEdit = (EditText) findViewById(R.id.school_edit);
        mCompanyEdit = (EditText) findViewById(R.id.company_edit);
        mWeddingTypeText = (TextView) findViewById(R.id.wedding_type_text);
        mWeddingTypeText.setOnClickListener(this);
        mExpDateText = (TextView) findViewById(R.id.exp_date_text);
        mExpDateText.setOnClickListener(this);
        mUseCheck = (CheckBox) findViewById(R.id.use_check);
        mOpenLevelText = (TextView) findViewById(R.id.open_level_text);
        mOpenLevelText.setOnClickListener(this);
        mIdeaMarriageEdit = (EditText) findViewById(R.id.idea_marriage_edit);
        mOriEdit = (EditText) findViewById(R.id.ori_edit);
        mFaithEdit = (EditText) findViewById(R.id.faith_edit);
        mCharacterEdit = (EditText) findViewById(R.id.character_edit);
        mHobbyEdit = (EditText) findViewById(R.id.hobby_edit);
        mFamilyReasonEdit = (EditText) findViewById(R.id.family_reason_edit);
        mBoastEdit = (EditText) findViewById(R.id.boast_edit);
    }

    private void initData() {
        // A missing extra counts as create.
        mMode = getIntent().getIntExtra("mode", Constants.MODE_CREATE);

        if (mMode == Constants.MODE_CREATE) {
            setTitle(R.string.wedding_edit_title_create);
            mWedding = new Wedding();
            // Empty code, so the create packet carries an empty second field.
            mWedding.mCode = "";
            mWedding.mOpenLevel = "0";
            mWedding.mWeddingType = getString(R.string.wedding_type_n);
            // Today in the format_date_dialog_date pattern; performExpDateClick resets it the same
            // way whenever the stored value is not eight characters long.
            mWedding.mExpData = DateUtils.getCurrentDateFormat(getString(R.string.format_date_dialog_date));
        } else {
            setTitle(R.string.wedding_edit_title_edit);
            // Edit mode requires the "wedding" extra; its code, sex, region, type, date and open
            // level stay in mWedding and are sent back unless a picker changes them.
            mWedding = (Wedding) getIntent().getSerializableExtra("wedding");
            mRelationEdit.setText(mWedding.mRelation);
            mNameEdit.setText(mWedding.mName);
            mMobileEdit.setText(mWedding.mMobile);
            mRegionText.setText(mWedding.mSidoName);
            mGunguEdit.setText(mWedding.mGunGuName);
            // Any sex value other than SEX_MAN is shown as female.
            mSexText.setText(Constants.SEX_MAN.equals(mWedding.mSex) ? R.string.gender_male : R.string.gender_female);
            mBloodEdit.setText(mWedding.mBlood);
            mAgeEdit.setText(mWedding.mAge);
            mSchoolEdit.setText(mWedding.mSchool);
            mCompanyEdit.setText(mWedding.mCompanyName);
            // Checked unless mUseYn is exactly NO, so a null value also shows as checked.
            mUseCheck.setChecked(!Constants.NO.equals(mWedding.mUseYn));
            mIdeaMarriageEdit.setText(mWedding.mIdeaMarriage);
            mOriEdit.setText(mWedding.mOri);
            mFaithEdit.setText(mWedding.mFaith);
            mCharacterEdit.setText(mWedding.mCharacter);
            mHobbyEdit.setText(mWedding.mHobby);
            mFamilyReasonEdit.setText(mWedding.mFamilyReason);
            mBoastEdit.setText(mWedding.mBoast);
        }

        // These three fields are filled the same way for both modes, from mWedding.
        mWeddingTypeText.setText(mWedding.mWeddingType);
        mExpDateText.setText(mWedding.mExpData);
        String[] levels = getResources().getStringArray(R.array.open_level_array);
        // Shows the label whose index, as text, equals mOpenLevel; if none matches, the view keeps
        // its layout text.
        for (int i = 0; i < levels.length; i++) {
            if (String.valueOf(i).equals(mWedding.mOpenLevel)) {
                mOpenLevelText.setText(levels[i]);
            }
        }
    }

    /**
     * One OK button and no click listener, so closing the notice triggers nothing.
     */
    private void showNoticeDialog(String notice) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(0, Constants.DIALOG_NOTICE_BUTTON_OK);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * Every list dialog reports the tapped position back through onDialogItemClickListener,
     * together with its select type.
     */
    private void showSelectListDialog(int type, String[] items) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setSelectType(type);
        dialog.setSelectItems(items);
        dialog.setOnDialogItemClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_SELECT_LIST);
    }

    private void performRegionClick() {
        // Uses the cached codes when there are any; otherwise it fetches them, and
        // parseSysCodeData calls this method again once they arrive.
        if (mGlobalState.mRegionCodeList != null && mGlobalState.mRegionCodeList.size() > 0) {
            String[] selectItems = new String[mGlobalState.mRegionCodeList.size()];
            for (int i = 0; i < mGlobalState.mRegionCodeList.size(); i++) {
                selectItems[i] = mGlobalState.mRegionCodeList.get(i).mSCodeName;
            }
            showSelectListDialog(Constants.DIALOG_SELECT_TYPE_REGION, selectItems);
        } else {
            // A null cache becomes an empty list that parseSysCodeData can fill; a tap before the
            // reply finds it still empty and sends the request again.
            mGlobalState.mRegionCodeList = new ArrayList<>();
            requestToBackEnd(getString(R.string.packet_get_sys_code_type_list), "2\u0018300\u0018%");
        }
    }

    private void performExpDateClick() {
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        // The substrings below need exactly eight characters (year 0–3, month 4–5, day 6–7), so
        // any other stored value is replaced with today first.
        if (mWedding.mExpData == null || mWedding.mExpData.length() != 8) {
            mWedding.mExpData = DateUtils.getCurrentDateFormat(getString(R.string.format_date_dialog_date));
        }
        dialog.setDate(Integer.parseInt(mWedding.mExpData.substring(0, 4)),
                Integer.parseInt(mWedding.mExpData.substring(4, 6)), Integer.parseInt(mWedding.mExpData.substring(6, 8)));
        dialog.setOnDialogDateSet(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_DATE);
    }

    /**
     * The name must be non-blank and a sex must have been chosen; the first check that fails shows
     * its notice and nothing is sent.
     */
    private void performSave() {
        if (mNameEdit.getText().toString().trim().isEmpty()) {
            showNoticeDialog(getString(R.string.my_profile_edit_empty_name));
        } else if (mWedding.mSex == null) {
            showNoticeDialog(getString(R.string.my_profile_edit_empty_sex));
        } else {
            Common.hideKeyboard(this, mNameEdit);
            requestToBackEnd(getString(R.string.packet_set_wed_info), makeSetWedInfoData());
        }
    }

    private void parseSysCodeData(String responseData) {
        // The reply to a second tap finds the codes already added and the dialog already shown.
        if (!mGlobalState.mRegionCodeList.isEmpty()) return;
        String[] responseArray = responseData.split("\u0019");
        for (int i = 0; i < responseArray.length; i++) {
            String[] data = responseArray[i].split("\u0018", -1);
            // Skips blank records, such as an empty one after a trailing separator; each record
            // that is kept is read for four fields.
            if (data.length == 0 || data[0].isEmpty())
                continue;

            SystemCode systemCode = new SystemCode();
            systemCode.mCodeType = data[0];
            systemCode.mCodeTypeName = data[1];
            systemCode.mSCode = data[2];
            systemCode.mSCodeName = data[3];
            mGlobalState.mRegionCodeList.add(systemCode);
        }

        // Reopens the region picker with the new codes; an empty reply leaves the list empty, so
        // the next tap asks again.
        if (!mGlobalState.mRegionCodeList.isEmpty()) performRegionClick();
    }

    private String makeSetWedInfoData() {
        String splitter = "\u0018";
        StringBuilder buffer = new StringBuilder();
        buffer.append(mMode == Constants.MODE_CREATE ? "I" : "U").append(splitter).
                append(mWedding.mCode).append(splitter).
                append(mRelationEdit.getText()).append(splitter).
                append(mNameEdit.getText().toString().trim()).append(splitter).
                append(mMobileEdit.getText().toString().replace("-", "")).append(splitter).
                append(mWedding.mSidoName == null ? "" : mWedding.mSidoName).append(splitter).
                append(mGunguEdit.getText()).append(splitter).
                append(mWedding.mSex).append(splitter).
                append(mBloodEdit.getText()).append(splitter).
                append(mAgeEdit.getText()).append(splitter).
                append(mSchoolEdit.getText()).append(splitter).
                append(mCompanyEdit.getText()).append(splitter).
                append(getString(R.string.wedding_type_y).equals(mWedding.mWeddingType) ? Constants.YES : Constants.NO).append(splitter).
                append(mWedding.mExpData).append(splitter).
                append(mUseCheck.isChecked() ? Constants.YES : Constants.NO).append(splitter).
                append(mWedding.mOpenLevel).append(splitter).
                append(mIdeaMarriageEdit.getText()).append(splitter).
                append(mOriEdit.getText()).append(splitter).
                append(mFaithEdit.getText()).append(splitter).
                append(mCharacterEdit.getText()).append(splitter).
                append(mHobbyEdit.getText()).append(splitter).
                append(mFamilyReasonEdit.getText()).append(splitter).
                append(mBoastEdit.getText());

        return buffer.toString();
    }

    /**
     * Shared by both requests; the reply's packetType tells whether it answers the region list or
     * the save.
     */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());
                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response data =
                        gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);

                // A FAIL code shows the server's message; a code that is neither FAIL nor SUCCESS
                // is ignored.
                if (data.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                    showNoticeDialog(data.Result_Msg);
                } else if (data.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                    if (data.packetType.equals(getString(R.string.packet_get_sys_code_type_list))) {
                        parseSysCodeData(data.Data);
                    } else if (data.packetType.equals(getString(R.string.packet_set_wed_info))) {
                        // Only a successful save closes the screen; the caller gets RESULT_OK with
                        // no data.
                        setResult(RESULT_OK);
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
            // No notice is shown once the activity is finishing; with no connection the offline
            // message is used, and any other error gets the generic one.
            if (!isFinishing() && NetworkUtils.getConnectivityStatus(WeddingEditActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect));
            } else if (!isFinishing()) {
                showNoticeDialog(getString(R.string.dialog_network_error_response));
            }
        }
    };

    /**
     * Wraps packetType, the device line number as UID, and the data string in a {"request": {...}}
     * object and queues it on the app's Volley queue. Volley delivers replies to the two listeners
     * above on the main thread. A JSONException is only printed, so nothing is sent.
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
