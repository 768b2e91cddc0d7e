package com.dorsavan.relation.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.RoomMemberChoiceRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.FirstLevel;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.SoundSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Picks members either to start a conversation (MODE_NORMAL) or to add members to an existing room
 * (MODE_SEARCH). The same two constants also name the list mode: full list or search results.
 */
public class RoomMemberChoiceActivity extends AppCompatActivity
        implements RoomMemberChoiceRecyclerAdapter.OnRecyclerItemClickListener,
        RoomMemberChoiceRecyclerAdapter.OnTextChangedListener,
        CommonDialogFragment.OnDialogClickListener {
    private static final String TAG = "MemberChoiceActivity";
    /** Value for activity mode - MODE_NORMAL: Conversation initialization. **/
    private static final int MODE_NORMAL = 0;
    /** Value for activity mode - MODE_SEARCH: Add member to conversation. **/
    private static final int MODE_SEARCH = 1;
    /** Value for dialog type. **/
    private static final int DIALOG_NOTICE_NO_GROUP_MEMBER = 1;
    /** Value for message type - No member in group. **/
    private static final int MESSAGE_INVITE_NO_MEMBER = 0;

    /**
     * mItemList and mItemIndexMap are the same objects GlobalState holds, so any flag set on an
     * item here outlives this activity unless finish() resets it.
     */
    private GlobalState mGlobalState;
    /** Recycler adapter. **/
    private RoomMemberChoiceRecyclerAdapter mRecyclerAdapter;
    /** Room database helper. **/
    private RoomDatabaseHelper mRoomHelper;
    /** Item list. **/
    private ArrayList<FirstLevel> mItemList;
    /** Item index hash array. **/
    private Map<String, Integer> mItemIndexMap;
    /** Searched item list. **/
    private ArrayList<FirstLevel> mSearchItemList;
    /** Checked item list. **/
    private ArrayList<FirstLevel> mCheckedItemList;
    /** Item list mode (Normal and Searched). **/
    private int mListMode;
    /** Activity mode(Normal and Search) **/
    private int mEntryMode;
    /** Option menu. **/
    private Menu mMenu;
    /** Selected room entry mode - M: Multi, S: One on One, G: Group. **/
    private String mRoomType;
    /** Selected group name. **/
    private String mConnectionsGroupName;
    /** Progress bar. **/
    private ProgressBar mProgressBar;
    /** Initialization indicator. **/
    private boolean mIsInitializeComplete;
    /** A member codes who added as exclude. ->
     * When "One on One" room set group, origin room members are forced to include. **/
    private String mExcludeMemberCode;
    /** Same to above member name. **/
    private String mExcludeMemberName;

    /**
     * 스레드를 수행하는 context와 핸들러를 수행하는 context는 다르다.
     * 즉, 핸들러는 메인 스레드의 context를 가진다.
     * post로 핸들러를 소환할 경우, 해당 함수는 메시지 큐에 들어가 처리되게 된다.
     * 안드로이드에서는 UI를 변경하려면 UI 스레드에서 동작해야 되기 때문에
     * 백그라운드에서 동작하게 되는 작업의 결과로 UI변경을 꾀하려면 Handler를 사용해야 한다.
     */
    /** Handler for message. **/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "Received Message - " + msg.what);
            // Only MESSAGE_INVITE_NO_MEMBER is handled. The dialog type it passes makes
            // onDialogClickListener close the activity.
            switch(msg.what) {
                case MESSAGE_INVITE_NO_MEMBER:
                    showNoticeDialog(getString(R.string.room_member_choice_no_group_member),
                            DIALOG_NOTICE_NO_GROUP_MEMBER, Constants.DIALOG_NOTICE_BUTTON_OK);
                    break;
            }
        }
    };

    /**
     * OnCreate
     * @param savedInstanceState bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_room_member_choice);
        mIsInitializeComplete = false;
        mItemList = new ArrayList<>();
        mListMode = MODE_NORMAL;
        mSearchItemList = new ArrayList<>();
        mCheckedItemList = new ArrayList<>();
        mGlobalState = (GlobalState) getApplicationContext();
        mRoomHelper = new RoomDatabaseHelper(getApplicationContext());

        // Order matters: initData uses mRecyclerAdapter, which initLayout creates.
        setupToolbar();
        initLayout();
        initData();
    }

    /**
     * Every close goes through here. The first call does not finish: it starts InitializeItemTask,
     * which clears mIsChecked and mIsExcluded on the shared list. That task's onPostExecute sets
     * mIsInitializeComplete and calls finish() again, which then really closes. Without this,
     * checks and exclusions would stay on GlobalState's items and show up the next time the list
     * is opened.
     */
    @Override
    public void finish() {
        if (mIsInitializeComplete) {
            super.finish();
        } else {
            /** Asynchronous initialization of items before finishing. **/
            new InitializeItemTask().execute();
        }
    }

    /**
     * Create option menu.
     * @param menu please see android developer site.
     * @return true / false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_member_choice, menu);
        mMenu = menu;
        return true;
    }

    /**
     * Set option menu event.
     * @param item please see android developer site.
     * @return true / false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Going back runs the overridden finish(), so the reset also happens here.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_confirm:
                performConversation();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Activity for result.
     * @param requestCode please see android developer site.
     * @param resultCode please see android developer site.
     * @param data please see android developer site.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            case Constants.REQUEST_CODE_CONVERSATION:
                // Only a successful result is passed up. This activity then closes as well; other
                // result codes leave it open.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * OnTextChangedListener event.
     */
    @Override
    public void onTextChanged() {
        // Any text switches to search mode and refilters the full list. Clearing the text restores
        // the full list and hides the remove button.
        if (mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length() > 0) {
            mListMode = MODE_SEARCH;

            mSearchItemList.clear();
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.VISIBLE);
            for (int i = 0; i < mItemList.size(); i++) {
                FirstLevel firstLevel = mItemList.get(i);
                // Names shorter than the query are skipped before SoundSearcher is called.
                // mSearchItemList holds the same FirstLevel objects as mItemList, so a check made
                // while searching also marks the item in the full list.
                if(firstLevel.mName.length() >= mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length()) {
                    if (SoundSearcher.matchString(
                            firstLevel.mName,
                            mRecyclerAdapter.mViewHolderHeader.mSearchEdit.getText()
                                    .toString())) {
                        mSearchItemList.add(firstLevel);
                    }
                }
            }

            mRecyclerAdapter.setItem(mSearchItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        } else {
            mListMode = MODE_NORMAL;

            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.GONE);
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * OnRecyclerItemListener: Subview item click event.
     * @param view view.
     * @param position clicked item's position.
     */
    @Override
    public void onRecyclerItemClick(View view, int position) {
        // The list index is the adapter position minus one, because the adapter's first row is the
        // header holding the search field. For example, adapter position 3 is list index 2.
        Log.i(TAG, "Recycler Item Click -- Position: " + (position - 1));
        switch (view.getId()) {
            case R.id.search_remove:
                performSearchRemove();
                break;
            case R.id.item_layout:
                performItemClick(position - 1);
                break;
        }
    }

    /**
     * OnDialogClickListener
     * @param tag tag.
     * @param type type.
     */
    @Override
    public void onDialogClickListener(String tag, int type) {
        switch (type) {
            case DIALOG_NOTICE_NO_GROUP_MEMBER:
                finish();
                break;
        }
    }

    /** Set Toolbar. **/
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);/** Custom home button. **/
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Initialize layout. **/
    private void initLayout() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerAdapter = new RoomMemberChoiceRecyclerAdapter(this, mItemList, this);
        recyclerView.setAdapter(mRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        mProgressBar = (ProgressBar) findViewById(R.id.progress_spinner);
    }

    /** Initialize true data. **/
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // With no "mode" extra, or no intent at all, the activity runs in normal entry. Room
            // type and group name are read only in search entry.
            mEntryMode = intent.getIntExtra("mode", MODE_NORMAL);
            if (mEntryMode == MODE_SEARCH) {
                mRoomType = intent.getStringExtra("roomType");
                mConnectionsGroupName = intent.getStringExtra("connectionsGroupName");
            }
        }

        // The adapter was built on the empty list from onCreate. It is pointed here at the shared
        // global list.
        mItemList = mGlobalState.mFirstLevelList;
        mItemIndexMap = mGlobalState.mFirstLevelMap;
        // A screen made again (the phone turned) takes the items still checked.
        for (FirstLevel item : mItemList) {
            if (item.mIsChecked) {
                mCheckedItemList.add(item);
            }
        }
        mRecyclerAdapter.setItem(mItemList);
        mRecyclerAdapter.notifyDataSetChanged();

        // Only search entry marks existing members as excluded, and it does so off the UI thread
        // with a progress bar showing.
        if (mEntryMode == MODE_SEARCH) {
            /** Try to set exclude items. -> To exclude chosen members in new conversation. **/
            new SetExcludeItemTask().execute();
        }
    }

    /**
     * Show notice dialog.
     * @param notice content.
     * @param noticeType type.
     * @param buttonType button type.
     */
    private void showNoticeDialog(String notice, int noticeType, int buttonType) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, buttonType);
        dialog.setOnDialogClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * Get checked items unique code string.
     * @return code string.
     */
    private String getCheckedItemsCode() {
        StringBuilder codeBuilder = new StringBuilder();
        for (int i = 0; i < mCheckedItemList.size(); i++) {
            codeBuilder.append(mCheckedItemList.get(i).mCode);
            codeBuilder.append(",");
        }

        // The trailing comma is cut off: codes A and B build "A,B," (length 4), which returns
        // "A,B". No checked items returns "".
        int length = codeBuilder.toString().length();
        return length == 0 ? "" : codeBuilder.toString().substring(0, length - 1);
    }

    /**
     * Get checked items name string.
     * @return name string.
     */
    private String getCheckedItemsName() {
        StringBuilder nameBuilder = new StringBuilder();
        for (int i = 0; i < mCheckedItemList.size(); i++) {
            nameBuilder.append(mCheckedItemList.get(i).mName);
            nameBuilder.append(",");
        }

        int length = nameBuilder.toString().length();
        return length == 0 ? "" : nameBuilder.toString().substring(0, length - 1);
    }

    /**
     * Get first item of checked member and count of checked member.
     * @return "first member - member count" format.
     */
    private String getCheckedItemsNameEtc() {
        StringBuilder nameEtcBuilder = new StringBuilder();
        nameEtcBuilder.append(mCheckedItemList.get(0).mName);
        if (mCheckedItemList.size() > 1) {
            nameEtcBuilder.append(String.format(getString(R.string.room_list_fragment_room_title),
                    mCheckedItemList.size() - 1));
        }

        return nameEtcBuilder.toString();
    }

    /**
     * Set progress bar visibility.
     * @param isVisible visible / gone.
     */
    private void setProgressBar(boolean isVisible) {
        if (isVisible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Set check flag to checked item list.
     * @param position checked item position.
     */
    private void setCheckedItemList(int position) {
        // Must run after performItemClick has toggled mIsChecked, and with the same position and
        // list mode. A newly checked item is appended, and an unchecked one is removed if present.
        // The confirm action shows only while at least one item is checked.
        FirstLevel firstLevel;
        if (mListMode == MODE_NORMAL) {
            firstLevel = mItemList.get(position);
        } else {
            firstLevel = mSearchItemList.get(position);
        }

        if (firstLevel.mIsChecked) {
            mCheckedItemList.add(firstLevel);
        } else {
            if (mCheckedItemList.contains(firstLevel)) {
                mCheckedItemList.remove(mCheckedItemList.indexOf(firstLevel));
            }
        }
        if (mCheckedItemList.size() > 0) {
            mMenu.findItem(R.id.action_confirm).setVisible(true);
        } else {
            mMenu.findItem(R.id.action_confirm).setVisible(false);
        }
    }

    /** Perform when search remove is clicked.***/
    private void performSearchRemove() {
        // Clearing the text fires onTextChanged, which restores the full list.
        mRecyclerAdapter.mViewHolderHeader.mSearchEdit.setText("");
        Common.showKeyboard(this, mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
    }

    /**
     * Perform when item is clicked.
     * @param position clicked item position.
     */
    private void performItemClick(int position) {
        // The position indexes whichever list is on screen, search results or the full list.
        if (mListMode == MODE_NORMAL) {
            FirstLevel firstLevel = mItemList.get(position);
            firstLevel.mIsChecked = firstLevel.mIsChecked ? false : true;
            mItemList.set(position, firstLevel);
        } else {
            FirstLevel firstLevel = mSearchItemList.get(position);
            firstLevel.mIsChecked = firstLevel.mIsChecked ? false : true;
            mSearchItemList.set(position, firstLevel);
        }

        setCheckedItemList(position);
        mRecyclerAdapter.notifyDataSetChanged();
    }

    /** Perform when click to go button and didn't select a room. **/
    private void performNewConversation() {
        Intent roomIntent = new Intent(this, RoomActivity.class);
        // More than one pick makes a multi room ("M"); otherwise it is one-on-one ("S").
        if (mCheckedItemList.size() > 1) {
            roomIntent.putExtra("roomType", Constants.ROOM_TYPE_GROUP);
        } else {
            roomIntent.putExtra("roomType", Constants.ROOM_TYPE_SINGLE);
        }
        roomIntent.putExtra("memberName", getCheckedItemsName());
        roomIntent.putExtra("memberCode", getCheckedItemsCode());
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing RoomActivity in the task
        // instead of stacking another one; the room's result goes on to this screen's caller.
        roomIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(roomIntent);

        finish();
    }

    /**
     * Set result of select a room. (When click to go button and select a room.)
     * @param room selected room info.
     */
    private void performOpenRoom(Room room) {
        // The stored room's key, type, members and name are passed on as they are.
        Intent roomIntent = new Intent(this, RoomActivity.class);
        roomIntent.putExtra("memberCode", room.mMemberCode);
        roomIntent.putExtra("memberName", room.mRoomName);
        roomIntent.putExtra("roomKey", room.mRoomKey);
        roomIntent.putExtra("roomType", room.mRoomType);
        roomIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(roomIntent);

        finish();
    }

    /**
     * Set result of change "One on One" room to "Group".
     * add included members to "One on One" room members.
     */
    private void performSingleToGroup() {
        StringBuilder targetBuilder = new StringBuilder();
        Intent resultIntent = new Intent(RoomMemberChoiceActivity.this, RoomActivity.class);
        resultIntent.putExtra("roomType", Constants.ROOM_TYPE_GROUP);
        /** Included members followed by checked members. **/
        if (null != mExcludeMemberCode && !mExcludeMemberCode.isEmpty()) {
            targetBuilder.append(mExcludeMemberCode);
            targetBuilder.append(",");
        }
        targetBuilder.append(getCheckedItemsCode());
        resultIntent.putExtra("memberCode", targetBuilder.toString());

        // The builder is emptied so the name string does not start with the codes.
        targetBuilder.delete(0, targetBuilder.length());
        /** Included members followed by checked members. **/
        if (null != mExcludeMemberName && !mExcludeMemberName.isEmpty()) {
            targetBuilder.append(mExcludeMemberName);
            targetBuilder.append(",");
        }
        targetBuilder.append(getCheckedItemsName());
        resultIntent.putExtra("memberName", targetBuilder.toString());
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(resultIntent);
        finish();
    }

    /** Decide where to go when click go button. **/
    private void performConversation() {
        // In normal entry, a single pick reuses an existing room with that member if the database
        // has one. Several picks always start a new room.
        if (MODE_NORMAL == mEntryMode) {
            /** One on one -> normal process. **/
            if (mCheckedItemList.size() == 1) {
                String selectedMemberCode = getCheckedItemsCode();
                Room room = mRoomHelper.queryRoomSpecificMember(selectedMemberCode);
                if (null == room) {
                    performNewConversation();
                } else {
                    performOpenRoom(room);
                }
            } else {/** Multi room. **/
                performNewConversation();
            }
        } else if (MODE_SEARCH == mEntryMode) {/** Add member dialog. **/
            // Only a one-on-one room becomes a new multi room. Multi and group rooms return the
            // picked codes and names to the caller through setResult.
            if (Constants.ROOM_TYPE_SINGLE.equals(mRoomType)) {
                performSingleToGroup();
            } else {/** Multi, Group. **/
                /** Result intent to Room activity. **/
                Intent resultIntent = new Intent();
                resultIntent.putExtra("memberCode", getCheckedItemsCode());
                resultIntent.putExtra("memberName", getCheckedItemsName());
                // The result is set before finish(). The activity closes only after the reset task
                // completes.
                setResult(RESULT_OK, resultIntent);

                finish();
            }
        }
    }

    /**
     * Set item information.
     */
    private class InitializeItemTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Perform in background.
         * @param params parameters.
         * @return true / false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Clears both flags on every shared item. The task ignores its parameters.
            for(int i = 0; i < mItemList.size(); i++) {
                FirstLevel firstLevel = mItemList.get(i);
                firstLevel.mIsChecked = false;
                firstLevel.mIsExcluded = false;
            }

            return true;
        }

        /**
         * Perform after complete background task.
         * @param result background task result.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mIsInitializeComplete = true;
            finish();
        }
    }

    /**
     * Set exclude member.
     * -> Already enter to chat room or already chose in group list.
     */
    private class SetExcludeItemTask extends AsyncTask<String, Void, Boolean> {

        /** Perform before main task. **/
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            /** Set progress bar. **/
            setProgressBar(true);
        }

        /**
         * Perform main task.
         * @param params params.
         * @return true / false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean isFound = true;
            StringBuilder codeBuilder = new StringBuilder();
            StringBuilder nameBuilder = new StringBuilder();

            /** Already chose room members. **/
            ArrayList<String> roomMemberList = mGlobalState.mRoomMemberList;
            int firstLevelIndex;
            /** Set exclude items from room members. **/
            for (int i = 0; i < roomMemberList.size(); i++) {
                if (null == mItemIndexMap.get(roomMemberList.get(i))) {
                    continue;
                }
                firstLevelIndex = mItemIndexMap.get(roomMemberList.get(i));
                FirstLevel firstLevel = mItemList.get(firstLevelIndex);
                firstLevel.mIsExcluded = true;
                codeBuilder.append(firstLevel.mCode);
                codeBuilder.append(",");
                nameBuilder.append(firstLevel.mName);
                nameBuilder.append(",");
            }

            // The trailing comma is cut off, as in "A,B," to "A,B". When no room member was found,
            // both exclude strings stay null, and performSingleToGroup checks for that.
            if (codeBuilder.length() > 0) {
                mExcludeMemberCode = codeBuilder.toString().substring(0, codeBuilder.length() - 1);
                mExcludeMemberName = nameBuilder.toString().substring(0, nameBuilder.length() - 1);
            }

            /** Set exclude items from group member list. **/
            if (Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(mRoomType)) {
                String groupMemberCode = "";
                for (int i = 0; i < mGlobalState.mGroupList.size(); i++) {
                    if (mGlobalState.mGroupList.get(i).mGroupName.equals(mConnectionsGroupName)) {
                        groupMemberCode = mGlobalState.mGroupList.get(i).mMemberCode;
                        break;
                    }
                }

                ArrayList<String> groupMemberCodeList =
                        new ArrayList<String>(Arrays.asList(groupMemberCode.split(",")));
                /**
                 * Make hash map - force include members (did not come out by group members)
                 * by compare between group member list and room member list.
                 */
                Map<String, String> excludeItemsMap = new LinkedHashMap<>();
                // The map keeps only group members not already in the room. Every item whose code
                // is not a key is then excluded, so only those group members stay selectable.
                for (int i = 0; i < groupMemberCodeList.size(); i++) {
                    if (roomMemberList.indexOf(groupMemberCodeList.get(i)) == -1) {
                        excludeItemsMap.put(groupMemberCodeList.get(i), groupMemberCodeList.get(i));
                    }
                }
                for (int i = 0; i < mItemList.size(); i++) {
                    if (null ==  excludeItemsMap.get(mItemList.get(i).mCode)) {
                        mItemList.get(i).mIsExcluded = true;
                    }
                }

                // If no group member is left to add, false is returned. onPostExecute then posts
                // MESSAGE_INVITE_NO_MEMBER, and tapping that dialog closes the activity.
                if (excludeItemsMap.size() == 0) {
                    isFound = false;
                }
            }

            return isFound;
        }

        /**
         * Perform after complete background task.
         * @param result true / false.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            /** Set progress bar. **/
            setProgressBar(false);

            if(result) {
                mRecyclerAdapter.notifyDataSetChanged();
            } else {
                Message message = new Message();
                message.what = MESSAGE_INVITE_NO_MEMBER;
                mHandler.sendMessage(message);
            }
        }
    }
}
