/*
 * Runs one chat room screen. It loads the room's stored messages and members from
 * RoomDatabaseHelper, shows them in a RecyclerView and a drawer member list, and sends text, read
 * receipts, invites and leave requests through the GlobalState service. Service replies arrive as
 * ResponsePacket broadcasts in mReceiveFromBackend, which routes them by packet type and result
 * code to the perform methods; these patch mItemList, the member lists and the database. The open
 * room's key, type and member strings live in GlobalState.mRoomData, which finish() partly blanks.
 * When the first-level contact list or own profile is missing, onCreate fetches them with Volley
 * JSON requests, and the drawer and room data are built only after the replies arrive.
 */
package com.dorsavan.relation.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.RequestPacket;
import com.dorsavan.relation.ResponsePacket;
import com.dorsavan.relation.adapter.RoomMemberListAdapter;
import com.dorsavan.relation.adapter.RoomRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.BroadcastManager;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.FirstLevel;
import com.dorsavan.relation.model.Message;
import com.dorsavan.relation.model.Protocol;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.DateUtils;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.dorsavan.relation.util.SystemUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements six listener interfaces, so recycler clicks, view clicks, dialog buttons, dialog list
 * items and drawer list items all return to this activity and are dispatched by view id or dialog
 * type.
 */
public class RoomActivity extends AppCompatActivity implements RoomRecyclerAdapter.OnRecyclerItemClickListener, View.OnClickListener,
                                                                CommonDialogFragment.OnDialogClickListener, AdapterView.OnItemClickListener,
                                                                RoomRecyclerAdapter.OnRecyclerItemLongClickListener, CommonDialogFragment.OnDialogItemClickListener {

    private final static String LOG_TAG = "RoomActivity";

    private DrawerLayout mDrawerLayout;
    private View mDrawerView;
    private RoomMemberListAdapter mMemberListAdapter;
    private RoomRecyclerAdapter mRecyclerAdapter;
    private LinearLayoutManager mLayoutManager;

	/**
	 * Starts as RESULT_CANCELED and becomes RESULT_OK once this screen sends, resends, deletes,
	 * marks read or is opened from a notification; finish() hands it to setResult.
	 */
	private int mResultCode = RESULT_CANCELED;
    /**
     * Text of the message most recently sent or resent. It is kept because the actual send can be
     * deferred until a room info or room recreate reply arrives, and that reply handler sends this
     * text.
     */
    private String mInputMessage;
    /**
     * Owner code of the room: own profile code for a new room without a key, otherwise read from
     * the database or taken from a room info reply; compared in the connections-group invite and
     * leave rules.
     */
    private String mOwnerCode;
    private EditText mMessageEdit;
    private Button mSendButton;

    private ArrayList<String> mMemberList;
    private ArrayList<Message> mItemList;
    /**
     * Messages for the open room that arrive while the activity is stopped; they are held back and
     * merged into mItemList in onResume.
     */
    private ArrayList<Message> mReceivedMessageList;
    private Room mRoom;
    /**
     * Maps a send's UUID string to the index of its placeholder row in mItemList, so a later
     * success or failure reply that carries the UUID in requestValue can find the row; entries are
     * removed once a reply is handled.
     */
    private Map<String, Integer> mSendMessageMap;
    /**
     * Member code to display name, filled from the stored room's parallel comma lists and from
     * join replies, and handed to the member list adapter.
     */
    private Map<String, String> mMemberNameMap;
	private String mConnectionsGroupName;
	private String mConnectionsGroupCode;
	/**
	 * Record-separated invite payload from the last requestInvite, replayed by
	 * requestInviteAfterRoomRecreate when the room had to be recreated first.
	 */
	private String mBackupInviteData;
	private GlobalState mGlobalState;
	private RoomDatabaseHelper mRoomHelper;
	/**
	 * True between onStop and onResume; while set, incoming messages from others are buffered in
	 * mReceivedMessageList instead of being shown.
	 */
	private boolean mIsActivityStop;
	private String mBackupRoomMemberName;
    private String mBackupRoomMemberCode;
    /**
     * Packet type whose reply said the room no longer exists; after the recreate reply it decides
     * whether the message or the invite is sent again.
     */
    private String mBackupPacket;
    /**
     * Row picked by a click or long click, -1 until one is chosen. It is read later by the dialog
     * callbacks, which report only the menu entry, and by performRoomRecreate during a resend.
     */
    private int mSelectedPosition = -1;
    /**
     * Set by performResend and cleared by performSendMessageResponse; it changes how the confirmed
     * row replaces its placeholder and which row a room recreate uses.
     */
    private boolean mIsResend;

    /**
     * Notice types local to this screen. Only CONFIRM_LEAVE and CONFIRM_DELETE_CONTENT have an
     * action in onDialogClickListener; the other two fall through to its default case.
     */
    private final static int DIALOG_NOTICE_CONFIRM_LEAVE = 1;
    private final static int DIALOG_NOTICE_INVITE_NO_OWNER = 2;
    private final static int DIALOG_NOTICE_CONFIRM_DELETE_CONTENT = 3;
    private final static int DIALOG_NOTICE_NETWORK_ERROR = 4;

    /**
     * Handles the Volley replies to requestToBackEnd. The body is parsed with Gson and dispatched
     * on packetType; other packet types and result codes are ignored.
     */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if(response != null) {
                Log.i(LOG_TAG, "Response String: " + response.toString());

                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response data = gson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);

                // Own-profile reply: the profile is stored globally, then the drawer and room data
                // that onCreate deferred are built.
                if (data.packetType.equals(getString(R.string.packet_get_man_info))) {
                    if (data.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        mGlobalState.setMyProfile(data.Data);
                        initDrawerLayout();
                        initData();
                    } else if (data.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        // A REQUEST_ERROR notice finishes the activity when its button is pressed.
                        showNoticeDialog(data.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                } else if (data.packetType.equals(getString(R.string.packet_get_connect_my_man_list))) {
                    if (data.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        // Contact list reply: the list is stored, then setup continues at once if
                        // a profile with a name is known; otherwise a profile request is chained
                        // and setup waits for its reply.
                        parseFirstLevelList(data.Data);

                        if (mGlobalState.mMyProfile != null && mGlobalState.mMyProfile.mName != null) {
                            initDrawerLayout();
                            initData();
                        } else {
                            requestToBackEnd(getString(R.string.packet_get_man_info), makeMyProfileData());
                        }
                    } else if (data.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(data.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                }
            } else
                Log.i(LOG_TAG, "Response is NULL!!");
        }
    };

    /**
     * Shows a not-connected notice when the device has no connection, otherwise a network-error
     * notice whose button finishes the activity; neither is shown once the activity is finishing.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(LOG_TAG, "Error Response Message: " + error.getMessage());

            if (!isFinishing() && NetworkUtils.getConnectivityStatus(RoomActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK);
            } else {
                if (!isFinishing())
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
            }
        }
    };

	/**
	 * Receives backend reply broadcasts while registered. The packet type is first mapped to a
	 * local status, then the status is dispatched. Unknown types keep INITIATE and reach the
	 * default no-op, and result codes other than success, fail and not-exist-room are ignored.
	 */
	private BroadcastManager.ReceiveFromBackend mReceiveFromBackend = new BroadcastManager.ReceiveFromBackend() {
        @Override
        public void receiveFromBackend(ResponsePacket response) {

            if(response != null) {
                Log.i(LOG_TAG, "Receive from backend - Packet type: " + response.packetType + "  Result code: " + response.Result_Code);
                // Local status codes, used only to turn the packet type strings into a second
                // switch.
                final int INITIATE = -1;
                final int ROOM_INFO = 0;
                final int SEND_MESSAGE = 1;
                final int RECEIVED_READ = 2;
                final int INVITE = 3;
                final int LEAVE = 4;
                final int ROOM_RECREATE = 5;

                if (response.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                    int status = INITIATE;
                    switch (response.packetType) {
                        case Protocol.ROOM_INFO:
                            status = ROOM_INFO;
                            break;
                        case Protocol.MESSAGE_MAN_SEND:
                            status = SEND_MESSAGE;
                            break;
                        case Protocol.MESSAGE_MAN_READ:
                            status = RECEIVED_READ;
                            break;
                        case Protocol.ROOM_JOIN:
                            status = INVITE;
                            break;
                        case Protocol.ROOM_OUT:
                            status = LEAVE;
                            break;
                        case Protocol.ROOM_RECREATE:
                            status = ROOM_RECREATE;
                            break;
                    }
                    // Each success reply updates the screen and database through its matching
                    // perform method.
                    switch (status) {
                        case ROOM_INFO:
                            performRoomInfo(response);
                            break;

                        case SEND_MESSAGE:
                            performMessageResponse(response);
                            break;

                        case RECEIVED_READ:
                            performReceivedRead(response);
                            break;

                        case INVITE:
                            performRoomJoin(response);
                            break;

                        case LEAVE:
                            performRoomLeaveResponse(response);
                            break;

                        case ROOM_RECREATE:
                            performReceivedRoomRecreate(response);
                            break;

                        default:
                            break;
                    }
                } else if (response.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                    int status = INITIATE;
                    switch (response.packetType) {
                        case Protocol.ROOM_INFO:
                            status = ROOM_INFO;
                            break;
                        case Protocol.MESSAGE_MAN_SEND:
                            status = SEND_MESSAGE;
                            break;
                        case Protocol.MESSAGE_MAN_READ:
                            status = RECEIVED_READ;
                            break;
                        case Protocol.ROOM_JOIN:
                            status = INVITE;
                            break;
                        case Protocol.ROOM_OUT:
                            status = LEAVE;
                            break;
                        case Protocol.ROOM_RECREATE:
                            status = ROOM_RECREATE;
                            break;
                    }
                    switch (status) {
                        case ROOM_INFO:
                            // A failed room info request counts as a failed send only while the
                            // room still has no key and a message is pending.
                            if (mGlobalState.mRoomData.mRoomKey.isEmpty() && mInputMessage != null && !mInputMessage.isEmpty()) {
                                performSendMessageFail(response);
                            }
                            break;

                        case SEND_MESSAGE:
                            performSendMessageFail(response);
                            break;

                        case RECEIVED_READ:
                        case INVITE:
                        case LEAVE:
                            // Read, invite and leave failures only show a notice, which has no
                            // follow-up action.
                            showNoticeDialog(getString(R.string.dialog_network_not_connect), DIALOG_NOTICE_NETWORK_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                            break;

                        case ROOM_RECREATE:
                            // Re-enables the send button that performRoomRecreate disabled, since
                            // no recreate reply will follow.
                            mSendButton.setEnabled(true);
                            break;

                        default:
                            break;
                    }
                } else if (response.Result_Code.equals(Constants.RESPONSE_CODE_NOT_EXIST_ROOM)) {
                    if (Protocol.ROOM_OUT.equals(response.packetType)) {
                        performLeaveThisRoom();
                    } else if (Protocol.MESSAGE_MAN_SEND.equals(response.packetType) || Protocol.ROOM_JOIN.equals(response.packetType)) {
                        performRoomRecreate(response);
                    } else if (Protocol.MESSAGE_MAN_READ.equals(response.packetType)) {
                        setUnreadMessageToReadOnlyLocal(response);
                    }
                }
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "On Create");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room);
		// The cast fails unless the application object is a GlobalState.
		mGlobalState = (GlobalState) getApplicationContext();
        mRoomHelper = new RoomDatabaseHelper(getApplicationContext());

		// Lists and maps are created before initLayout, because the recycler adapter is
		// constructed with mItemList.
		mItemList = new ArrayList<>();
        mMemberList = new ArrayList<>();
        mSendMessageMap = new LinkedHashMap<>();
        mMemberNameMap = new LinkedHashMap<>();
        mReceivedMessageList = new ArrayList<>();

        setupToolbar();
	    initLayout();

        // The drawer and room data need the contact list and own profile; when the list is empty
        // it is fetched first, and mJSONObjectListener finishes the setup later.
        if (mGlobalState.mFirstLevelList.size() == 0) {
            requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeFirstLevelData());
        } else {
            initDrawerLayout();
		    initData();
        }

		// Any earlier registration of this listener is removed before it is added, so it stays
		// registered once and each broadcast is handled once.
		BroadcastManager.removeDuplicateReceiveFromBackend(mReceiveFromBackend);
		BroadcastManager.setReceiveFromBackend(mReceiveFromBackend);
	}

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "On Resume");
        mIsActivityStop = false;
        // Messages buffered during the stop are shown now and marked read.
        performReceivedMessageWhenStop();
    }

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(LOG_TAG, "On Stop");
		// Until onResume, performMessageResponse buffers others' messages instead of displaying
		// them.
		mIsActivityStop = true;
	}

	@Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the room only when the drawer is closed.
        if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
            mDrawerLayout.closeDrawer(mDrawerView);
        } else {
            finish();
        }
    }

	@Override
	public void finish() {
        Log.i(LOG_TAG, "Room Activity Finish");
		// Blanking the shared room key and member code leaves GlobalState with no open room;
		// anything that needs the key, such as the delete in performLeaveThisRoom, must run before
		// this.
		mGlobalState.mRoomData.mRoomKey = "";
        mGlobalState.mRoomData.mMemberCode = "";
		setResult(mResultCode);
		// The listener is removed here rather than in onDestroy, so it stops as soon as the screen
		// finishes.
		BroadcastManager.removeReceiveFromBackend(mReceiveFromBackend);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        Log.i(LOG_TAG, "On Destroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.menu_room, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The keyboard is hidden before leaving so that it does not stay open.
				Common.hideKeyboard(this, getCurrentFocus());
				finish();
				break;

			case R.id.action_more:
				mDrawerLayout.openDrawer(mDrawerView);
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            case Constants.REQUEST_CODE_EDIT_MY_PROFILE:
                // After own profile is edited, the drawer list redraws to show the changes.
                if (resultCode == RESULT_OK)
                    mMemberListAdapter.notifyDataSetChanged();
                break;

            case Constants.REQUEST_CODE_ROOM_MEMBER_CHOICE:
                // Chosen members come back as comma-separated memberCode and memberName extras,
                // read by performMemberChoice.
                if (resultCode == RESULT_OK)
                    performMemberChoice(data);
                break;

            default:
                break;
        }
    }

    @Override
    public void onRecyclerItemClick(View v, int position) {
        // The recycler passes the clicked child view; its id tells an avatar tap apart from a tap
        // on a message's resend area.
        switch (v.getId()) {
            case R.id.profile_image_member:
                performMemberProfile(position);
                break;

            case R.id.resend_layout:
                // The position is saved because the resend menu reports only the chosen entry, not
                // the row.
                mSelectedPosition = position;
                showSelectListDialog(Constants.DIALOG_SELECT_TYPE_ROOM_RESEND_CONTEXT);
                break;

            default:
                break;
        }
    }

    @Override
    public void onRecyclerItemLongClick(View v, int position) {
        switch (v.getId()) {
            case R.id.message_me:
            case R.id.message_member:
                // A long press on either side's message bubble opens the copy and delete menu for
                // that row.
                showContextMenu(position);
                break;

            default:
                break;
        }
    }

	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
		    case R.id.send:
				performSend();
				break;

            case R.id.close_layout:
                mDrawerLayout.closeDrawer(mDrawerView);
                break;

            case R.id.invite_layout:
                performInvite();
                break;

		    case R.id.leave_layout:
		        confirmLeave();
		        break;

            default:
                break;
		}
	}

    @Override
    public void onDialogClickListener(String tag, int type) {
        switch (type) {
            case Constants.DIALOG_NOTICE_REQUEST_ERROR:
            case Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE:
                finish();
                break;

            case DIALOG_NOTICE_CONFIRM_LEAVE:
                requestLeaveRoom();
                break;

            case DIALOG_NOTICE_CONFIRM_DELETE_CONTENT:
                // mSelectedPosition was stored when the menu was opened and still names the chosen
                // row.
                performDeleteContent(mSelectedPosition);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Drawer positions are offset by one because the header view added in initDrawerLayout
        // takes position 0.
        Log.i(LOG_TAG, "Drawer item position: " + (position - 1));

	    String code = mMemberList.get(position - 1);
		// Tapping own entry opens profile editing for a result, so the list can refresh; any other
		// member opens their profile, with the entryType extra added only in single rooms.
		if (code.equals(mGlobalState.mMyProfile.mCode)) {
            Intent intent = new Intent(this, MyProfileEditActivity.class);
            intent.putExtra("mode", Constants.MODE_EDIT);
            startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_MY_PROFILE);
        } else {
            Intent intent = new Intent(this, MemberProfileActivity.class);
            intent.putExtra("code", mMemberList.get(position - 1));
            if (Constants.ROOM_TYPE_SINGLE.equals(mGlobalState.mRoomData.mRoomType))
                intent.putExtra("entryType", Constants.ROOM_ENTRY_TYPE_PROFILE);
            startActivity(intent);
        }
    }

    @Override
    public void onDialogItemClickListener(String tag, int selectType, int position) {
        switch (selectType) {
            case Constants.DIALOG_SELECT_TYPE_ROOM_TEXT_CONTEXT:
                performSelectTextContext(position);
                break;

            case Constants.DIALOG_SELECT_TYPE_ROOM_RESEND_CONTEXT:
                performSelectResendContext(position);
                break;

            default:
                break;
        }
    }

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setHomeAsUpIndicator(R.drawable.img_back);
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void initLayout() {
        RecyclerView recyclerView = findViewById(R.id.recycler);
        // Stack-from-end keeps the newest messages at the bottom and in view.
        mRecyclerAdapter = new RoomRecyclerAdapter(this, mItemList, this);
        recyclerView.setAdapter(mRecyclerAdapter);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(mLayoutManager);

		mMessageEdit = findViewById(R.id.message_edit);
		mSendButton = findViewById(R.id.send);
		mSendButton.setOnClickListener(this);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerView = findViewById(R.id.drawer);
	}

	private void initDrawerLayout() {
        // The header holds the close and invite buttons; it is added with isSelectable false so
        // that it produces no item clicks, and it is added before setAdapter is called.
        View headerView = getLayoutInflater().inflate(R.layout.room_drawer_list_header, null);

        LinearLayout closeLayout = headerView.findViewById(R.id.close_layout);
        closeLayout.setOnClickListener(this);

        LinearLayout inviteLayout = headerView.findViewById(R.id.invite_layout);
        inviteLayout.setOnClickListener(this);

        ListView memberListView = findViewById(R.id.member_list);
        memberListView.addHeaderView(headerView, null, false);

        // The member adapter is created here, so initDrawerLayout must run before initData, whose
        // setMemberList fills it; every call site keeps that order.
        mMemberListAdapter = new RoomMemberListAdapter(this);
        memberListView.setAdapter(mMemberListAdapter);
        memberListView.setOnItemClickListener(this);

		LinearLayout leaveLayout = findViewById(R.id.leave_layout);
        leaveLayout.setOnClickListener(this);
	}

	/**
	 * Copies the room identity from the launching intent into GlobalState.mRoomData, then loads
	 * the stored room, members, owner and messages. A missing room key means a new room that the
	 * user owns, stored as an empty string so the later isEmpty checks work.
	 */
	private void initData() {
		Intent intent = getIntent();
		if(intent != null) {
            mGlobalState.mRoomData.mMemberCode = intent.getStringExtra("memberCode");
            mGlobalState.mRoomData.mMemberName = intent.getStringExtra("memberName");
            mGlobalState.mRoomData.mRoomKey = intent.getStringExtra("roomKey");
            mGlobalState.mRoomData.mRoomType = intent.getStringExtra("roomType");
            mConnectionsGroupName = intent.getStringExtra("connectionsGroupName");
            mConnectionsGroupCode = intent.getStringExtra("connectionsGroupCode");
            if (mGlobalState.mRoomData.mRoomKey == null) {
                mGlobalState.mRoomData.mRoomKey = "";
                mOwnerCode = mGlobalState.mMyProfile.mCode;
            }
            if (mGlobalState.mRoomData.mRoomType == null)
                mGlobalState.mRoomData.mRoomType = "";
            if (mGlobalState.mRoomData.mMemberName != null) {
                // Connections groups are titled with the group name and other rooms with the
                // member name string; group rooms are retitled with their member count later in
                // setMemberList.
                if (Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(mGlobalState.mRoomData.mRoomType))
                    setTitle(mConnectionsGroupName);
                else
                    setTitle(mGlobalState.mRoomData.mMemberName);
            }
			// When the screen is opened from a notification, the member codes are taken from the
			// stored room rather than the intent, and the result becomes RESULT_OK.
			if (Constants.ACTION_FROM_NOTIFICATION.equals(intent.getAction())) {
				Room room = mRoomHelper.queryRoom(mGlobalState.mRoomData.mRoomKey);
				mGlobalState.mRoomData.mMemberCode = room.mMemberCode;
				mResultCode = RESULT_OK;
			}
		}

        // mRoom is loaded before setMemberList, which reads its code and name lists to build the
        // name map.
        if (!mGlobalState.mRoomData.mRoomKey.isEmpty())
            mRoom = mRoomHelper.queryRoom(mGlobalState.mRoomData.mRoomKey);

        setMemberList();
		queryRoomOwnerCode(mGlobalState.mRoomData.mRoomKey);
		queryRoomContentList();
	}

	private void showNoticeDialog(String notice, int noticeType, int buttonType) {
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
     * Remembers the pressed row in mSelectedPosition before showing the copy and delete list,
     * which answers through onDialogItemClickListener.
     */
    private void showContextMenu(final int position) {
        Message message = mItemList.get(position);

        mSelectedPosition = position;
        showSelectListDialog(Constants.DIALOG_SELECT_TYPE_ROOM_TEXT_CONTEXT);
    }

    /**
     * memberSize includes own entry, since mMemberList holds own code first. With 2 or more, the
     * formatted title is coloured from one past the first space to the end; with no space, indexOf
     * gives -1 and the colour starts at 0, covering the whole title.
     */
    private void setTitleForGroup(int memberSize) {
        if (memberSize > 1) {
            String roomName = String.format(getString(R.string.room_title_group), memberSize);
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
            SpannableString spannableString = new SpannableString(roomName);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.very_light_blue)), roomName.indexOf(" ") + 1, roomName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableBuilder.append(spannableString);
            setTitle(spannableBuilder);
        } else {
            setTitle(getString(R.string.room_title_no_member));
        }
    }

    private void setMemberList() {
        // Own code goes first and room member codes follow in comma-list order, so a code string
        // "11,22" gives own code, 11, 22.
        mMemberList.add(0, mGlobalState.mMyProfile.mCode);
        if (!mGlobalState.mRoomData.mMemberCode.isEmpty()) {
            // The -1 limit keeps empty entries, so "11,,22" or a trailing comma puts empty codes
            // into the list.
            String[] codeArray = mGlobalState.mRoomData.mMemberCode.split(",", -1);
            for (int i = 0; i < codeArray.length; i++)
                mMemberList.add(codeArray[i]);
        }
        if (mRoom != null) {
            String[] roomCodeArray = mRoom.mMemberCode.split(",", -1);
            String[] roomNameArray = mRoom.mMemberName.split(",", -1);
            mMemberNameMap.clear();
            // Codes and names are paired by position from the stored room; the loop runs over the
            // names, so the code list must be at least as long.
            for (int i = 0; i < roomNameArray.length; i++)
                mMemberNameMap.put(roomCodeArray[i], roomNameArray[i]);
        }
        mMemberListAdapter.setMemberNameMap(mMemberNameMap);
        mMemberListAdapter.clear();
        mMemberListAdapter.addAll(mMemberList);
        mMemberListAdapter.notifyDataSetChanged();
        // Only plain group rooms show the member count as their title.
        if (Constants.ROOM_TYPE_GROUP.equals(mGlobalState.mRoomData.mRoomType)) {
            setTitleForGroup(mMemberList.size());
        }
    }

	private void setUnreadMessageToRead() {
		StringBuilder builder = new StringBuilder();
		for(int i = mItemList.size() - 1; i >= 0; i--) {
			if(!mItemList.get(i).mIsMyMessage && !mItemList.get(i).mIsReadMe) {
				builder.append(mItemList.get(i).mMessageKey);
				builder.append("\u0018");
				// A row whose unread count already equals UNREAD_ZERO is also marked read in the
				// database.
				if(mItemList.get(i).mUnreadCount.compareTo(Constants.UNREAD_ZERO) == 0)
					mRoomHelper.updateRoomContentReadMe(mItemList.get(i).mRoomKey, mItemList.get(i).mMessageKey);
			} else if (mItemList.get(i).mIsReadMe && !mItemList.get(i).mMessageKey.equals(Constants.CONTENT_TYPE_EXIT_ROOM) && !mItemList.get(i).mMessageKey.equals(Constants.CONTENT_TYPE_INVITE_ROOM)){
				break;
			}
		}

		if (builder.toString().length() != 0)
			requestMessageRead(builder.toString().substring(0, builder.toString().length() - 1));
	}

    private void setUnreadMessageToReadOnlyLocal(ResponsePacket response) {
        String[] responseArray = response.Data.split("\u0019");
        Log.i(LOG_TAG, "Response array size: " + responseArray.length);

        for (int i = 0; i < responseArray.length; i++) {
            String[] data = responseArray[i].split("\u0018", -1);
            mRoomHelper.updateRoomContentReadMe(data[0], data[1], Constants.YES, data[2]);

            int index = findItem(data[1]);
            if (index == -1)
                continue;

            Message item = mItemList.get(index);
            item.mIsReadMe = true;
            int unreadCount = Integer.parseInt(mItemList.get(index).mUnreadCount);
            item.mUnreadCount = String.valueOf(unreadCount - 1);

            mItemList.set(index, item);
        }
        mRecyclerAdapter.setItem(mItemList);
        mRecyclerAdapter.notifyDataSetChanged();

        mResultCode = RESULT_OK;
    }

	/**
	 * Only a non-empty key is looked up; a new room keeps the owner code set in initData.
	 */
	private void queryRoomOwnerCode(String roomKey) {
        if (roomKey != null && !roomKey.isEmpty())
		    mOwnerCode = mRoomHelper.queryRoomOwnerCode(roomKey);
	}

	/**
	 * The list is cleared, then replaced by the database's list for the room; the adapter gets the
	 * new list and read receipts are sent only when there are rows.
	 */
	private void queryRoomContentList() {
		mItemList.clear();
		if (!mGlobalState.mRoomData.mRoomKey.isEmpty()) {
			mItemList = mRoomHelper.queryRoomContentList(mGlobalState.mRoomData.mRoomKey);
			if (mItemList.size() > 0) {
				setUnreadMessageToRead();
                mRecyclerAdapter.setItem(mItemList);
                mRecyclerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Searches from the newest row backwards and returns the last index whose message key equals
	 * messageKey, or -1 when none matches.
	 */
	private int findItem(String messageKey) {
		int index = -1;
		Message item;
		for (int i = mItemList.size() - 1; i >= 0; i--) {
			item = mItemList.get(i);
			if (item.mMessageKey.compareTo(messageKey) == 0) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Splitting with no limit drops trailing empty strings; the whole list is then pushed back
	 * into the adapter.
	 */
	private void updateMemberList(Intent data) {
        String[] codeArray = data.getStringExtra("memberCode").split(",");
        for (int i = 0; i < codeArray.length; i++)
            mMemberList.add(codeArray[i]);
        mMemberListAdapter.clear();
        mMemberListAdapter.addAll(mMemberList);
        mMemberListAdapter.notifyDataSetChanged();
    }

	private void confirmLeave() {
	    // A room with no key has nothing on the server to leave, so the screen just closes.
	    if (mGlobalState.mRoomData.mRoomKey.isEmpty()) {
	        finish();
	        return;
        }
		showNoticeDialog(getString(R.string.room_exit_confirm), DIALOG_NOTICE_CONFIRM_LEAVE, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
	}

	/**
	 * Applies a successful send reply. The placeholder found through the UUID in mSendMessageMap
	 * is replaced by the server's message, the row is saved with updateSendMessage, and a read
	 * receipt is sent for the message. The room key from the reply becomes the open room's key.
	 */
	private void performSendMessageResponse(String uuid, Message message) {
		mGlobalState.mRoomData.mRoomKey = message.mRoomKey;

		if(mSendMessageMap.get(uuid) != null) {
		    if (mIsResend) {
		        mIsResend = false;

                // On a resend, the confirmed message is appended before the old row is removed;
                // appending at the end leaves index valid, and the removal then moves the message
                // to the end of the list.
                int index = mSendMessageMap.get(uuid);
                mItemList.add(message);
                mItemList.remove(index);
                mRoomHelper.updateRoomLatestMessage(message.mRoomKey, message.mMessage, message.mDate);

                // When the row before the new one has the same formatted date and the same sender
                // side, its date label is blanked, so only the latest row in such a run keeps it.
                if (mItemList.size() > 1 && message.mMessageItemDate.equals(mItemList.get(mItemList.size() - 2).mMessageItemDate) && message.mIsMyMessage == mItemList.get(mItemList.size() - 2).mIsMyMessage)
                    mItemList.get(mItemList.size() - 2).mMessageItemDate = "";
            } else {
                int index = mSendMessageMap.get(uuid);
                // index > 0 guards the index - 1 look-up for the first row.
                if (mItemList.size() > 1 && index > 0 && message.mMessageItemDate.equals(mItemList.get(index - 1).mMessageItemDate) && message.mIsMyMessage == mItemList.get(index - 1).mIsMyMessage)
                    mItemList.get(index - 1).mMessageItemDate = "";
			    mItemList.set(index, message);
            }
			mSendMessageMap.remove(uuid);
		}
		mRoomHelper.updateSendMessage(message, uuid);
		requestMessageRead(message.mMessageKey);
		mMessageEdit.setText("");
        mRecyclerAdapter.setItem(mItemList);
        mRecyclerAdapter.notifyDataSetChanged();
	}

	/**
	 * Appends a message from someone else only when it belongs to the open room, then scrolls to
	 * it and sends its read receipt.
	 */
	private void performReceiveMessage(Message message) {
		if(mGlobalState.mRoomData.mRoomKey.compareTo(message.mRoomKey) == 0) {
            if (mItemList.size() > 0 && message.mMessageItemDate.equals(mItemList.get(mItemList.size() - 1).mMessageItemDate) && message.mIsMyMessage == mItemList.get(mItemList.size() - 1).mIsMyMessage)
                mItemList.get(mItemList.size() - 1).mMessageItemDate = "";
			mItemList.add(message);
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
			mLayoutManager.scrollToPosition(mItemList.size() - 1);
			requestMessageRead(message.mMessageKey);
		}
	}

	private void performReceivedRead(ResponsePacket response) {
		if(response.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
			String[] responseArray = response.Data.split("\u0019");
			Log.i(LOG_TAG, "Response array size: " + responseArray.length);

            for (int i = 0; i < responseArray.length; i++) {
				String[] data = responseArray[i].split("\u0018", -1);
				if (data.length != 0 && !data[0].isEmpty()) {
					Message message = mRoomHelper.queryRoomContent(data[0], data[1]);
					if (Constants.UNREAD_ZERO.equals(message.mUnreadCount)) {
						int index = findItem(data[1]);
						if (index != -1) {
                            Message item = mItemList.get(index);
                            item.mIsReadMe = true;
                            item.mUnreadCount = Constants.UNREAD_ZERO;
                            mItemList.set(index, item);
                            mRecyclerAdapter.setItem(mItemList);
                            mRecyclerAdapter.notifyDataSetChanged();
                        }
					} else {
                        int index = findItem(data[1]);
                        if (index != -1) {
                            Message item = mItemList.get(index);
                            item.mIsReadMe = true;
                            item.mUnreadCount = data[2];
                            mItemList.set(index, item);
                            mRecyclerAdapter.setItem(mItemList);
                            mRecyclerAdapter.notifyDataSetChanged();
                        }
                    }
				}
			}
			mResultCode = RESULT_OK;
		}
	}

	/**
	 * Sends the typed text. A placeholder row with progress status is added at once and stored
	 * with its room in the database, and its UUID maps to its index in mSendMessageMap.
	 */
	private void performSend() {
		if(mMessageEdit.length() > 0) {

            // Without a service or own code no request can be built, so a network-error notice is
            // shown; its button closes the screen.
            if (mGlobalState.mService == null || mGlobalState.mRoomData.mMyCode == null || mGlobalState.mRoomData.mMyCode.isEmpty()) {
                showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
                return;
            }

			mInputMessage = mMessageEdit.getText().toString();
			// The UUID combines own code, which must parse as a long, with the current time in
			// milliseconds; its string is the message key until the reply, and the requestValue
			// that ties the reply to the row.
			UUID uuid = new UUID(Long.parseLong(mGlobalState.mRoomData.mMyCode), System.currentTimeMillis());
			Message message = new Message();
			String roomKey;

			// With a known room the text is sent right away; otherwise the send waits for
			// performRoomInfo.
			if (!mGlobalState.mRoomData.mRoomKey.isEmpty()) {
				message.mRoomKey = mGlobalState.mRoomData.mRoomKey;
				roomKey = message.mRoomKey;
				requestSendMessage(mInputMessage, uuid.toString());
			} else {
			    // No room yet: use a temporary key until the server sends the room info
			    roomKey = "T" + mGlobalState.mRoomData.mMemberCode.replace(",", "");
				// Member codes "11,22" give the temporary key "T1122"; performRoomInfo later
				// passes the same digits without the T to alterTableName.
				message.mRoomKey = roomKey;
			}

			message.mMessageKey = uuid.toString();
			message.mMemberCode = mGlobalState.mRoomData.mMemberCode;
			message.mMessage = mInputMessage;
			message.mDate = DateUtils.getCurrentDateFormat(getString(R.string.format_date_messenger_server));
			message.mIsMyMessage = true;
			message.mIsReadMe = false;
            message.mMessageStatus = Constants.MESSAGE_STATUS_PROGRESS;
			message.mMemberName = mGlobalState.mRoomData.mMyName;
            mItemList.add(message);
			mSendMessageMap.put(uuid.toString(), mItemList.size() - 1);
			String roomName;
			if (Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(mGlobalState.mRoomData.mRoomType))
			    roomName = mConnectionsGroupName;
			else
			    roomName = mGlobalState.mRoomData.mMemberName;
            Room room = new Room();
            room.mRoomKey = roomKey;
            room.mMemberCode = mGlobalState.mRoomData.mMemberCode;
            room.mMemberName = mGlobalState.mRoomData.mMemberName;
            room.mRoomName = roomName;
            room.mMessage = message.mMessage;
            room.mDate = message.mDate;
            room.mUnReadCount = message.mUnreadCount;
            room.mRoomType = mGlobalState.mRoomData.mRoomType;
			// The room and its first row are written locally before the server is asked, so the
			// message survives even if the request fails and the reply finds the temporary room.
			mRoomHelper.createRoom(room, mGlobalState.mRoomData);
			mRoomHelper.insertRoomContent(message, true);
			// Room info is requested only after the local room and row exist; its reply triggers
			// the deferred send.
			if (mGlobalState.mRoomData.mRoomKey.isEmpty())
				requestRoomInfo(Protocol.ROOM_INFO, uuid.toString(), roomKey);
			mMessageEdit.setText("");
            mRecyclerAdapter.setItem(mItemList);
            mLayoutManager.scrollToPosition(mItemList.size() - 1);
            mRecyclerAdapter.notifyDataSetChanged();
			mResultCode = RESULT_OK;
		}
	}

	/**
	 * Resends a failed row under its original message key. If the room still has no key, room info
	 * is requested with the row's stored temporary key and the send follows in performRoomInfo.
	 * mIsResend makes the success reply move the row to the end.
	 */
	private void performResend(int position) {
        Message message = mItemList.get(position);
        mInputMessage = message.mMessage;
        if (!mGlobalState.mRoomData.mRoomKey.isEmpty()) {
            requestSendMessage(mInputMessage, message.mMessageKey);
        } else {
            requestRoomInfo(Protocol.ROOM_INFO, message.mMessageKey, message.mRoomKey);
        }
        mSendMessageMap.put(message.mMessageKey, position);
        mResultCode = RESULT_OK;
        mIsResend = true;
    }

	private void performMemberProfile(int position) {
        Intent intent = new Intent(this, MemberProfileActivity.class);
        intent.putExtra("code", mItemList.get(position).mMemberCode);
        if (Constants.ROOM_TYPE_SINGLE.equals(mGlobalState.mRoomData.mRoomType))
            intent.putExtra("entryType", Constants.ROOM_ENTRY_TYPE_PROFILE);
        startActivity(intent);
    }

	private void performRoomInfo(ResponsePacket response) {
		String uid = response.requestValue;
		String[] responseArray = response.Data.split("\u0019");
		Log.i(LOG_TAG, "Received Room Info - Response array size: " + responseArray.length);

        String[] roomInfo = responseArray[0].split("\u0018", -1);
		if(roomInfo[0].equals(mGlobalState.mRoomData.mRoomKey)) {
            mOwnerCode = roomInfo[3];
			if(mGlobalState.mRoomData.mRoomKey.length() > 0 ) {
			    if (mRoomHelper.alterTableName(mGlobalState.mRoomData.mMemberCode.replace(",", ""), mGlobalState.mRoomData.mRoomKey)) {
                    mRoomHelper.updateRoomContentTempRoomKey(mGlobalState.mRoomData.mRoomKey);
                }
                requestSendMessage(mInputMessage, uid);	
			}
		}
	}

    private void performMessageResponse(ResponsePacket response) {
        String[] data = response.Data.split("\u0018", -1);

        Message message = new Message();
        message.mRoomKey = data[0];
        message.mMessageKey = data[1];
        message.mMemberCode = data[2];
        message.mMessage = data[3];
        message.mMemberCount = data[4];
        message.mUnreadCount = data[5];
        message.mDate = data[6];
        message.mMemberName = data[7];
        message.mProfileUrl = data[8];
        message.mIsReadMe = true;
        message.mMessageStatus = Constants.MESSAGE_STATUS_SUCCESS;

        long timeMillis = DateUtils.dateFormatToMillis(message.mDate, getString(R.string.format_date_messenger_server));
        message.mMessageItemDate = DateUtils.millisToDateFormat(timeMillis, getString(R.string.format_date_sent));

        if (data[2].equals(mGlobalState.mRoomData.mMyCode)) {
            message.mIsMyMessage = true;
            performSendMessageResponse(response.requestValue, message);
        } else {
            message.mIsMyMessage = false;
            if(mIsActivityStop) {
                message.mIsReadMe = false;
                if (mGlobalState.mRoomData.mRoomKey.compareTo(message.mRoomKey) == 0)
                    mReceivedMessageList.add(message);
            } else {
                performReceiveMessage(message);
            }
        }
    }

	/**
	 * The records are the room fields, then the leaving member's code and name. If that member is
	 * the user, the room is deleted and the screen closes; otherwise an exit notice row is added
	 * and the member is removed from the lists.
	 */
	private void performRoomLeaveResponse(ResponsePacket response) {
		String[] responseArray = response.Data.split("\u0019");
		Log.i(LOG_TAG, "Received Room leave - Response array size: " + responseArray.length);

        // Without the room and the member who left, nothing is done.
        if (responseArray.length < 2 || responseArray[0].isEmpty())
            return;

        String[] roomArray = responseArray[0].split("\u0018");
        String[] memberArray = responseArray[1].split("\u0018");

        if(memberArray[0].equals(mGlobalState.mRoomData.mMyCode)) {
            performLeaveThisRoom();
        } else if (mGlobalState.mRoomData.mRoomKey.equals(roomArray[0])) {
            Message message = new Message();
            message.mRoomKey = roomArray[0];
            message.mMessageKey = Constants.CONTENT_TYPE_EXIT_ROOM;
            message.mMemberCode = memberArray[0];
            message.mMemberName = memberArray[1];
            message.mDate = roomArray[2];
            message.mIsMyMessage = true;
            message.mIsReadMe = true;
            mItemList.add(message);
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
            mLayoutManager.scrollToPosition(mItemList.size() - 1);

            // The member is removed from both the list and the name map, then the adapter is
            // refilled from the list.
            mMemberList.remove(memberArray[0]);
            mMemberNameMap.remove(memberArray[0]);
            mMemberListAdapter.clear();
            mMemberListAdapter.addAll(mMemberList);
            mMemberListAdapter.notifyDataSetChanged();

            if (Constants.ROOM_TYPE_GROUP.equals(mGlobalState.mRoomData.mRoomType)) {
                setTitleForGroup(mMemberList.size());
            }

            // When the owner leaves a connections group, the room is retitled by its count and
            // treated as a plain group from then on.
            if(Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(mGlobalState.mRoomData.mRoomType) && (mOwnerCode.equals(memberArray[0]))) {
                setTitleForGroup(mMemberList.size());
                mGlobalState.mRoomData.mRoomType = Constants.ROOM_TYPE_GROUP;
            }
        }
    }

	/**
	 * In a connections group with a known owner, only the owner may invite; others get a notice.
	 * Otherwise the current member list is handed over through GlobalState and the choice screen
	 * opens; its result arrives in onActivityResult.
	 */
	private void performInvite() {
	    mDrawerLayout.closeDrawer(mDrawerView);

        if (Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(mGlobalState.mRoomData.mRoomType) && !mOwnerCode.isEmpty() && !mGlobalState.mMyProfile.mCode.equals(mOwnerCode)) {
            showNoticeDialog(getString(R.string.room_invite_no_owner_message), DIALOG_NOTICE_INVITE_NO_OWNER, Constants.DIALOG_NOTICE_BUTTON_OK);
        } else {
            mGlobalState.mRoomMemberList = mMemberList;
            Intent intent = new Intent(this, RoomMemberChoiceActivity.class);
            intent.putExtra("mode", 1);
            intent.putExtra("roomType", mGlobalState.mRoomData.mRoomType);
            intent.putExtra("connectionsGroupName", mConnectionsGroupName);
            startActivityForResult(intent, Constants.REQUEST_CODE_ROOM_MEMBER_CHOICE);
        }
    }

	/**
	 * The records are the room fields, then one code and name pair per joined member. Each member
	 * is added to the lists, an invite notice row is added with the members joined by commas, and
	 * the shared code and name strings are extended.
	 */
	private void performRoomJoin(ResponsePacket response) {
		String[] responseArray = response.Data.split("\u0019");
		Log.i(LOG_TAG, "Received Room Join - Response array size: " + responseArray.length);

        if (responseArray.length != 0 && !responseArray[0].isEmpty()) {
            String[] roomInfo = responseArray[0].split("\u0018");
            if (mGlobalState.mRoomData.mRoomKey.equals(roomInfo[0])) {
                String memberCode;
                String memberName;
                StringBuilder codeBuilder = new StringBuilder();
                StringBuilder nameBuilder = new StringBuilder();
                for (int i = 1; i < responseArray.length; i++) {
                    String[] memberArray = responseArray[i].split("\u0018", -1);
                    codeBuilder.append(memberArray[0]);
                    codeBuilder.append(",");
                    nameBuilder.append(memberArray[1]);
                    nameBuilder.append(",");

                    mMemberList.add(memberArray[0]);
                    mMemberNameMap.put(memberArray[0], memberArray[1]);
                }
                // The trailing comma is cut off; two records with codes 22 and 33 give "22,33".
                memberCode = codeBuilder.toString().substring(0, codeBuilder.length() - 1);
                memberName = nameBuilder.toString().substring(0, nameBuilder.length() - 1);

                mMemberListAdapter.clear();
                mMemberListAdapter.addAll(mMemberList);
                mMemberListAdapter.notifyDataSetChanged();

                Message message = new Message();
                message.mRoomKey = roomInfo[0];
                message.mMessageKey = Constants.CONTENT_TYPE_INVITE_ROOM;
                message.mMemberCode = memberCode;
                message.mMemberName = memberName;
                message.mDate = roomInfo[3];
                message.mIsMyMessage = true;
                message.mIsReadMe = true;
                mItemList.add(message);
                mRecyclerAdapter.notifyDataSetChanged();
                mLayoutManager.scrollToPosition(mItemList.size() - 1);

                if (Constants.ROOM_TYPE_GROUP.equals(mGlobalState.mRoomData.mRoomType))
                    setTitleForGroup(mMemberList.size());

                // The joined members are added to the open room's lists, whoever invited them.
                mGlobalState.mRoomData.mMemberCode = mGlobalState.mRoomData.mMemberCode + "," + memberCode;
                mGlobalState.mRoomData.mMemberName = mGlobalState.mRoomData.mMemberName + "," + memberName;
            }
        }
    }

	/**
	 * Builds the combined member strings as current, a comma, then chosen, so current "11" and
	 * chosen "22,33" give "11,22,33". With a room key, an invite is sent and the lists change when
	 * the join reply arrives; without one, the lists and shared strings are updated at once.
	 */
	private void performMemberChoice(Intent data) {
        if (data != null) {
            StringBuilder builder = new StringBuilder(mGlobalState.mRoomData.mMemberName);
            builder.append(",");
            builder.append(data.getStringExtra("memberName"));
            mBackupRoomMemberName = builder.toString();
            builder.delete(0, builder.length());
            builder.append(mGlobalState.mRoomData.mMemberCode);
            builder.append(",");
            builder.append(data.getStringExtra("memberCode"));
            mBackupRoomMemberCode = builder.toString();
            if (mGlobalState.mRoomData.mRoomKey != null && !mGlobalState.mRoomData.mRoomKey.isEmpty()) {
                requestInvite(data);
            } else {
                updateMemberList(data);
                if (Constants.ROOM_TYPE_GROUP.equals(mGlobalState.mRoomData.mRoomType))
                    setTitleForGroup(mMemberList.size());
                mGlobalState.mRoomData.mMemberCode = mBackupRoomMemberCode;
                mGlobalState.mRoomData.mMemberName = mBackupRoomMemberName;
            }
        }
    }

    /**
     * Entries are told apart by comparing the array text at position with the copy and delete
     * strings, not by the index value.
     */
    private void performSelectTextContext(int position) {
        String[] items = getResources().getStringArray(R.array.room_text_context);

        if (items[position].equals(getString(R.string.room_context_copy))) {
            SystemUtils.copyToClipboard(this, mItemList.get(mSelectedPosition).mMessage);
        } else if (items[position].equals(getString(R.string.room_context_delete))) {
            // Deletion asks for confirmation first; the answer arrives in onDialogClickListener,
            // which calls performDeleteContent.
            showNoticeDialog(getString(R.string.room_notice_confirm_delete), DIALOG_NOTICE_CONFIRM_DELETE_CONTENT, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
        }
    }

    private void performSelectResendContext(int position) {
        String[] items = getResources().getStringArray(R.array.room_resend_context);

        // Unlike the text menu, delete here runs without confirmation.
        if (items[position].equals(getString(R.string.room_context_delete))) {
            performDeleteContent(mSelectedPosition);
        } else if (items[position].equals(getString(R.string.room_context_resend))) {
            performResend(mSelectedPosition);
        }
    }

    /**
     * Removes the row from the database and the list. When it was the last row, the room's latest
     * message is reset from the newest remaining stored row.
     */
    private void performDeleteContent(int position) {
        String roomKey = mItemList.get(position).mRoomKey;
        String messageKey = mItemList.get(position).mMessageKey;
        mRoomHelper.deleteRoomContent(roomKey, messageKey);
        if (position == mItemList.size() - 1) {
            Message message = mRoomHelper.queryRoomContentLatestMessage(roomKey);
            mRoomHelper.updateRoomLatestMessage(roomKey, message.mMessage, message.mDate);
        }
        mItemList.remove(position);
        mRecyclerAdapter.notifyDataSetChanged();
        mResultCode = RESULT_OK;
    }

    /**
     * Marks a pending send as failed when there is no room key yet or the reply's room code
     * matches the open room. The row is found through the UUID in requestValue, and a UUID not in
     * mSendMessageMap is ignored. The failed status is also saved to the database.
     */
    private void performSendMessageFail(ResponsePacket response) {
        if (mGlobalState.mRoomData.mRoomKey.isEmpty() || mGlobalState.mRoomData.mRoomKey.equals(response.roomCode)) {
            String uuid = response.requestValue;
            Integer positionInteger = mSendMessageMap.get(uuid);
            if(positionInteger != null) {
                int index = mSendMessageMap.get(uuid);
                Message message = mItemList.get(index);
                message.mMessageStatus = Constants.MESSAGE_STATUS_FAIL;
                mItemList.set(index, message);
                mRecyclerAdapter.notifyDataSetChanged();
                mSendMessageMap.remove(uuid);
                mRoomHelper.updateRoomContentMessageStatus(response.roomCode, uuid, Constants.MESSAGE_STATUS_FAIL);
            }
        }
    }

    /**
     * The room is deleted before finish() because finish blanks the shared room key; afterwards a
     * broadcast with ACTION_UPDATE_ROOM_LIST and the new-list flag is sent.
     */
    private void performLeaveThisRoom() {
        mRoomHelper.deleteRoom(mGlobalState.mRoomData.mRoomKey);
        finish();
        Intent updateRoomIntent = new Intent(Constants.ACTION_UPDATE_ROOM_LIST);
        updateRoomIntent.putExtra("updateRoomList", Constants.UPDATE_ROOM_LIST_NEW_LIST);
        sendBroadcast(updateRoomIntent);
    }

    /**
     * The row to resend is the selected one during a resend, otherwise the newest row. The send
     * button stays disabled until the recreate reply or a request failure, and the packet type is
     * saved so that performReceivedRoomRecreate repeats the matching request.
     */
    private void performRoomRecreate(ResponsePacket response) {
        Message message;
        if (mIsResend)
            message = mItemList.get(mSelectedPosition);
        else
            message = mItemList.get(mItemList.size() - 1);
        mSendButton.setEnabled(false);
        requestRoomInfo(Protocol.ROOM_RECREATE, message.mMessageKey, message.mRoomKey);
        mBackupPacket = response.packetType;
    }

    /**
     * Merges the messages buffered while stopped, one by one, with the same date blanking against
     * the last row. It then sends read receipts for them and cancels the message notification;
     * nothing happens when the buffer is empty.
     */
    private void performReceivedMessageWhenStop() {
        Log.i(LOG_TAG, "Received Message When Stop - Size: " + mReceivedMessageList.size());
        if(mReceivedMessageList.size() != 0) {
            for(int i = 0; i < mReceivedMessageList.size(); i++) {
                if (mItemList.size() > 0 && mReceivedMessageList.get(i).mMessageItemDate.equals(mItemList.get(mItemList.size() - 1).mMessageItemDate) && mReceivedMessageList.get(i).mIsMyMessage == mItemList.get(mItemList.size() - 1).mIsMyMessage)
                    mItemList.get(mItemList.size() - 1).mMessageItemDate = "";
                mItemList.add(mReceivedMessageList.get(i));
            }
            setUnreadMessageToRead();
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
			mLayoutManager.scrollToPosition(mItemList.size() - 1);

            mReceivedMessageList.clear();
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(Constants.NOTIFICATION_ID_MESSAGE);
		}
    }

    /**
     * After the room is recreated, repeats the request that failed: the message with the UUID in
     * requestValue, or the saved invite data.
     */
    private void performReceivedRoomRecreate(ResponsePacket response) {
        mSendButton.setEnabled(true);

        if (Protocol.MESSAGE_MAN_SEND.equals(mBackupPacket)) {
            String uid = response.requestValue;
            requestSendMessage(mInputMessage, uid);
        } else if (Protocol.ROOM_JOIN.equals(mBackupPacket)) {
            requestInviteAfterRoomRecreate();
        }
    }

    private void parseFirstLevelList(String responseData) {
        String[] responseArray = responseData.split("\u0019");
        Log.i(LOG_TAG, "Response array size: " + responseArray.length);

        ArrayList<FirstLevel> firstLevelList = new ArrayList<>();
        Map<String, Integer> firstLevelMap = new LinkedHashMap<>();

        for(int i = 0; i < responseArray.length; i++) {
            String[] data = responseArray[i].split("\u0018", -1);
            if(data.length == 0 || data[0].isEmpty()) {
                continue;
            }

            FirstLevel item = new FirstLevel();
            item.mCode = data[0];
            item.mName = data[1];
            item.mMobile = data[2];
            item.mCompany = data[3];
            item.mDuty = data[4];
            item.mRole = data[5];
            item.mLevel = data[6];
            item.mBrief = data[7];
            item.mKeyWord = data[8];
            item.mConnectionCount = data[9];
            item.mGrade = data[10];
            item.mLinkManName = data[11];
            item.mSex = data[12];
            item.mProfileUrl = data[13];

            firstLevelList.add(item);

            // If a code appears more than once, only its first position in the list is kept.
            if(firstLevelMap.get(item.mCode) == null)
                firstLevelMap.put(item.mCode, firstLevelList.size() - 1);
        }

        mGlobalState.mFirstLevelList = firstLevelList;
        mGlobalState.mFirstLevelMap = firstLevelMap;
    }

    /**
     * Both payload builders return the same fixed text; the builder adds nothing to it.
     */
    private String makeMyProfileData() {
        StringBuilder builder = new StringBuilder("1");

        return builder.toString();
    }

    private String makeFirstLevelData() {
        StringBuilder builder = new StringBuilder("1");

        return builder.toString();
    }

	private void requestInvite(Intent data) {
		try {
			RequestPacket request = new RequestPacket();
			request.packetType = Protocol.ROOM_JOIN;
            request.roomCode = mGlobalState.mRoomData.mRoomKey;
            String[] codeArray = data.getStringExtra("memberCode").split(",");
            String[] nameArray = data.getStringExtra("memberName").split(",");
            StringBuilder builder = new StringBuilder();
			for (int i = 0; i < codeArray.length; i++) {
			    builder.append(codeArray[i]);
                builder.append("\u0018");
                builder.append(nameArray[i]);
                builder.append("\u0019");
            }
			request.Data = builder.toString().substring(0, builder.length() - 1);
			mBackupInviteData = request.Data;
			mGlobalState.mService.sendMessage(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void requestInviteAfterRoomRecreate() {
		try {
			RequestPacket request = new RequestPacket();
			request.packetType = Protocol.ROOM_JOIN;
			request.roomCode = mGlobalState.mRoomData.mRoomKey;
			request.Data = mBackupInviteData;
			mGlobalState.mService.sendMessage(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void requestRoomInfo(String packetType, String uuid, String roomCode) {
		try {
			RequestPacket request = new RequestPacket();
			request.packetType = packetType;
			request.requestValue = uuid;
			request.roomCode = roomCode;
			String[] codeArray = mGlobalState.mRoomData.mMemberCode.split(",");
            String[] nameArray = mGlobalState.mRoomData.mMemberName.split(",");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < codeArray.length; i++) {
                builder.append(codeArray[i]);
                builder.append("\u0018");
                builder.append(nameArray[i]);
                builder.append("\u0019");
            }
            String memberData = builder.toString().substring(0, builder.length() - 1);
            builder.delete(0, builder.length());
            if (Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(mGlobalState.mRoomData.mRoomType)) {
                builder.append(mConnectionsGroupName);
            } else {
                builder.append(mGlobalState.mRoomData.mMemberName);
            }
            builder.append("\u0018");
            builder.append(mGlobalState.mRoomData.mRoomType);
            if (Constants.ROOM_TYPE_CONNECTIONS_GROUP.equals(mGlobalState.mRoomData.mRoomType)) {
                builder.append("\u0018");
                builder.append(mConnectionsGroupCode);
            }
            builder.append("\u0019");
            builder.append(memberData);
			request.Data = builder.toString();
			mGlobalState.mService.sendMessage(request);
		} catch (Exception e) {
			e.printStackTrace();
			// Re-enables the send button that performRoomRecreate disabled, since the reply it
			// waits for will not come.
			mSendButton.setEnabled(true);
		}
	}

	/**
	 * The message is addressed to the open room's key; requestValue carries the UUID that later
	 * replies use to find the placeholder row.
	 */
	private void requestSendMessage(String msg, String uid) {
		try {
			RequestPacket request = new RequestPacket();
			request.packetType = Protocol.MESSAGE_MAN_SEND;
			request.requestValue = uid;
			request.roomCode = mGlobalState.mRoomData.mRoomKey;
			request.Data = msg;
			mGlobalState.mService.sendMessage(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void requestMessageRead(String requestData) {
        try {
            RequestPacket request = new RequestPacket();
            request.packetType = Protocol.MESSAGE_MAN_READ;
            request.roomCode = mGlobalState.mRoomData.mRoomKey;
            request.Data = requestData;
            mGlobalState.mService.sendMessage(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Data carries the room type; the ROOM_OUT reply is handled in performRoomLeaveResponse, which
	 * closes the screen when the leaver is the user.
	 */
	private void requestLeaveRoom() {
		try {
			RequestPacket request = new RequestPacket();
			request.packetType = Protocol.ROOM_OUT;
            request.roomCode = mGlobalState.mRoomData.mRoomKey;
			request.Data = mGlobalState.mRoomData.mRoomType;
			mGlobalState.mService.sendMessage(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Posts {"request": {packetType, UID, Data}} through VolleySingleton's queue, with
     * Common.getLine1Number as UID. Replies go to mJSONObjectListener and errors to
     * mErrorListener. A JSONException is only printed, and then no request is sent.
     */
    private void requestToBackEnd(String packetType, String data) {
        Log.i(LOG_TAG, "Packet Type: " + packetType + ",  Request Data: " + data);

        try {
            JSONObject packet = new JSONObject();
            packet.put("packetType", packetType);
            packet.put("UID", Common.getLine1Number(this));
            packet.put("Data", data);
            JSONObject request = new JSONObject();
            request.put("request", packet);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request, mJSONObjectListener, mErrorListener);
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
