/*
 * Lets the user type a group name, either for a new group or to rename an existing one. In create
 * mode the name is passed to MemberChoiceActivity, and when it returns OK with a "createdGroup"
 * extra that group is handed back to this screen's caller. In edit mode the new name is sent to
 * the back end through Volley; on a success response, local rooms with the old name are renamed, a
 * room-list refresh broadcast goes out and the new name is returned. The text watcher keeps the
 * clear button, the length label and the next action in step with the field. mMenu, mEntryMode,
 * mGroupItem and mPreviousGroupName are shared between these callbacks.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.GroupItem;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNameActivity extends AppCompatActivity implements
		TextWatcher, View.OnClickListener {
	private static final String TAG = "RelationActivity";
	
	/**
	 * Null until onCreateOptionsMenu runs; setActionMenu does nothing before then, which is why
	 * onCreateOptionsMenu sets the first visibility itself.
	 */
	private Menu mMenu;
	private EditText mGroupNameEdit;
	private ImageView mGroupNameRemove;
	private TextView mGroupNameLengthText;
	private GroupItem mGroupItem;
	private RoomDatabaseHelper mRoomHelper;
	/**
	 * Null until performNext first runs in edit mode, then holds the name the group had before any
	 * save attempt.
	 */
	private String mPreviousGroupName;

	/**
	 * Replaced in initData by the "mode" intent extra, which defaults to create when absent.
	 */
	private int mEntryMode = Constants.MODE_CREATE; // 0: 신규, 1: 수정
	
	private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (response != null) {
				Log.i(TAG, "Response String: " + response.toString());
				Gson gson = new Gson();
				// The response is parsed again with Gson; packets of any other type are ignored,
				// and a Result_Code that is neither success nor fail leads to no action.
				com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);
				if (responseData.packetType.equals(getString(R.string.packet_set_human_group))) {
					if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
						performSetGroupNameSuccess();
					} else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
						showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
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
			// The not-connected dialog appears only when there is no connectivity; any other
			// failure gets the generic error dialog.
			if (!isFinishing() && NetworkUtils.getConnectivityStatus(GroupNameActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
				showNoticeDialog(
						getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
			} else {
				// Neither dialog is shown when finishing.
				if (!isFinishing()) {
					showNoticeDialog(
							getString(R.string.dialog_network_error_response),
							Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_name);

		mRoomHelper = new RoomDatabaseHelper(getApplicationContext());
		setupToolbar();
		initLayout();
		// initLayout must run before initData, because initData writes into the views it looks up.
		initData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_group_name, menu);
		mMenu = menu;
		// In create mode the field starts empty, so next is hidden; in edit mode it shows only for
		// a non-empty prefilled name, and any other case keeps the visibility as inflated.
		if (mEntryMode == Constants.MODE_CREATE) {
			setActionMenu(false);
		} else if (mEntryMode == Constants.MODE_EDIT && mGroupNameEdit.length() > 0) {
			setActionMenu(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Common.hideKeyboard(GroupNameActivity.this, mGroupNameEdit);
				finish();
				break;
			case R.id.action_next:
				performNext();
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
			case Constants.REQUEST_CODE_CREATE_GROUP:
				if (resultCode == RESULT_OK) {
					// A cancelled result leaves this screen open so the user can change the name
					// and try again.
					GroupItem group = (GroupItem) data.getSerializableExtra("createdGroup");
					Intent intent = new Intent();
					intent.putExtra("createdGroup", group);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Above 50 characters nothing is updated, so the label, clear button and next action keep
		// their state from the last length within the limit; for example, a 51st character leaves
		// the label showing 50.
		if (s.length() <= 50) {
			if (s.length() > 0) {
				mGroupNameRemove.setVisibility(View.VISIBLE);
				setActionMenu(true);
			} else {
				mGroupNameRemove.setVisibility(View.GONE);
				setActionMenu(false);
			}
			String lengthText = String.format(getString(R.string.group_name_length), s.length());
			mGroupNameLengthText.setText(lengthText);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.group_name_remove:
				// Clearing the text fires onTextChanged with length 0, which hides the clear
				// button and the next action.
				mGroupNameEdit.setText("");
				Common.showKeyboard(GroupNameActivity.this, mGroupNameEdit);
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
		mGroupNameEdit = (EditText) findViewById(R.id.group_name_edit);
		mGroupNameEdit.addTextChangedListener(this);
		mGroupNameEdit.requestFocus();
		mGroupNameRemove = (ImageView) findViewById(R.id.group_name_remove);
		mGroupNameRemove.setOnClickListener(this);
		mGroupNameLengthText = (TextView) findViewById(R.id.group_name_length_text);
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			mEntryMode = intent.getIntExtra("mode", Constants.MODE_CREATE);
			if (mEntryMode == Constants.MODE_EDIT) {
				setTitle(getString(R.string.group_name_title_edit));
				mGroupItem = (GroupItem)intent.getSerializableExtra("selectedGroup");
				// The watcher is already attached, so this fires onTextChanged; mMenu is still
				// null here, so only the clear button and label change, and the label is set again
				// below.
				mGroupNameEdit.setText(mGroupItem.mGroupName);
				// Puts the cursor after the last character of the prefilled name.
				mGroupNameEdit.setSelection(mGroupNameEdit.length());
				String lengthText = String.format(getString(R.string.group_name_length), mGroupNameEdit.length());
				mGroupNameLengthText.setText(lengthText);
			} else {
				setTitle(getString(R.string.group_name_title_create));
				String lengthText = String.format(getString(R.string.group_name_length), 0);
				mGroupNameLengthText.setText(lengthText);
			}
		}
	}

	private void showNoticeDialog(String notice, int noticeType) {
		CommonDialogFragment dialog = new CommonDialogFragment();
		dialog.setNotice(notice);
		dialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
		// With no listener the dialog only informs; pressing OK triggers nothing here.
		dialog.setOnDialogClickListener(null);
		dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
	}

	private void setActionMenu(boolean isVisible) {
		if (mMenu != null) {
			if (isVisible) {
				mMenu.findItem(R.id.action_next).setVisible(true);
			} else {
				mMenu.findItem(R.id.action_next).setVisible(false);
			}
		}
	}

	private void performNext() {
		if (mEntryMode == Constants.MODE_CREATE) {
			Intent intent = new Intent(GroupNameActivity.this, MemberChoiceActivity.class);
			intent.putExtra("groupName", mGroupNameEdit.getText().toString());
			intent.putExtra("mode", Constants.MODE_CREATE);
			startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_GROUP);
		} else {
			// Save the old name before overwriting it, because performSetGroupNameSuccess needs
			// both names to rename the matching rooms; a retry or a second tap keeps the first.
			if (mPreviousGroupName == null) {
				mPreviousGroupName = mGroupItem.mGroupName;
			}
			// The item is changed before the server confirms, so after a failed request it already
			// holds the new name.
			mGroupItem.mGroupName = mGroupNameEdit.getText().toString();
			requestToBackEnd(getString(R.string.packet_set_human_group), makeSetHumanGroupData());
		}
	}

	private void performSetGroupNameSuccess() {
		// Rooms stored under the old name take the new one, so the local room list matches the
		// renamed group.
		mRoomHelper.updateRoomNameForRelationGroup(mPreviousGroupName, mGroupItem.mGroupName);

		Intent updateRoomIntent = new Intent(Constants.ACTION_UPDATE_ROOM_LIST);
		updateRoomIntent.putExtra("updateRoomList", Constants.UPDATE_ROOM_LIST_NEW_LIST);
		sendBroadcast(updateRoomIntent);

		Intent intent = new Intent();
		intent.putExtra("groupName", mGroupItem.mGroupName);
		setResult(RESULT_OK, intent);
		finish();
	}

	private String makeSetHumanGroupData() {
		return Constants.JOB_GBN_UPDATE + "\u0018"
				+ mGroupItem.mGroupSeq + "\u0018"
				+ mGroupItem.mGroupName + "\u0018";
	}

	private void requestToBackEnd(String packetType, String requestData) {

		Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + requestData);
		try {
			JSONObject packet = new JSONObject();
			packet.put("packetType", packetType);
			// The device's line number, from Common.getLine1Number, identifies the user.
			packet.put("UID", Common.getLine1Number(this));
			packet.put("Data", requestData);

			JSONObject request = new JSONObject();
			// The packet is wrapped under a "request" key; Volley delivers the reply or error to
			// the listeners above on the main thread.
			request.put("request", packet);

			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request, mJSONObjectListener, mErrorListener);
			VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

		} catch (JSONException e) {
			// If building the JSON fails, nothing is sent and no dialog is shown, so the screen
			// stays as it was.
			e.printStackTrace();
		}
	}

}
