/*
 * Lets the user pick members from the app-wide member list, narrow it with a search box, and then
 * either create a new group or add the picks to an existing group on the back end. Checks are kept
 * as flags on the shared FirstLevel objects in GlobalState and as a list of member codes. The
 * confirm action builds a separator-joined packet, sends it through Volley, and the JSON listener
 * either returns the result to the caller or shows a dialog. Every exit goes through finish(),
 * which first clears the checked and excluded flags on the shared list in the background and then
 * closes the screen.
 */
package com.dorsavan.relation.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.MemberChoiceRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.FirstLevel;
import com.dorsavan.relation.model.GroupItem;
import com.dorsavan.relation.model.GroupMember;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.SoundSearcher;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberChoiceActivity extends AppCompatActivity
        implements MemberChoiceRecyclerAdapter.OnRecyclerItemClickListener,
        MemberChoiceRecyclerAdapter.OnTextChangedListener, CommonDialogFragment.OnDialogClickListener {
    /**
     * Tag used for every log line this screen writes.
     */
    private static final String TAG = "MemberChoiceActivity";
    // ================= Globalstate =================
    private GlobalState mGlobalState;                   // Application class
    // ==============================================
    // ================= UI Objects =================
    private MemberChoiceRecyclerAdapter mRecyclerAdapter;
    private ProgressBar mProgressBar;
    /**
     * Kept from onCreateOptionsMenu so setCheckedItemList() can show or hide the confirm action;
     * it is null until the menu has been created.
     */
    private Menu mMenu;
    // ================= Request =================
    private boolean mIsInitializeComplete = false;
    /**
     * Either Constants.MODE_CREATE (the default when the extra is missing) or Constants.MODE_EDIT;
     * it picks the packet sent on confirm and whether existing members are marked as excluded.
     */
    private int mEntryMode;
    private String mGroupName;
    /**
     * MODE_SEARCH while the search box has text. Click positions then index mSearchItemList
     * instead of mItemList.
     */
    private int mListMode = MODE_NORMAL;
    /**
     * After initData() this is the same list object as GlobalState.mFirstLevelList, so flag
     * changes made here stay visible to the rest of the app until InitializeItemTask clears them.
     */
    private ArrayList<FirstLevel> mItemList;
    /**
     * Holds references to the same FirstLevel objects as mItemList, so a check toggled while
     * searching also shows in the full list.
     */
    private ArrayList<FirstLevel> mSearchItemList;
    private GroupItem mGroupItem;
    /**
     * Codes of the checked members in click order; getCheckedItems() joins them for the request,
     * and their count is returned as "addedCount".
     */
    private ArrayList<String> mCheckedItemList;
    // ===========================================

    private static final int MODE_NORMAL = 0;
    private static final int MODE_SEARCH = 1;

    /**
     * Passed as the dialog type when the server says the group already exists;
     * onDialogClickListener closes the screen for this type.
     */
    private static final int DIALOG_NOTICE_EXIST_GROUP = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initLayout() must run before initData(), because initData() hands the loaded list to the
        // adapter that initLayout() creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_choice);
        mItemList = new ArrayList<>();
        mSearchItemList = new ArrayList<>();
        mCheckedItemList = new ArrayList<>();
        mGlobalState = (GlobalState)getApplicationContext();
        setupToolbar();
        initLayout();
        initData();
    }

    @Override
    public void finish() {
        // The first call only starts InitializeItemTask; its onPostExecute sets
        // mIsInitializeComplete and calls finish() again, which then really closes the activity.
        // This is what resets the shared flags on back, on a result, or from a dialog.
        if (mIsInitializeComplete) {
            super.finish();
        } else {
            new InitializeItemTask().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_member_choice, menu);
        // Saved so the confirm item can be toggled later by item clicks.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (the back arrow) goes through the overridden finish(), so the shared flags are
        // reset before leaving.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_confirm:
                performConfirm();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTextChanged() {
        // Runs on each edit of the header's search box. Non-empty text switches to search mode and
        // rebuilds the filtered list, and empty text restores the full list.
        if (mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length() > 0) {
            // Search Mode
            mListMode = MODE_SEARCH;
            mSearchItemList.clear();
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.VISIBLE);
            for (int i = 0; i < mItemList.size(); i++) {
                FirstLevel item = mItemList.get(i);
                // Names shorter than the query are skipped before matching. For example, a
                // 3-character query never tests a 2-character name.
                if (item.mName.length() >= mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length()) {
                    if (SoundSearcher
                            .matchString(item.mName,
                                    mRecyclerAdapter.mViewHolderHeader.mSearchEdit.getText().toString())) {
                        mSearchItemList.add(item);
                    }
                }
            }
            // The adapter now shows the filtered list, so click positions must be read against
            // mSearchItemList, which is why mListMode is set.
            mRecyclerAdapter.setItem(mSearchItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        } else {
            // Normal Mode
            mListMode = MODE_NORMAL;
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.GONE);
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    // ==========================================================================================
    // Name: onRecyclerItemClick()
    // Desc: When selecting recycler item, this method calls performItemClick() method
    // ==========================================================================================
    @Override
    public void onRecyclerItemClick(View view, int position) {
        // Adapter positions are one ahead of list indexes. Adapter position 3 is list index 2, as
        // logged here and passed to performItemClick.
        Log.i(TAG, "Recycler Item Click -- Position: " + (position - 1));
        switch (view.getId()) {
            case R.id.search_remove:
                performSearchRemove();
                break;

            case R.id.item_layout:
                performItemClick(position - 1);
                break;

            default:
                break;
        }
    }

    // ==========================================================================================
    // Name: onDialogClickListener()
    // Desc : 대화상자 클릭리스너
    // ==========================================================================================
    @Override
    public void onDialogClickListener(String tag, int type) {
        // Only the existing-group notice closes the screen; for other dialog types the user stays
        // on the list.
        switch(type) {
            case DIALOG_NOTICE_EXIST_GROUP:
                finish();
                break;
            default:
                break;
        }
    }

    // ==========================================================================================
    // Name: setupToolbar()
    // Desc: set the toolbar as ActionBar with a back indicator
    // ==========================================================================================
    private void setupToolbar() {
        // Set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() is checked for null before the back indicator is set.
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initLayout() {
        // Set the recyclerview
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter starts with the empty list made in onCreate; initData() replaces it with the
        // shared list.
        mRecyclerAdapter = new MemberChoiceRecyclerAdapter(this, mItemList, this);
        recyclerView.setAdapter(mRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Set the progressbar
        mProgressBar = (ProgressBar) findViewById(R.id.progress_spinner);
    }

    // ==========================================================================================
    // Name: initData()
    // Desc: Read the intent extras and load the member list from GlobalState
    // ==========================================================================================
    private void initData() {
        // Reads the group name for create mode, the entry mode, and the target group for edit
        // mode; without an intent these keep their defaults.
        Intent intent = getIntent();
        if (intent != null) {
            mGroupName = intent.getStringExtra("groupName");
            mEntryMode = intent.getIntExtra("mode", Constants.MODE_CREATE);
            mGroupItem = (GroupItem)intent.getSerializableExtra("selectedGroup");
        }
        // Taking the shared list by reference keeps the mIsChecked flags set before a recreation,
        // and the loop below rebuilds the code list from them.
        mItemList = mGlobalState.mFirstLevelList;
        // A screen made again (the phone turned) takes the items still checked.
        for (FirstLevel item : mItemList) {
            if (item.mIsChecked) {
                mCheckedItemList.add(item.mCode);
            }
        }
        // Load data
        mRecyclerAdapter.setItem(mItemList);
        mRecyclerAdapter.notifyDataSetChanged();

        // Only when adding to an existing group are current members flagged as excluded, in the
        // background, with the spinner shown meanwhile.
        if (mEntryMode == Constants.MODE_EDIT) {
            // 초대시 이미 있는 구성원은 체크목록에서 제외시킴.
            new SetExcludeItemTask().execute();
        }
    }

    // ==========================================================================================
    // Name: showNoticeDialog()
    // Desc: show a dialog with message and type(notice or confirmation)
    // Param: 1) notice - Dialog message, 2) noticeType - Dialog type number
    // ==========================================================================================
    private void showNoticeDialog(String notice, int noticeType) {
        // The dialog reports clicks back to onDialogClickListener, and noticeType decides what
        // that callback does.
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
        dialog.setOnDialogClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * Joins the checked codes with commas and drops the trailing comma. ["A1","B2"] builds
     * "A1,B2," and returns "A1,B2"; an empty list returns "".
     */
    private String getCheckedItems() {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < mCheckedItemList.size(); i++) {
            builder.append(mCheckedItemList.get(i));
            builder.append(",");
        }
        int length = builder.toString().length();
        String result = "";
        if (length != 0) {
            result = builder.toString().substring(0, length - 1);
        }
        return result;
    }

    // ==========================================================================================
    // Name: setCheckedItemList()
    // Desc: set or remove each item object in check item list
    // ==========================================================================================
    private void setCheckedItemList(int position) {
        // Called after performItemClick has already flipped mIsChecked, so the flag's new value
        // says whether to add the code or remove it.
        FirstLevel item;
        if (mListMode == MODE_NORMAL) {
            item = mItemList.get(position);
        } else {
            item = mSearchItemList.get(position);
        }
        if (item.mIsChecked) {
            mCheckedItemList.add(item.mCode);
        } else {
            if (mCheckedItemList.contains(item.mCode)) {
                // Removes by the index of the first matching code, and only when the code is
                // present.
                mCheckedItemList.remove(mCheckedItemList.indexOf(item.mCode));
            }
        }

        // The confirm action is visible only while at least one code is checked; this relies on
        // mMenu having been set.
        if (mCheckedItemList.size() > 0) {
            mMenu.findItem(R.id.action_confirm).setVisible(true);
        } else {
            mMenu.findItem(R.id.action_confirm).setVisible(false);
        }
    }

    private void setProgressBar(boolean isVisible) {
        if (isVisible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the group in GlobalState with the same mGroupSeq and appends each checked code to its
     * member-code string. For example, "A1" plus checked [B2, C3] becomes "A1,B2,C3". If no group
     * matches, nothing is written.
     */
    private void updateGlobalStateGroupList() {
        String memberCode = "";
        int index = -1;
        for (int i = 0; i < mGlobalState.mGroupList.size(); i++) {
            GroupItem groupItem = mGlobalState.mGroupList.get(i);
            if (groupItem.mGroupSeq.equals(mGroupItem.mGroupSeq)) {
                memberCode = groupItem.mMemberCode;
                index = i;
                break;
            }
        }
        for (int i = 0; i < mCheckedItemList.size(); i++) {
            memberCode += "," + mCheckedItemList.get(i);
        }
        if (index != -1) {
            mGlobalState.mGroupList.get(index).mMemberCode = memberCode;
        }
    }

    // ============================================================
    // UI Operation Methods
    // ============================================================
    // ==========================================================================================
    // Name: performSearchRemove()
    // Desc: remove text contents written in EditText, called by onRecyclerItemClick()
    // ==========================================================================================
    private void performSearchRemove() {
        // Clearing the text fires onTextChanged, which returns the list to normal mode, and then
        // the keyboard is shown again for the search box.
        mRecyclerAdapter.mViewHolderHeader.mSearchEdit.setText("");
        Common.showKeyboard(this, mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
    }

    // ==========================================================================================
    // Name: performItemClick()
    // Desc: Toggle the checked state of the selected member and update the checked item list
    // ==========================================================================================
    private void performItemClick(int position) {
        // The same FirstLevel object sits in both lists while searching, so toggling it here also
        // updates the full list; the set() call puts back the same reference.
        if (mListMode == MODE_NORMAL) {
            FirstLevel item;
            item = mItemList.get(position);
            item.mIsChecked = !item.mIsChecked;
            mItemList.set(position, item);
        } else {
            FirstLevel item;
            item = mSearchItemList.get(position);
            item.mIsChecked = !item.mIsChecked;
            mSearchItemList.set(position, item);
        }
        // This must follow the toggle, since setCheckedItemList reads the new flag value.
        setCheckedItemList(position);
        mRecyclerAdapter.notifyDataSetChanged();
    }

    // ==========================================================================================
    // Name: performConfirm()
    // Desc: Group create or member add
    // ==========================================================================================
    private void performConfirm() {
        // Create mode sends the group-add packet with the new group's name; edit mode sends the
        // include packet for mGroupItem. Any other mode sends nothing.
        if (mEntryMode == Constants.MODE_CREATE) {
            // 그룹 생성
            requestToBackEnd(getString(R.string.packet_set_human_group_add), makeSetHumanGroupAddData());
        } else if (mEntryMode == Constants.MODE_EDIT) {
            // 멤버 추가
            requestToBackEnd(getString(R.string.packet_set_human_group_include), makeSetHumanGroupIncludeData());
        }
    }

    private void performCreateGroupComplete(GroupItem groupItem) {
        // The caller receives the parsed group as the "createdGroup" extra; finish() still clears
        // the shared flags first.
        Intent intent = new Intent();
        intent.putExtra("createdGroup", groupItem);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void performSuccessAddMember() {
        // The global group list is updated before the result is set, so the caller sees the new
        // member codes.
        updateGlobalStateGroupList();
        Intent intent = new Intent();
        intent.putExtra("addedCount", mCheckedItemList.size());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    // ============================================================
    // Server Connect Methods
    // ============================================================
    // ==========================================================================================
    // Name: mJSONObjectListener
    // Desc: onResponse() gets response data from server and checks the result code,
    //       then handles group creation or member addition
    // ==========================================================================================
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Volley delivers this on the main thread. The body is mapped by Gson onto the
            // Response fields, then handled by packet type and result code; codes not listed here
            // are ignored.
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());
                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);

                if (responseData.packetType.equals(getString(R.string.packet_set_human_group_add))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        // 그룹 생성 성공
                        parseSetHumanGroupAdd(responseData.Data);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        // A failure shows the server's message, and the screen stays open so the
                        // user can retry.
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_EXIST_GROUP)) {
                        // 이미 존재
                        showNoticeDialog(responseData.Result_Msg, DIALOG_NOTICE_EXIST_GROUP);
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_set_human_group_include))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        // The include packet carries no data that is used here; success alone
                        // updates the global group and returns the count.
                        performSuccessAddMember();
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                }
            } else {
                Log.i(TAG, "Response is NULL!!");
            }
        }
    };

    // ==========================================================================================
    // Name: mErrorListener
    // Desc: onErrorResponse() checks the network state when receiving an error response
    //       and shows an error dialog.
    // ==========================================================================================
    private com.android.volley.Response.ErrorListener mErrorListener =
            new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // If the device reports no connection, the no-connection dialog is shown;
                    // otherwise a generic server-error dialog is shown. Neither is shown while the
                    // activity is finishing.
                    Log.i(TAG, "Error Response Message: " + error.getMessage());
                    // Neither the no-connection dialog nor the server-error dialog is shown once
                    // the activity is finishing.
                    if (!isFinishing() && NetworkUtils.getConnectivityStatus(MemberChoiceActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                        showNoticeDialog(getString(R.string.dialog_network_not_connect),
                                Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
                    } else {
                        if (!isFinishing()) {
                            showNoticeDialog(getString(R.string.dialog_network_error_response),
                                    Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
                        }
                    }
                }
            };

    // ==========================================================================================
    // Name: parseSetHumanGroupAdd()
    // Desc: Parse the response data of the created group into a group item
    // ==========================================================================================
    private void parseSetHumanGroupAdd(String responseData) {
        // Records are split on one control character and fields on another. The -1 limit keeps
        // trailing empty fields, so a record such as "12|Friends|3||" still yields five entries.
        String[] responseArray = responseData.split("\u0019");
        Log.i(TAG, "Response array size: " + responseArray.length);

        GroupItem groupItem = new GroupItem();
        for (int i = 0; i < responseArray.length; i++) {
            String[] data = responseArray[i].split("\u0018", -1);
            // Records with an empty first field are skipped, and a later valid record overwrites
            // an earlier one, so the last valid record becomes the created group.
            if (data.length != 0 && !data[0].isEmpty()) {
                groupItem.mGroupSeq = data[0];
                groupItem.mGroupName = data[1];
                groupItem.mMemberCount = data[2];
                groupItem.mMemberName = data[3];
                groupItem.mMemberCode = data[4];
            }
        }

        performCreateGroupComplete(groupItem);
    }

    /**
     * Clears both flags on every shared item so the next screen using GlobalState.mFirstLevelList
     * starts clean, then finishes through the completed-flag path.
     */
    private class InitializeItemTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            for (int i = 0; i < mItemList.size(); i++) {
                FirstLevel item = mItemList.get(i);
                item.mIsChecked = false;
                item.mIsExcluded = false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mIsInitializeComplete = true;
            finish();
        }
    }

    /**
     * Marks members already in the target group (GlobalState.mGroupMemberList) as excluded in the
     * shared list and redraws when done.
     */
    private class SetExcludeItemTask extends AsyncTask<String, Void, Boolean> {
        private HashMap<String, Integer> mItemIndexMap = new HashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBar(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // 멤버 코드와 인덱스를 매칭시킴
            for (int i = 0; i < mItemList.size(); i++) {
                // Maps each member code to its first index; a duplicate code keeps the earlier
                // index.
                if (mItemIndexMap.get(mItemList.get(i).mCode) == null) {
                    mItemIndexMap.put(mItemList.get(i).mCode, i);
                }
            }

            ArrayList<GroupMember> groupMemberList = mGlobalState.mGroupMemberList;
            for (int i = 0; i < groupMemberList.size(); i++) {
                // 이미 존재하는 멤버를 제외목록에 추가
                if (mItemIndexMap.get(groupMemberList.get(i).mCode) != null) {
                    int index = mItemIndexMap.get(groupMemberList.get(i).mCode);
                    FirstLevel item = mItemList.get(index);
                    item.mIsExcluded = true;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setProgressBar(false);
            // The redraw lets the adapter show the new mIsExcluded flags.
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    // ==========================================================================================
    // Name: makeSetHumanGroupAddData()
    // Desc : Create Data for SetHumanGroupAdd
    // ==========================================================================================
    private String makeSetHumanGroupAddData() {
        // Four fields joined by the same separator used in responses: the fixed leading "1", the
        // group name, the comma-joined checked codes, and the user's own profile name.
        return "1"
                + "\u0018" + mGroupName
                + "\u0018" + getCheckedItems()
                + "\u0018" + mGlobalState.mMyProfile.mName;
    }

    // ==========================================================================================
    // Name: makeSetHumanGroupIncludeData()
    // Desc : Create Data for SetHumanGroupInclude
    // ==========================================================================================
    private String makeSetHumanGroupIncludeData() {
        // Three fields: the insert job code, the target group's sequence, and the comma-joined
        // checked codes.
        return Constants.JOB_GBN_INSERT
                + "\u0018" + mGroupItem.mGroupSeq
                + "\u0018" + getCheckedItems();
    }

    // ==========================================================================================
    // Name: requestToBackEnd()
    // Desc: Send a request packet to the back-end server
    // ==========================================================================================
    private void requestToBackEnd(String packetType, String data) {
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);
        try {
            // Builds the envelope {"request": {"packetType", "UID", "Data"}}, with UID taken from
            // Common.getLine1Number.
            JSONObject packet = new JSONObject();
            packet.put("packetType", packetType);
            packet.put("UID", Common.getLine1Number(this));
            packet.put("Data", data);
            JSONObject request = new JSONObject();
            request.put("request", packet);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (StreamUtils.getRequestUrl(),                                                    // Url 주소로 접속
                            request,                                    // 파라미터 전달을 위한 JSONObject
                            mJSONObjectListener,
                            // 응답을 정상적으로 받았을 경우 처리하는 부분
                            mErrorListener
                            // 예외가 발생하거나 오류가 발생한 경우
                    );
            // Sent through the shared Volley queue; the reply arrives in mJSONObjectListener or
            // mErrorListener.
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            // If building the JSON throws, nothing is sent and the user gets no dialog.
            e.printStackTrace();
        }
    }
}
