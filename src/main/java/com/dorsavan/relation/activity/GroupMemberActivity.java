/*
 * Shows the members of the group passed in the "selectedGroup" extra, loads them from the back
 * end, and lets the user search, open a profile, remove a member, add members, change group
 * settings, open the group conversation or text every member. Both server calls go through
 * requestToBackEnd, and the one mJSONObjectListener routes each answer by its packet type, either
 * to parseGroupMember or to performSetHumanGroupComplete. The full list mItemList and the filtered
 * mSearchItemList take turns in the adapter, and mListMode tells every index-based method which of
 * them is on screen.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.GroupMemberRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.GroupItem;
import com.dorsavan.relation.model.GroupMember;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.SoundSearcher;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberActivity extends AppCompatActivity implements
    GroupMemberRecyclerAdapter.OnRecyclerItemClickListener,
    GroupMemberRecyclerAdapter.OnRecyclerItemLongClickListener,
    GroupMemberRecyclerAdapter.OnTextChangedListener, CommonDialogFragment.OnDialogItemClickListener,
    View.OnClickListener, CommonDialogFragment.OnDialogClickListener {
  private static final String TAG = "GroupMemberActivity";

  /**
   * MODE_SEARCH holds while the search field has text; in that mode list positions refer to
   * mSearchItemList instead of mItemList.
   */
  private static final int MODE_NORMAL = 0;
  private static final int MODE_SEARCH = 1;

  /**
   * Notice types for the success dialogs; onDialogClickListener has no case for them, so closing
   * one leaves this screen open.
   */
  private static final int DIALOG_NOTICE_ADD_MEMBER_SUCCESS = 1;
  private static final int DIALOG_NOTICE_REMOVE_MEMBER_SUCCESS = 2;

  private RoomDatabaseHelper mRoomHelper;
  private GlobalState mGlobalState;

  private GroupMemberRecyclerAdapter mRecyclerAdapter;

  /**
   * The adapter is built on this same list object, and the list is handed to GlobalState before
   * the add and settings screens open.
   */
  private ArrayList<GroupMember> mItemList;
  /**
   * Cleared and refilled on every change of the search text.
   */
  private ArrayList<GroupMember> mSearchItemList;

  /**
   * Its mGroupSeq goes into both request payloads; a group settings result can replace it.
   */
  private GroupItem mGroupItem;

  /**
   * Index into whichever list was on screen at the long click. The remove request reads it against
   * the current mode. It returns to -1 once the removal finishes.
   */
  private int mLongClickPosition = -1;
  /** The member whose removal request is waiting for the server's answer. */
  private GroupMember mRemoveMember;
  private int mListMode = MODE_NORMAL;

  //Volley Request Listener
  private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
    @Override
    public void onResponse(JSONObject response) {
      if (response != null) {
        Log.i(TAG, "Response String: " + response.toString());

        Gson gson = new Gson();
        // Gson maps the whole reply onto Response, whose packetType, Result_Code, Result_Msg and
        // Data fields are read below.
        com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(),
            com.dorsavan.relation.deserialization.Response.class);

        if (responseData.packetType.equals(getString(R.string.packet_get_human_group_include))) {
          // A Result_Code that is neither success nor fail is ignored without any dialog.
          if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
            parseGroupMember(responseData.Data);
          }
          else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
            // On this notice's OK button, onDialogClickListener closes the screen.
            showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
          }
        }
        else if (responseData.packetType.equals(getString(R.string.packet_set_human_group_include))) {
          if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
            performSetHumanGroupComplete();
          }
          else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
            showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
          }
        }
      }
      else {
        Log.i(TAG, "Response is NULL!!");
      }
    }
  };

  private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
      // The current connectivity picks the message, and no dialog is shown while the activity is
      // finishing.
      Log.i(TAG, "Error Response Message: " + error.getMessage());

      int connectionStatus = NetworkUtils.getConnectivityStatus(GroupMemberActivity.this);
      if (!isFinishing() && connectionStatus == NetworkUtils.TYPE_NOT_CONNECTED) {
        showNoticeDialog(getString(R.string.dialog_network_not_connect),
            Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
      }
      else if (!isFinishing()) {
        showNoticeDialog(getString(R.string.dialog_network_error_response),
            Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_member);

    mItemList = new ArrayList<>();
    mSearchItemList = new ArrayList<>();

    mGlobalState = (GlobalState) getApplicationContext();
    mRoomHelper = new RoomDatabaseHelper(getApplicationContext());

    setupToolbar();
    initLayout();
    // initData must run before the request because the payload reads mGroupItem.mGroupSeq, and
    // initLayout must run before the reply because parseGroupMember notifies mRecyclerAdapter.
    initData();

    requestToBackEnd(getString(R.string.packet_get_human_group_include),
        makeGetHumanGroupIncludeData());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_group_member, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;

      case R.id.action_add_member:
        performAddMember();
        break;

      case R.id.action_setting:
        performGroupSetting();
        break;

      default:
        break;
    }

    // The superclass result is returned even for items handled above.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

    switch (requestCode) {
      case Constants.REQUEST_CODE_MEMBER_PROFILE: {
        // Either result code means the member leaves this list; the profile screen sends back the
        // "position" extra that performItemClick gave it.
        if (resultCode == Constants.RESULT_CODE_PROFILE_CONNECTION_DISCONNECTED || resultCode == Constants.RESULT_CODE_PRIVATE) {
          performRemoveMember(data);
        }
        break;
      }

      case Constants.REQUEST_CODE_ADD_GROUP_MEMBER: {
        if (resultCode == RESULT_OK && data != null) {
          // A missing "addedCount" reads as 0; the list is then fetched again from the server.
          performAddMemberResult(data.getIntExtra("addedCount", 0));

          //갱신을 위한 결과
          setResult(RESULT_OK);
        }
        break;
      }

      case Constants.REQUEST_CODE_GROUP_SETTING: {
        if (resultCode == Constants.RESULT_CODE_EDIT_GROUP) {
          //그룹 정보가 변경된 경우
          if (data != null) {
            // The edited group replaces the old one, so later requests use it and the title shows
            // its new name.
            mGroupItem = (GroupItem) data.getSerializableExtra("groupItem");
            setTitle(mGroupItem.mGroupName);
            mRecyclerAdapter.notifyDataSetChanged();

            setResult(RESULT_OK);
          }
        }
        else if (resultCode == Constants.RESULT_CODE_REMOVE_GROUP) {
          //List 에서 Group 삭제한 경우
          setResult(RESULT_OK);
          finish();
        }
        break;
      }

      default:
        break;
    }
  }

  @Override
  public void onRecyclerItemClick(View view, int position) {
    // Adapter positions run one ahead of list indexes, so 1 is subtracted: adapter row 3 opens
    // list index 2.
    Log.i(TAG, "Recycler Item Click -- Position: " + (position - 1));

    switch (view.getId()) {
      case R.id.item_layout: {
        performItemClick(position - 1);
        break;
      }

      case R.id.search_remove: {
        performSearchRemove();
        break;
      }

      default:
        break;
    }
  }

  @Override
  public void onRecyclerItemLongClick(View view, int position) {
    Log.i(TAG, "Recycler Item Long Click -- Position: " + (position - 1));

    switch (view.getId()) {
      case R.id.item_layout:
        // Kept until the dialog choice arrives, then read against whichever list is on screen.
        mLongClickPosition = position - 1;
        showSelectListDialog(Constants.DIALOG_SELECT_TYPE_EDIT_GROUP_MEMBER);
        break;

      default:
        break;
    }
  }

  @Override
  public void onTextChanged() {
    // A non-empty query rebuilds mSearchItemList from the full list and shows it; an empty one
    // puts mItemList back in the adapter.
    if (mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length() > 0) {
      mListMode = MODE_SEARCH;

      mSearchItemList.clear();
      mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.VISIBLE);

      for (int i = 0; i < mItemList.size(); i++) {
        GroupMember item = mItemList.get(i);

        // Names shorter than the query are skipped before SoundSearcher.matchString runs; a
        // three-character query never matches a two-character name.
        if (item.mName.length() >= mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length() &&
            SoundSearcher.matchString(item.mName,
                mRecyclerAdapter.mViewHolderHeader.mSearchEdit.getText().toString())) {
          mSearchItemList.add(item);
        }
      }
      mRecyclerAdapter.setItem(mSearchItemList);
      mRecyclerAdapter.notifyDataSetChanged();
    }
    else {
      mListMode = MODE_NORMAL;

      mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.GONE);
      mRecyclerAdapter.setItem(mItemList);
      mRecyclerAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onDialogItemClickListener(String tag, int selectType, int position) {
    switch (selectType) {
      case Constants.DIALOG_SELECT_TYPE_EDIT_GROUP_MEMBER: {
        performSelectEditGroupMemberDialog(position);
        break;
      }

      default:
        break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.conversation_layout: {
        performConversation();
        break;
      }

      case R.id.sms_layout: {
        performSms();
        break;
      }

      default:
        break;
    }
  }

  @Override
  public void onDialogClickListener(String tag, int type) {
    switch (type) {
      // Only these three error notices close the screen; the add and remove success notices just
      // close the dialog.
      case Constants.DIALOG_NOTICE_REQUEST_ERROR:
      case Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT:
      case Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE:
        finish();
        break;

      default:
        break;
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

    // Passing mItemList itself means that clearing and refilling it in parseGroupMember shows
    // after a notify, with no setItem call.
    mRecyclerAdapter = new GroupMemberRecyclerAdapter(this, mItemList, this);

    recyclerView.setAdapter(mRecyclerAdapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    LinearLayout conversationLayout = (LinearLayout) findViewById(R.id.conversation_layout);
    conversationLayout.setOnClickListener(this);

    LinearLayout smsLayout = (LinearLayout) findViewById(R.id.sms_layout);
    smsLayout.setOnClickListener(this);
  }

  private void initData() {
    Intent intent = getIntent();
    if (intent != null) {
      // The title shows the group name.
      mGroupItem = (GroupItem) intent.getSerializableExtra("selectedGroup");

      setTitle(mGroupItem.mGroupName);
    }
  }

  private void showNoticeDialog(String notice, int noticeType) {
    CommonDialogFragment dialog = new CommonDialogFragment();
    dialog.setNotice(notice);
    dialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
    dialog.setOnDialogClickListener(this);
    // This activity is the click listener, so the dialog's notice type reaches
    // onDialogClickListener.
    dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
  }

  private void showSelectListDialog(int type) {
    CommonDialogFragment dialog = new CommonDialogFragment();
    dialog.setSelectType(type);
    dialog.setOnDialogItemClickListener(this);
    dialog.show(getFragmentManager(), Constants.DIALOG_TAG_SELECT_LIST);
  }

  private void performSearchRemove() {
    mRecyclerAdapter.mViewHolderHeader.mSearchEdit.setText("");
    // The field is emptied and the keyboard shown again so a new query can be typed.
    Common.showKeyboard(this, mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
  }

  private void performItemClick(int position) {
    GroupMember item;

    // The index is read against the list on screen, and it is sent along so the profile screen can
    // return it for performRemoveMember.
    if (mListMode == MODE_NORMAL) {
      item = mItemList.get(position);
    }
    else {
      item = mSearchItemList.get(position);
    }

    Intent intent = new Intent(this, MemberProfileActivity.class);
    intent.setAction(Constants.ACTION_INVOKE_FROM_GROUP_MEMBER);
    intent.putExtra("code", item.mCode);
    intent.putExtra("position", position);

    startActivityForResult(intent, Constants.REQUEST_CODE_MEMBER_PROFILE);
  }

  private void performAddMember() {
    // The next screen reads the current members through GlobalState.
    mGlobalState.mGroupMemberList = mItemList;

    Intent intent = new Intent(this, MemberChoiceActivity.class);
    intent.putExtra("selectedGroup", mGroupItem);
    intent.putExtra("mode", Constants.MODE_EDIT);

    startActivityForResult(intent, Constants.REQUEST_CODE_ADD_GROUP_MEMBER);
  }

  private void performAddMemberResult(int count) {
    // After adding, the whole member list is reloaded from the server instead of being merged
    // locally.
    requestToBackEnd(getString(R.string.packet_get_human_group_include),
        makeGetHumanGroupIncludeData());

    String notice = String.format(getString(R.string.group_member_notice_add_member), count);
    showNoticeDialog(notice, DIALOG_NOTICE_ADD_MEMBER_SUCCESS);
  }

  private void performGroupSetting() {
    mGlobalState.mGroupMemberList = mItemList;

    Intent intent = new Intent(this, GroupSettingActivity.class);
    intent.putExtra("entryMode", Constants.ENTRY_FROM_GROUP_MEMBER);
    intent.putExtra("selectedGroup", mGroupItem);

    startActivityForResult(intent, Constants.REQUEST_CODE_GROUP_SETTING);
  }

  private void performRemoveMember(Intent data) {
    if (data != null) {
      // -1 is the default when no position came back, and then nothing is removed.
      int position = data.getIntExtra("position", -1);

      if (position != -1) {
        if (mListMode == MODE_NORMAL) {
          mItemList.remove(position);
          mRecyclerAdapter.notifyDataSetChanged();
        }
        else if (mListMode == MODE_SEARCH) {
          // In search mode the member is removed from the full list by object and from the search
          // list by index; search row 0 showing full-list member 4 drops it from both.
          GroupMember item = mSearchItemList.get(position);
          mItemList.remove(item);
          mSearchItemList.remove(position);
          mRecyclerAdapter.notifyDataSetChanged();
        }

        //갱신을 위한 결과
        setResult(RESULT_OK);
      }
    }
  }

  private void performSelectEditGroupMemberDialog(int position) {
    String[] items = getResources().getStringArray(R.array.group_member_edit_member_array);

    // The chosen row is matched by its label text; position indexes the string array in the same
    // order.
    if (items[position].equals(getString(R.string.group_setting_option))) {
      //그룹 멤버 제외
      mRemoveMember = (mListMode == MODE_NORMAL ? mItemList : mSearchItemList).get(mLongClickPosition);
      // mRemoveMember is kept for performSetHumanGroupComplete, while makeSetHumanGroupIncludeData
      // reads the member code through mLongClickPosition.
      requestToBackEnd(getString(R.string.packet_set_human_group_include),
          makeSetHumanGroupIncludeData());
    }
  }

  private void performSetHumanGroupComplete() {
    String name = "";

    // The member sent in makeSetHumanGroupIncludeData is removed, whichever list shows now.
    if (mListMode == MODE_NORMAL) {
      name = mRemoveMember.mName;
      // ArrayList.remove(Object) removes the first element equal to mRemoveMember.
      mItemList.remove(mRemoveMember);
    }
    else if (mListMode == MODE_SEARCH) {
      GroupMember item = mRemoveMember;
      name = item.mName;
      mItemList.remove(item);
      mSearchItemList.remove(item);
    }

    // The stored long-click index is spent once the removal is done.
    mLongClickPosition = -1;
    mRecyclerAdapter.notifyDataSetChanged();

    String notice = String.format(getString(R.string.group_member_notice_remove_success), name);
    showNoticeDialog(notice, DIALOG_NOTICE_REMOVE_MEMBER_SUCCESS);

    //갱신을 위한 결과
    setResult(RESULT_OK);
  }

  private void performConversation() {
    // The group name picks an existing room; with none, the group's data is passed so the room
    // screen gets the member and group details, otherwise the stored room's key and details are
    // passed.
    Room room = mRoomHelper.queryRoomSpecificName(mGroupItem.mGroupName);
    Intent intent = new Intent(this, RoomActivity.class);

    if (room == null) {
      intent.putExtra("memberName", mGroupItem.mMemberName);
      intent.putExtra("memberCode", mGroupItem.mMemberCode);
      intent.putExtra("roomType", Constants.ROOM_TYPE_CONNECTIONS_GROUP);
      intent.putExtra("connectionsGroupName", mGroupItem.mGroupName);
      intent.putExtra("connectionsGroupCode", mGroupItem.mGroupSeq);
    }
    else {
      intent.putExtra("roomKey", room.mRoomKey);
      intent.putExtra("memberCode", room.mMemberCode);
      intent.putExtra("memberName", room.mMemberName);
      intent.putExtra("roomType", room.mRoomType);
      intent.putExtra("connectionsGroupName", room.mRoomName);
      intent.putExtra("connectionsGroupCode", mGroupItem.mGroupSeq);
    }

    startActivityForResult(intent, Constants.REQUEST_CODE_CONVERSATION);
  }

  private void performSms() {
    // Numbers come from the full member list, even while a search filter is showing.
    String[] numberArray = new String[mItemList.size()];
    for (int i = 0; i < mItemList.size(); i++) {
      numberArray[i] = mItemList.get(i).mMobile;
    }

    // The message text starts empty.
    Common.performMultipleMessage(this, numberArray, "");
  }

  private void parseGroupMember(String responseData) {
    String[] responseArray = responseData.split("\u0019");
    Log.i(TAG, "Response array size: " + responseArray.length);

    // Clearing first makes each reply replace the list instead of adding to it.
    mItemList.clear();
    for (int i = 0; i < responseArray.length; i++) {
      // The -1 limit keeps trailing empty fields, so a member whose last fields are blank still
      // has all ten positions.
      String[] data = responseArray[i].split("\u0018", -1);

      if (data.length != 0 && !data[0].isEmpty()) {
        GroupMember item = new GroupMember();
        // Field order in each record: group seq, code, name, profile URL, company, duty, role,
        // brief, sex, mobile.
        item.mGroupSeq = data[0];
        item.mCode = data[1];
        item.mName = data[2];
        item.mProfileUrl = data[3];
        item.mCompany = data[4];
        item.mDuty = data[5];
        item.mRole = data[6];
        item.mBrief = data[7];
        item.mSex = data[8];
        item.mMobile = data[9];

        mItemList.add(item);
      }
    }

    mRecyclerAdapter.notifyDataSetChanged();
  }

  private String makeGetHumanGroupIncludeData() {
    StringBuilder builder;

    builder = new StringBuilder("1");
    builder.append("\u0018");
    builder.append(mGroupItem.mGroupSeq);

    return builder.toString();
  }

  private String makeSetHumanGroupIncludeData() {
    StringBuilder builder = new StringBuilder(Constants.JOB_GBN_DELETE);

    builder.append("\u0018");
    builder.append(mGroupItem.mGroupSeq);

    builder.append("\u0018");
    String code = "";

    // mLongClickPosition is read against the list on screen, the same way
    // performSelectEditGroupMemberDialog picked mRemoveMember.
    if (mListMode == MODE_NORMAL) {
      code = mItemList.get(mLongClickPosition).mCode;
    }
    else if (mListMode == MODE_SEARCH) {
      code = mSearchItemList.get(mLongClickPosition).mCode;
    }
    builder.append(code);

    return builder.toString();
  }

  private void requestToBackEnd(String packetType, String data) {
    Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);

    try {
      JSONObject packet = new JSONObject();
      // The packet is wrapped as {"request": {packetType, UID, Data}}, with UID taken from the
      // phone's line number.
      packet.put("packetType", packetType);
      packet.put("UID", Common.getLine1Number(this));
      packet.put("Data", data);

      JSONObject request = new JSONObject();
      request.put("request", packet);

      JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(),
          request, mJSONObjectListener, mErrorListener);

      // The reply comes back later to mJSONObjectListener or mErrorListener.
      VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
