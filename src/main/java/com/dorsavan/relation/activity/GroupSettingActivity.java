/*
 * Shows and edits one group: a header row with its name and image, then its members, which can be
 * ticked and deleted, plus deletion of the whole group. Members come either from GlobalState or
 * from a back-end fetch. Every back-end call goes through requestToBackEnd as a JSON envelope, and
 * replies come back through mJSONObjectListener, which dispatches on packetType to the matching
 * completion method. Image changes run gallery or camera-and-crop steps chained by request codes
 * in onActivityResult, and the upload result arrives in processFinish. Each successful change sets
 * mResultCode, and finish hands the edited GroupItem back only when that code is no longer
 * RESULT_CANCELED.
 */
package com.dorsavan.relation.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.GroupSettingRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.GroupItem;
import com.dorsavan.relation.model.GroupMember;
import com.dorsavan.relation.util.BitmapUtils;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.PostContentTask;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for its own adapter, dialogs and upload task, so every user and
 * network callback lands in this one instance and shares its fields.
 */
public class GroupSettingActivity extends AppCompatActivity implements
        GroupSettingRecyclerAdapter.OnRecyclerItemClickListener,
        CommonDialogFragment.OnDialogClickListener,
        CommonDialogFragment.OnDialogItemClickListener,
        PostContentTask.AsyncResponse {
    private static final String TAG = "GroupSettingActivity";

    /**
     * Local notice types passed to showNoticeDialog and handed back in onDialogClickListener. Only
     * the two confirm types send a request there; the empty-selection notice just closes.
     */
    private static final int DIALOG_NOTICE_CONFIRM_REMOVE_MEMBER = 1;
    private static final int DIALOG_NOTICE_EMPTY_ITEM = 2;
    private static final int DIALOG_NOTICE_CONFIRM_REMOVE_GROUP = 3;

    private ProgressBar mProgressBar;
    private GroupSettingRecyclerAdapter mRecyclerAdapter;
    private GlobalState mGlobalState;

    /**
     * File paths for the photo steps. The camera and crop paths are mirrored in GlobalState, and
     * the next step of the flow reads them back from there.
     */
    private String mTakePhotoFilePath;
    private String mCropFilePath;
    private String mPhotoFilePath;

    /**
     * mItemList backs the adapter rows after the header; mRemoveMemberList holds the members
     * currently ticked for deletion, each at most once.
     */
    private ArrayList<GroupMember> mItemList;
    private ArrayList<GroupMember> mRemoveMemberList;
    private GroupItem mGroupItem;

    /**
     * Chooses where members come from in initData; it is 0 when the starting intent carries no
     * entry mode.
     */
    private int mEntryMode;
    /**
     * Stays RESULT_CANCELED until a change succeeds; finish uses it to decide whether to return a
     * result.
     */
    private int mResultCode = Activity.RESULT_CANCELED;

    /**
     * Handles every back-end reply. The JSON is parsed with Gson into the response model, then
     * matched on packetType against the four packets this screen sends. For each packet, a success
     * code runs the completion step and a fail code shows the server's message. Any other code, or
     * an unknown packet type, does nothing beyond the log line.
     */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());
                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData =
                        gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);

                if (responseData.packetType.equals(getString(R.string.packet_get_human_group_include))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        parseGroupMember(responseData.Data);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_set_human_group_include))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        performRemoveMemberComplete();
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_set_human_group))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        performRemoveGroupComplete();
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_set_human_group_img))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        performSetToDefaultGroupImage();
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                }
            } else {
                Log.i(TAG, "Response is NULL!!");
            }
        }
    };

    /**
     * Runs when a request fails at the network level. The notice tells a missing connection apart
     * from a failed response.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(TAG, "Error Response Message: " + error.getMessage());
            // Neither notice is shown while finishing, so no dialog is attached to a closing
            // activity.
            if (!isFinishing() && NetworkUtils.getConnectivityStatus(GroupSettingActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK);
            } else {
                if (!isFinishing()) {
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_setting);

        mItemList = new ArrayList<>();
        mRemoveMemberList = new ArrayList<>();
        mGlobalState = (GlobalState) getApplicationContext();

        setupToolbar();
        initLayout();
        initData();
    }

    @Override
    public void finish() {
        // With no successful change, the activity finishes with whatever result was set before,
        // RESULT_CANCELED by default. Otherwise the updated mGroupItem goes back under "groupItem"
        // with the edit or remove code.
        if (mResultCode != Activity.RESULT_CANCELED) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("groupItem", mGroupItem);
            setResult(mResultCode, resultIntent);
        }

        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_setting, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes, which returns any pending result. Group removal first asks for
        // confirmation, and onDialogClickListener sends the request.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_remove_member:
                performRemoveMember();
                break;
            case R.id.action_remove_group:
                showNoticeDialog(getString(R.string.group_setting_notice_remove_group),
                        DIALOG_NOTICE_CONFIRM_REMOVE_GROUP, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Capture and crop form a chain: a captured photo goes to performCrop, and a finished crop
        // goes to upload. A gallery pick uploads directly. A cancelled result ends the chain
        // silently.
        switch (requestCode) {
            case Constants.REQUEST_CODE_IMAGE_FROM_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    performImageFromGallery(data);
                }
                break;
            case Constants.REQUEST_CODE_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    performCrop();
                }
                break;
            case Constants.REQUEST_CODE_IMAGE_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    performTakePhotoComplete();
                }
                break;
            case Constants.REQUEST_CODE_EDIT_GROUP_NAME:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    performEditGroupNameComplete(data.getStringExtra("groupName"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRecyclerItemClick(View view, int position) {
        Log.i(TAG, "Recycler Item Click -- Position: " + (position - 1));

        // Adapter position 0 is the header row, so each member sits one lower in mItemList; for
        // example, adapter position 3 is mItemList index 2.
        switch (view.getId()) {
            case R.id.option_layout:
                performSelect(position - 1);
                break;
            case R.id.group_name:
                performGroupNameClick();
                break;
            case R.id.group_image:
                // An empty or missing URL gets the default-image menu, whose handler acts only on
                // gallery and camera entries. A custom image gets the menu whose handler can also
                // view and reset it.
                if (mGroupItem.mGroupImageUrl == null || mGroupItem.mGroupImageUrl.isEmpty()) {
                    showSelectListDialog(Constants.DIALOG_SELECT_TYPE_DEFAULT_GROUP_IMAGE);
                } else {
                    showSelectListDialog(Constants.DIALOG_SELECT_TYPE_USER_GROUP_IMAGE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogClickListener(String tag, int type) {
        // Only OK on the two confirmation notices sends a request; the outcome comes back through
        // mJSONObjectListener.
        switch (type) {
            case DIALOG_NOTICE_CONFIRM_REMOVE_MEMBER:
                requestToBackEnd(getString(R.string.packet_set_human_group_include),
                        makeSetHumanGroupIncludeData());
                break;
            case DIALOG_NOTICE_CONFIRM_REMOVE_GROUP:
                requestToBackEnd(getString(R.string.packet_set_human_group),
                        makeSetHumanGroupData());
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogItemClickListener(String tag, int selectType, int position) {
        // position indexes the string array behind the chosen menu and is resolved in the perform
        // methods.
        switch (selectType) {
            case Constants.DIALOG_SELECT_TYPE_DEFAULT_GROUP_IMAGE:
                performSelectDefaultGroupImage(position);
                break;
            case Constants.DIALOG_SELECT_TYPE_USER_GROUP_IMAGE:
                performSelectUserGroupImage(position);
                break;
            default:
                break;
        }
    }

    @Override
    public void processFinish(com.dorsavan.relation.deserialization.Response response) {
        setProgressBar(false);

        // On success, the header shows the local file at mPhotoFilePath, decoded before the app's
        // pictures directory is removed, and response.Data becomes the group's image URL. A fail
        // code shows the generic error notice; any other code only hides the progress bar.
        if (response.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
            ImageView itemImageView = mRecyclerAdapter.mViewHolderHeader.mGroupImage;
            itemImageView.setImageBitmap(BitmapUtils.bitmapFromFile(mPhotoFilePath, itemImageView));

            Common.removeAppDirectory(Constants.DIRECTORY_PICTURES);
            mGroupItem.mGroupImageUrl = response.Data;
            mResultCode = Constants.RESULT_CODE_EDIT_GROUP;
        } else if (response.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
            if (!isFinishing()) {
                showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
            }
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
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter starts on the empty mItemList; initData may swap in another list through
        // setItem.
        mRecyclerAdapter = new GroupSettingRecyclerAdapter(this, mItemList, this);
        recyclerView.setAdapter(mRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        mProgressBar = (ProgressBar) findViewById(R.id.progress_spinner);
    }

    private void initData() {
        // 호출한 액티비티에서 그룹 정보를 받음
        Intent intent = getIntent();
        // The selected group has to arrive with the intent, because the title and the adapter
        // header are set from it straight away.
        if (intent != null) {
            mEntryMode = intent.getIntExtra("entryMode", 0);
            mGroupItem = (GroupItem) intent.getSerializableExtra("selectedGroup");
            mRecyclerAdapter.setGroupItem(mGroupItem);

            setTitle(mGroupItem.mGroupName);
        }

        // From the member screen, the list in GlobalState is reused as is, so later removals edit
        // that same list object. From group management, the members are fetched and filled in by
        // parseGroupMember. Any other mode leaves the list empty.
        if (mEntryMode == Constants.ENTRY_FROM_GROUP_MEMBER) {
            mItemList = mGlobalState.mGroupMemberList;

            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        } else if (mEntryMode == Constants.ENTRY_FROM_GROUP_MANAGE) {
            requestToBackEnd(getString(R.string.packet_get_human_group_include),
                    makeGetHumanGroupIncludeData());
        }
    }

    private void showNoticeDialog(String notice, int noticeType, int buttonType) {
        // Each notice registers this activity for button clicks, so onDialogClickListener receives
        // noticeType back.
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, buttonType);
        dialog.setOnDialogClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    private void showSelectListDialog(int type) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setSelectType(type);
        dialog.setOnDialogItemClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_SELECT_LIST);
    }

    /**
     * The camera starts only when some app can handle the capture intent. The target path is also
     * stored in GlobalState, because performCrop reads it from there when the photo returns.
     */
    private void deviceAccessCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = Common.createImageFile(this);
            mTakePhotoFilePath = photoFile.getAbsolutePath();
            mGlobalState.mTakePhotoFilePath = mTakePhotoFilePath;

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePictureIntent, Constants.REQUEST_CODE_TAKE_PHOTO);
        }
    }

    /**
     * Joins the ticked members' codes with commas and drops the final comma; for example, codes A
     * and B give "A,B", and no selection gives an empty string.
     */
    private String getRemoveMemberList() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < mRemoveMemberList.size(); i++) {
            buffer.append(mRemoveMemberList.get(i).mCode).append(",");
        }

        String result = "";
        if (buffer.toString().length() != 0) {
            int endIndex = buffer.toString().length() - 1;
            result = buffer.toString().substring(0, endIndex);
        }

        return result;
    }

    /**
     * Opens an image picker; performImageFromGallery reads the result from the returned Uri.
     */
    private void getImageFromGallery() {
        File imageFile = Common.createImageFile(this);

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        startActivityForResult(intent, Constants.REQUEST_CODE_IMAGE_FROM_GALLERY);
    }

    private void setProgressBar(boolean isVisible) {
        if (isVisible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Name editing happens in GroupNameActivity, whose reply arrives as
     * REQUEST_CODE_EDIT_GROUP_NAME with the new name.
     */
    private void performGroupNameClick() {
        Intent intent = new Intent(this, GroupNameActivity.class);
        intent.putExtra("mode", Constants.MODE_EDIT);
        intent.putExtra("selectedGroup", mGroupItem);
        startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_GROUP_NAME);
    }

    /**
     * The title, the header text and mGroupItem are all updated, so the group returned by finish
     * matches the screen.
     */
    private void performEditGroupNameComplete(String groupName) {
        mGroupItem.mGroupName = groupName;
        setTitle(groupName);

        mRecyclerAdapter.mViewHolderHeader.mGroupName.setText(groupName);
        mResultCode = Constants.RESULT_CODE_EDIT_GROUP;
    }

    /**
     * Toggles one member's tick and keeps mRemoveMemberList in step: ticking adds the member once,
     * and unticking removes it, both through GroupMember equality. The full redraw refreshes the
     * tick mark.
     */
    private void performSelect(int position) {
        GroupMember member = mItemList.get(position);
        member.mIsSelected = !member.mIsSelected;
        mItemList.set(position, member);
        mRecyclerAdapter.notifyDataSetChanged();

        if (member.mIsSelected) {
            if (!mRemoveMemberList.contains(member)) {
                mRemoveMemberList.add(member);
            }
        } else {
            if (mRemoveMemberList.contains(member)) {
                mRemoveMemberList.remove(member);
            }
        }
    }

    /**
     * With nothing ticked, only a notice is shown. Otherwise the count is formatted into the
     * confirmation text; for example, 3 ticked members fill that string with 3.
     */
    private void performRemoveMember() {
        if (mRemoveMemberList.size() > 0) {
            String notice = String.format(getString(R.string.group_setting_notice_remove_member),
                    mRemoveMemberList.size());
            showNoticeDialog(notice, DIALOG_NOTICE_CONFIRM_REMOVE_MEMBER, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
        } else {
            showNoticeDialog(getString(R.string.group_setting_empty_remove_member),
                    DIALOG_NOTICE_EMPTY_ITEM, Constants.DIALOG_NOTICE_BUTTON_OK);
        }
    }

    /**
     * Runs only after the server confirms the deletion. The member count is stored as a string of
     * the remaining size; for example, 5 members with 2 removed gives "3".
     */
    private void performRemoveMemberComplete() {
        for (int i = 0; i < mRemoveMemberList.size(); i++) {
            if (mItemList.contains(mRemoveMemberList.get(i))) {
                mItemList.remove(mRemoveMemberList.get(i));
            }
        }
        mRemoveMemberList.clear();

        mGroupItem.mMemberCount = String.valueOf(mItemList.size());
        mRecyclerAdapter.notifyDataSetChanged();
        mResultCode = Constants.RESULT_CODE_EDIT_GROUP;
    }

    /**
     * finish then returns the group with RESULT_CODE_REMOVE_GROUP.
     */
    private void performRemoveGroupComplete() {
        mResultCode = Constants.RESULT_CODE_REMOVE_GROUP;
        finish();
    }

    /**
     * Entries are matched by label text, not index, so each branch acts on whichever position
     * holds that label.
     */
    private void performSelectDefaultGroupImage(int position) {
        String[] dialogItems = getResources().getStringArray(R.array.group_setting_select_default_group_image);
        if (dialogItems[position].equals(getString(R.string.select_from_gallery))) {
            getImageFromGallery();
        } else if (dialogItems[position].equals(getString(R.string.take_picture))) {
            deviceAccessCamera();
        }
    }

    /**
     * Viewing opens the current image URL. Resetting asks the server first, and
     * performSetToDefaultGroupImage updates the screen once that succeeds.
     */
    private void performSelectUserGroupImage(int position) {
        String[] dialogItems = getResources().getStringArray(R.array.group_setting_select_user_group_image);
        if (dialogItems[position].equals(getString(R.string.group_setting_view_group_image))) {
            Common.performViewImage(this, mGlobalState.mMyProfile.mCode, mGroupItem.mGroupImageUrl);
        } else if (dialogItems[position].equals(getString(R.string.select_from_gallery))) {
            getImageFromGallery();
        } else if (dialogItems[position].equals(getString(R.string.take_picture))) {
             deviceAccessCamera();
        } else if (dialogItems[position].equals(getString(R.string.set_to_default_image))) {
            requestToBackEnd(getString(R.string.packet_set_human_group_img),
                    makeSetHumanGroupImageData(mGroupItem.mGroupImageUrl));
        }
    }

    /**
     * Copies the picked image to a file path through StreamUtils and uploads it to this group's
     * upload URL. A result without a Uri does nothing. The progress bar stays visible until
     * processFinish.
     */
    private void performImageFromGallery(Intent data) {
        if (data.getData() != null) {
            Uri photoUri = data.getData();
            mPhotoFilePath = StreamUtils.uriToFileDataStream(this, photoUri);

            PostContentTask postContentTask = new PostContentTask();
            postContentTask.mCallback = this;
            postContentTask.execute(StreamUtils.getGroupImageUploadUrl(mGlobalState.mMyProfile.mCode,
                    mGroupItem.mGroupSeq), mPhotoFilePath);

            setProgressBar(true);
        }
    }

    /**
     * Reads the capture path back from GlobalState, creates a new file for the cropped output, and
     * records that path in GlobalState for performTakePhotoComplete.
     */
    private void performCrop() {
        mTakePhotoFilePath = mGlobalState.mTakePhotoFilePath;

        File cropFile = Common.createImageFile(this);
        mCropFilePath = cropFile.getAbsolutePath();
        mGlobalState.mCropFilePath = mCropFilePath;

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(mTakePhotoFilePath)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCropFilePath)));
        startActivityForResult(intent, Constants.REQUEST_CODE_IMAGE_CROP);
    }

    /**
     * Uploads the cropped file once its path is known; a null path from GlobalState skips the
     * upload.
     */
    private void performTakePhotoComplete() {
        mCropFilePath = mGlobalState.mCropFilePath;

        if (mCropFilePath != null) {
            mPhotoFilePath = StreamUtils.uriToFileDataStream(this,
                    Uri.fromFile(new File(mCropFilePath)));

            PostContentTask postContentTask = new PostContentTask();
            postContentTask.mCallback = this;
            postContentTask.execute(StreamUtils.getGroupImageUploadUrl(mGlobalState.mMyProfile.mCode,
                    mGroupItem.mGroupSeq), mPhotoFilePath);

            setProgressBar(true);
        }
    }

    /**
     * The empty URL makes the next image tap show the default-image menu, matching the default
     * drawable now in the header.
     */
    private void performSetToDefaultGroupImage() {
        mGroupItem.mGroupImageUrl = "";
        mRecyclerAdapter.mViewHolderHeader.mGroupImage.setImageResource(R.drawable.ic_group_default);

        mResultCode = Constants.RESULT_CODE_EDIT_GROUP;
    }

    /**
     * The outer separator splits the reply into records, and the inner one splits each record into
     * nine fields in the order assigned below. The -1 limit keeps trailing empty fields, so a
     * member whose last field is blank still fills all nine slots. Records with an empty first
     * field are skipped. The list is cleared first, so a repeated fetch replaces members rather
     * than appending them.
     */
    private void parseGroupMember(String responseData) {
        String[] responseArray = responseData.split("\u0019");
        Log.i(TAG, "Response array size: " + responseArray.length);

        mItemList.clear();

        for (int i = 0; i < responseArray.length; i++) {
            String[] data = responseArray[i].split("\u0018", -1);
            if (data.length == 0 || data[0].isEmpty()) {
                continue;
            }

            GroupMember item = new GroupMember();
            item.mGroupSeq = data[0];
            item.mCode = data[1];
            item.mName = data[2];
            item.mProfileUrl = data[3];
            item.mCompany = data[4];
            item.mDuty = data[5];
            item.mRole = data[6];
            item.mBrief = data[7];
            item.mSex = data[8];
            mItemList.add(item);
        }
        mRecyclerAdapter.notifyDataSetChanged();
    }

    /* Back-End 통신 함수 */
    private String makeGetHumanGroupIncludeData() {
        // Member fetch payload: the literal "1" and the group sequence, joined by the field
        // separator.
        String splitter = "\u0018";
        StringBuilder buffer = new StringBuilder();
        buffer.append("1").append(splitter).
                append(mGroupItem.mGroupSeq);

        return buffer.toString();
    }

    /**
     * Member delete payload: the delete job code, the group sequence and the comma-joined member
     * codes, for example job code, sequence and "A,B".
     */
    private String makeSetHumanGroupIncludeData() {
        String splitter = "\u0018";
        StringBuilder buffer = new StringBuilder();
        buffer.append(Constants.JOB_GBN_DELETE).append(splitter).
                append(mGroupItem.mGroupSeq).append(splitter).
                append(getRemoveMemberList());

        return buffer.toString();
    }

    /**
     * Group delete payload: the delete job code followed by the group's sequence, name and current
     * image URL.
     */
    private String makeSetHumanGroupData() {
        String splitter = "\u0018";
        StringBuilder buffer = new StringBuilder();
        buffer.append(Constants.JOB_GBN_DELETE).append(splitter).
                append(mGroupItem.mGroupSeq).append(splitter).
                append(mGroupItem.mGroupName).append(splitter).
                append(mGroupItem.mGroupImageUrl);

        return buffer.toString();
    }

    /**
     * Image payload: the literal "1", the group sequence and fileName; the reset caller passes the
     * current image URL as fileName.
     */
    private String makeSetHumanGroupImageData(String fileName) {
        String splitter = "\u0018";
        StringBuilder buffer = new StringBuilder();
        buffer.append("1").append(splitter).
                append(mGroupItem.mGroupSeq).append(splitter).
                append(fileName);

        return buffer.toString();
    }

    /**
     * Wraps the payload as {"request": {packetType, UID, Data}}, with UID from
     * Common.getLine1Number, and queues it on the shared Volley queue. Replies arrive on the two
     * listeners. A JSONException only prints its trace, so nothing is sent and no notice appears.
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
