/*
 * Manages the app-wide list of groups. It shows the list held in GlobalState and opens other
 * screens to create or change a group. A group is removed either when the settings screen reports
 * it, or after the user confirms removal from a long-press menu and the back end accepts a
 * set-human-group packet. mSelectedPosition is the shared cursor: clicks and long-presses set it,
 * and removal, editing and packet building read it. Changes go into the list object GlobalState
 * holds and are followed by setResult(RESULT_OK).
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
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.GroupManageRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.GroupItem;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupManageActivity extends AppCompatActivity implements
		GroupManageRecyclerAdapter.OnRecyclerItemClickListener,
		GroupManageRecyclerAdapter.OnRecyclerItemLongClickListener,
		CommonDialogFragment.OnDialogItemClickListener, CommonDialogFragment.OnDialogClickListener {

	private static final String TAG = "GroupManageActivity";

	/**
	 * Notice type for the removal confirmation; the dialog hands it back to onDialogClickListener,
	 * where only this value triggers the request.
	 */
	private static final int DIALOG_NOTICE_CONFIRM_REMOVE_GROUP = 2;

	private Menu mMenu;
	private GroupManageRecyclerAdapter mRecyclerAdapter;
	private ArrayList<GroupItem> mItemList;
	private GlobalState mGlobalState;
	private LinearLayout mEmptyLayout;

	/**
	 * Index into mItemList of the row last clicked or long-pressed, -1 until then; removal,
	 * editing and packet data all index the list with it, so it must stay valid until the flow it
	 * started ends.
	 */
	private int mSelectedPosition = -1;
	/** The group whose removal request is waiting for the server's answer. */
	private GroupItem mRemoveItem;

	/**
	 * Handles replies to requests sent by requestToBackEnd; only set-human-group replies are acted
	 * on, and result codes other than success and fail are ignored.
	 */
	private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (response != null) {
				Log.i(TAG, "Response String: " + response.toString());
				Gson gson = new Gson();
				com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(),
						com.dorsavan.relation.deserialization.Response.class);
				if (responseData.packetType.equals(getString(R.string.packet_set_human_group))) {
					if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
						// The row is removed only after the server answers "00". performRemoveGroup
						// reads mSelectedPosition, so it points at the group confirmed for removal
						// while the row, if any, pressed since is kept selected.
						GroupItem selected = mSelectedPosition >= 0 ? mItemList.get(mSelectedPosition) : null;
						mSelectedPosition = mItemList.indexOf(mRemoveItem);
						performRemoveGroup();
						// Example: list [A, B, C], A confirmed for removal and C pressed since;
						// selected is C, the index becomes 0, A is removed giving [B, C], and the
						// index is restored to 1. If the pressed row was A itself, indexOf gives
						// -1.
						mSelectedPosition = mItemList.indexOf(selected);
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
	 * Checks connectivity to choose between a not-connected notice and a generic error notice;
	 * both are skipped once the activity is finishing.
	 */
	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i(TAG, "Error Response Message: " + error.getMessage());
			if (!isFinishing() && NetworkUtils.getConnectivityStatus(GroupManageActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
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
		setContentView(R.layout.activity_group_manage);

		// An empty list is needed here because initLayout builds the adapter from mItemList before
		// initData swaps in the global list.
		mItemList = new ArrayList<>();
		mGlobalState = (GlobalState) getApplicationContext();

		setupToolbar();
		initLayout();
		initData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_group_manage, menu);
		mMenu = menu;
		// The create action is made visible only while there are no groups;
		// performCreateGroupComplete hides it and performRemoveGroup shows it again when the list
		// empties.
		if (mItemList.size() == 0) {
			menu.findItem(R.id.action_create_group).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_create_group:
			performCreateGroup();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);
		switch (requestCode) {
		case Constants.REQUEST_CODE_CREATE_GROUP:
			if (resultCode == RESULT_OK) {
				performCreateGroupComplete(data);
			}
			break;
		case Constants.REQUEST_CODE_GROUP_SETTING:
			// The settings screen has handled the removal, so the row at mSelectedPosition, set in
			// performGroupSetting, is dropped locally without a back-end request.
			if (resultCode == Constants.RESULT_CODE_REMOVE_GROUP) {
				performRemoveGroup();
				break;
			} else if (resultCode == Constants.RESULT_CODE_EDIT_GROUP) {
				performEditGroup(data);
				break;
			}
			break;
		}
	}

	@Override
	public void onRecyclerItemClick(View view, int position) {
		performGroupSetting(position);
	}

	@Override
	public void onRecyclerItemLongClick(View view, int position) {
		// Stored before the dialog opens because the dialog reports only the position of the
		// chosen menu entry, not the row's.
		mSelectedPosition = position;
		showSelectListDialog(Constants.DIALOG_SELECT_TYPE_EDIT_GROUP);
	}

	@Override
	public void onDialogItemClickListener(String tag, int selectType, int position) {
		switch (selectType) {
		case Constants.DIALOG_SELECT_TYPE_EDIT_GROUP:
			performSelectEditGroupDialog(position);
			break;
		}
	}

	@Override
	public void onDialogClickListener(String tag, int type) {
		switch (type) {
		case DIALOG_NOTICE_CONFIRM_REMOVE_GROUP:
			// The group is captured now so the reply handler can find it by identity even if
			// mSelectedPosition changes while the request is in flight.
			mRemoveItem = mItemList.get(mSelectedPosition);
			requestToBackEnd(getString(R.string.packet_set_human_group), makeSetHumanGroupData());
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
		mRecyclerAdapter = new GroupManageRecyclerAdapter(this, mItemList, this);
		recyclerView.setAdapter(mRecyclerAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		initCommonListEmptyLayout();
	}

	private void initCommonListEmptyLayout() {
		mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		TextView emptyText = (TextView) findViewById(R.id.empty_text);
		emptyText.setText(getString(R.string.group_manage_empty_notice));
	}

	private void initData() {
		// From here mItemList and the adapter use the GlobalState list object itself, so adds,
		// removals and edits below change the app-wide group list.
		mItemList = mGlobalState.mGroupList;
		mRecyclerAdapter.setItem(mItemList);
		if (mItemList.size() > 0) {
			mEmptyLayout.setVisibility(View.GONE);
			mRecyclerAdapter.notifyDataSetChanged();
		} else {
			mEmptyLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showNoticeDialog(String notice, int noticeType, int buttonType) {
		CommonDialogFragment dialog = new CommonDialogFragment();
		dialog.setNotice(notice);
		dialog.setNoticeType(noticeType, buttonType);
		// Button presses come back to onDialogClickListener with noticeType; error notices have no
		// case there, so closing them does nothing more.
		dialog.setOnDialogClickListener(this);
		dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
	}

	private void showSelectListDialog(int type) {
		CommonDialogFragment dialog = new CommonDialogFragment();
		dialog.setSelectType(type);
		dialog.setOnDialogItemClickListener(this);
		dialog.show(getFragmentManager(), Constants.DIALOG_TAG_SELECT_LIST);
	}

	public void performCreateGroup() {
		Intent intent = new Intent(this, GroupNameActivity.class);
		intent.putExtra("mode", Constants.MODE_CREATE);
		startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_GROUP);
	}

	public void performCreateGroupComplete(Intent data) {
		// Adding the returned group makes the list non-empty, so the empty notice and the create
		// action are hidden.
		GroupItem item = (GroupItem) data.getSerializableExtra("createdGroup");
		mItemList.add(item);
		mRecyclerAdapter.notifyDataSetChanged();
		mEmptyLayout.setVisibility(View.GONE);
		mMenu.findItem(R.id.action_create_group).setVisible(false);
		setResult(RESULT_OK);
	}

	private void performGroupSetting(int position) {
		mSelectedPosition = position;
		Intent intent = new Intent(this, GroupSettingActivity.class);
		intent.putExtra("entryMode", Constants.ENTRY_FROM_GROUP_MANAGE);
		intent.putExtra("selectedGroup", mItemList.get(position));
		// The result returns to onActivityResult under REQUEST_CODE_GROUP_SETTING, which relies on
		// mSelectedPosition still being this position.
		startActivityForResult(intent, Constants.REQUEST_CODE_GROUP_SETTING);
	}

	private void performRemoveGroup() {
		// Removes by index, so mSelectedPosition must point at the intended row.
		mItemList.remove(mSelectedPosition);
		mRecyclerAdapter.notifyDataSetChanged();
		if (mItemList.size() == 0) {
			mEmptyLayout.setVisibility(View.VISIBLE);
			mMenu.findItem(R.id.action_create_group).setVisible(true);
		}
		setResult(RESULT_OK);
	}

	private void performEditGroup(Intent data) {
		if (data != null) {
			GroupItem item = (GroupItem) data.getSerializableExtra("groupItem");
			// Replaces the row opened in performGroupSetting with the edited copy; nothing changes
			// when the result carries no Intent.
			mItemList.set(mSelectedPosition, item);
			mRecyclerAdapter.notifyDataSetChanged();
			setResult(RESULT_OK);
		}
	}

	private void performSelectEditGroupDialog(int position) {
		String[] items = getResources().getStringArray(R.array.group_list_edit_array);

		// The dialog reports the index of the chosen entry in this array; it is matched by text
		// against the remove label, so other entries do nothing.
		if (items[position].equals(getString(R.string.group_manage_context_remove))) {
			showNoticeDialog(getString(R.string.group_setting_notice_remove_group), DIALOG_NOTICE_CONFIRM_REMOVE_GROUP, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
		}
	}

	// Back-end communication for setting human group
	private String makeSetHumanGroupData() {
		// Fields are separated by the \u0018 control character
		return "D\u0018" + mItemList.get(mSelectedPosition).mGroupSeq + "\u0018\u0018"
				+ mItemList.get(mSelectedPosition).mGroupImageUrl;
	}

	/**
	 * Sends {"request": {"packetType", "UID", "Data"}} as a Volley POST, with UID from the device
	 * line number; replies go to mJSONObjectListener or mErrorListener. If building the JSON
	 * fails, the stack trace is printed and nothing is sent.
	 */
	private void requestToBackEnd(String packetType, String data) {
		Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);
		try {
			// request (JSONObject data)
			JSONObject packet = new JSONObject();
			packet.put("packetType", packetType);
			packet.put("UID", Common.getLine1Number(this));
			packet.put("Data", data);

			JSONObject request = new JSONObject();
			request.put("request", packet);

			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request, mJSONObjectListener, mErrorListener);

			// Access the RequestQueue through your singleton class.
			VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
