/*
 * Shows the user's connections in a swipe-to-refresh RecyclerView that switches between a
 * first-level and a second-level member list, under a header holding the user's profile, group
 * rows and a search box, with a letter indexer beside the list. requestToBackEnd posts JSON
 * packets through the Volley queue. mJSONObjectListener routes each reply by packet type and
 * requestValue into parseFirstLevelList, parseSecondLevelList or parseHumanGroup, which refill
 * lists shared with the adapter and GlobalState, then rebind the adapter. mItemList is pointed at
 * the list of the shown level, and search results sit in a separate list chosen by mListMode, so
 * click handlers and activity results must index the list that matches the mode. Indexer hides are
 * scheduled on a Timer and reach the views through mHandler.
 */
package com.dorsavan.relation.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.ConnectionViewActivity;
import com.dorsavan.relation.activity.GroupManageActivity;
import com.dorsavan.relation.activity.GroupMemberActivity;
import com.dorsavan.relation.activity.GroupMessageActivity;
import com.dorsavan.relation.activity.GroupNameActivity;
import com.dorsavan.relation.activity.MemberProfileActivity;
import com.dorsavan.relation.activity.MyProfileEditActivity;
import com.dorsavan.relation.activity.PasswordActivity;
import com.dorsavan.relation.activity.PrivateManageActivity;
import com.dorsavan.relation.activity.ProfileListActivity;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.activity.RequestListActivity;
import com.dorsavan.relation.activity.RoomActivity;
import com.dorsavan.relation.activity.SearchConnectionActivity;
import com.dorsavan.relation.activity.SettingsActivity;
import com.dorsavan.relation.activity.WeddingActivity;
import com.dorsavan.relation.adapter.FirstLevelRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.BroadcastManager;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.database.RoomDatabaseHelper;
import com.dorsavan.relation.model.FirstLevel;
import com.dorsavan.relation.model.GroupItem;
import com.dorsavan.relation.model.Room;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.SoundSearcher;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the adapter, the indexer touch, swipe refresh, group row clicks and
 * long clicks, and both kinds of CommonDialogFragment callbacks, so each handler below switches on
 * a view id, request code or dialog type to tell its sources apart.
 */
public class ConnectionsFragment extends Fragment implements FirstLevelRecyclerAdapter.OnTextChangedListener, View.OnTouchListener, FirstLevelRecyclerAdapter.OnRecyclerItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, View.OnLongClickListener, CommonDialogFragment.OnDialogItemClickListener, CommonDialogFragment.OnDialogClickListener {
    private static final String TAG = "ConnectionsFragment";

    /**
     * Passed to showNoticeDialog as the notice type and matched again in onDialogClickListener,
     * where it sends the group delete.
     */
    private static final int DIALOG_NOTICE_CONFIRM_REMOVE_GROUP = 1;

    /**
     * Values of mListMode: normal shows mItemList, search shows mSearchItemList filtered from it.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SEARCH = 1;

    /**
     * Codes handled by mHandler; the first two come from the Timer tasks, the third is posted by
     * initData.
     */
    private static final int MESSAGE_INDEXER_EXPIRED = 1;
    private static final int MESSAGE_INDEXER_POPUP_EXPIRED = 2;
    private static final int MESSAGE_UPDATE_GROUP_LIST = 3;

    private Context mContext;

    private LinearLayoutManager mLinearLayoutManager;
    private FirstLevelRecyclerAdapter mRecyclerAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout mIndexerLayout;
    private LinearLayout mIndexerPopupLayout;
    private TextView mIndexerPopupText;

    /**
     * Set when a list update arrives while the fragment is detached, so that initData fetches both
     * levels once the view is built again.
     */
    private boolean mUpdateListWhenNotAttached;
    // 0: first level list, 1: second level list
    private int mLevelType = Constants.LEVEL_FIRST;
    /**
     * Index into mGroupItemList of the group last clicked or long-clicked; performConversation,
     * makeSetHumanGroupData and getGroupMemberNameEtc all read it, so it must be set before any of
     * them runs. It stays -1 until the first group click.
     */
    private int mSelectedPosition = -1;
    private int mListMode = MODE_NORMAL;

    /**
     * mFirstLevelList, mSecondLevelList and mGroupItemList are cleared and refilled in place by
     * the parse methods, so the adapter and GlobalState, which hold the same objects, see each new
     * load without being handed a new list.
     */
    private ArrayList<FirstLevel> mFirstLevelList;
    private ArrayList<FirstLevel> mSecondLevelList;
    private ArrayList<GroupItem> mGroupItemList;
    private ArrayList<FirstLevel> mSearchItemList;
    /**
     * The list the adapter shows in normal mode; it is reassigned to mFirstLevelList or
     * mSecondLevelList rather than copied, so changes through it change that level list too.
     */
    private ArrayList<FirstLevel> mItemList;
    /**
     * Maps a member code to that member's index in mFirstLevelList; also published to GlobalState.
     */
    private Map<String, Integer> mFirstLevelMap;
    /**
     * Map each index letter (a Hangul initial sound or the name's first character) to the first
     * list index whose name starts with it; LinkedHashMap keeps the letters in the order they were
     * first met, which is the order the indexer shows them.
     */
    private Map<Character, Integer> mFirstLevelAlphabetMap;
    private Map<Character, Integer> mSecondLevelAlphabetMap;

    /**
     * Current pending hide tasks; each is replaced, never rescheduled, because a TimerTask can be
     * scheduled only once.
     */
    private TimerTask mIndexerTimerTask;
    private TimerTask mIndexerPopupTimerTask;
    /**
     * One Timer thread runs both hide tasks; it is cancelled in onDestroy.
     */
    private Timer mIndexerTimer = new Timer();

    private RoomDatabaseHelper mRoomHelper;

    private GlobalState mGlobalState;

    /**
     * Hides the keyboard when the user starts dragging the list, shows the indexer for three
     * seconds when scrolling stops away from the top, and lets swipe refresh act only at the top.
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);

            Log.i(TAG, "Scroll State Changed == newState: " + newState);
            Log.i(TAG, "Scroll State Changed == Vertical Offset: " + view.computeVerticalScrollOffset());

            // If the scroll action is going on, hide the keyboard, if already showing.
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                Common.hideKeyboard(mContext, getActivity().getCurrentFocus());
            }
            // If the scroll action is idle, show the indexer layout for a period.
            else if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                // The indexer is shown only when it is hidden and the list is scrolled down; at
                // offset 0 the user is already at the top and needs no jump.
                if(!mIndexerLayout.isShown() && view.computeVerticalScrollOffset() > 0) {
                    // Show the indexer layout
                    mIndexerLayout.setVisibility(View.VISIBLE);

                    // Set the indexer layout timer
                    setIndexerTimerTask();
                    // A fresh task is built first because the old one may already have run or been
                    // cancelled; after 3000 ms it posts MESSAGE_INDEXER_EXPIRED to hide the
                    // indexer.
                    mIndexerTimer.schedule(mIndexerTimerTask, 3000);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Pull-to-refresh is enabled only while the first adapter row is fully visible, so a
            // downward drag in the middle of the list scrolls instead of starting a refresh.
            mSwipeRefreshLayout.setEnabled(mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);
        }
    };

    /**
     * Handles every successful Volley reply sent by requestToBackEnd. Replies that arrive after
     * the fragment detaches are dropped, because getString and the dialogs below need an attached
     * activity.
     */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if(!isAdded()) {
                Log.i(TAG, "Fragment not attached to Activity");
                return;
            }

            if(response != null) {
                Log.i(TAG, "Response String: " + response.toString());

                // Gson maps the reply's JSON onto the deserialization Response type so packetType,
                // Result_Code, Result_Msg, requestValue and Data can be read as fields.
                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);

                // Dispatch by packet type: the member-list packet serves both levels, told apart
                // by requestValue, the group fetch fills the group rows, and the group set (used
                // here only to delete a group) is followed by a fresh group fetch on success.
                if(responseData.packetType.equals(getString(R.string.packet_get_connect_my_man_list))) {
                    if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        // requestValue in the reply is compared with the "1" or "2" that
                        // requestToBackEnd put into the request, which is how one packet type
                        // feeds two different lists.
                        if(responseData.requestValue.equals("1")) {
                            parseFirstLevelList(responseData.Data);

                            // Broadcast UPDATE_ROOM_LIST so the room list refreshes its profiles
                            Intent updateRoomIntent = new Intent(Constants.ACTION_UPDATE_ROOM_LIST);
                            updateRoomIntent.putExtra("updateRoomList", Constants.UPDATE_ROOM_LIST_PROFILE);
                            mContext.sendBroadcast(updateRoomIntent);
                        }
                        else if(responseData.requestValue.equals("2")){
                            parseSecondLevelList(responseData.Data);
                        }
                    }
                    else if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                } else if(responseData.packetType.equals(getString(R.string.packet_get_human_group))) {
                    if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        parseHumanGroup(responseData.Data);
                    }
                    else if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                } else if(responseData.packetType.equals(getString(R.string.packet_set_human_group))) {
                    if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        // After a group is deleted the whole group list is fetched again instead
                        // of removing the row locally.
                        requestToBackEnd(getString(R.string.packet_get_human_group), makeGetHumanGroupData(), null);
                    }
                    else if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                }
            } else {
                Log.i(TAG, "Response is NULL!!");
            }

            // The refresh spinner is stopped after any reply, including ones for packets that were
            // not started by a pull.
            if(mSwipeRefreshLayout.isShown()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Turns a failed request into a notice dialog, choosing the wording by whether the device has
     * any network connection at all.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(TAG, "Error Response Message: " + error.getMessage());

            // As in mJSONObjectListener, errors arriving after detach are dropped.
            if(!isAdded()) {
                Log.i(TAG, "Fragment not attached to Activity");
                return;
            }

            if(mSwipeRefreshLayout.isShown()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // When there is no connection the dialog tells the user so; any other failure
            // (timeout, server error, bad reply) gets the generic no-response notice.
            if (NetworkUtils.getConnectivityStatus(mContext) == NetworkUtils.TYPE_NOT_CONNECTED) {
                // When the device is not connected to network
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK);
            }
            else {
                // When the error occurred, there is no response..
                showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
            }
        }
    };

    /**
     * Runs on the looper of the thread that constructs the fragment, so Timer tasks, which run on
     * the Timer's own thread, change view visibility only through messages posted here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MESSAGE_INDEXER_EXPIRED:
                    mIndexerLayout.setVisibility(View.GONE);
                    break;

                case MESSAGE_INDEXER_POPUP_EXPIRED:
                    mIndexerPopupLayout.setVisibility(View.GONE);
                    break;

                case MESSAGE_UPDATE_GROUP_LIST:
                    // Posted 200 ms after the view is built, so group rows loaded before the view
                    // existed are drawn once the adapter is in place.
                    mRecyclerAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Registered with BroadcastManager in onCreate and removed in onDestroy; when called it
     * reloads both member levels.
     */
    private BroadcastManager.UpdateFirstLevelList mUpdateFirstLevelList = new BroadcastManager.UpdateFirstLevelList() {
        @Override
        public void updateFirstLevelList() {
            // While detached the request cannot be built, so the update is only remembered and
            // initData performs it when the view is next created.
            if(!isAdded()) {
                Log.i(TAG, "Fragment not attached to Activity");
                mUpdateListWhenNotAttached = true;
                return;
            }

            requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeFirstLevelData(), "1");
            requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeSecondLevelData(), "2");
        }
    };

    /**
     * Keeps the hosting context; it is cast to RelationActivity for titles, menus and tab changes,
     * so this fragment expects to live in that activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    /**
     * Creates the lists and maps before any request goes out, because the reply handlers clear and
     * fill them. The three requests start here, before onCreateView builds the adapter and
     * indexer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mItemList = new ArrayList<>();
        mFirstLevelList = new ArrayList<>();
        mSecondLevelList = new ArrayList<>();
        mSearchItemList = new ArrayList<>();
        mGroupItemList = new ArrayList<>();

        // GlobalState is the application object; the parse methods publish the first-level list,
        // code map and group list to it.
        mGlobalState = (GlobalState) this.getActivity().getApplicationContext();

        mFirstLevelMap = new LinkedHashMap<>();
        mFirstLevelAlphabetMap = new LinkedHashMap<>();
        mSecondLevelAlphabetMap = new LinkedHashMap<>();

        mRoomHelper = new RoomDatabaseHelper(mContext.getApplicationContext());

        // From here on, member-list updates broadcast elsewhere in the app reach
        // mUpdateFirstLevelList.
        BroadcastManager.setUpdateFirstLevelList(mUpdateFirstLevelList);

        // The group list and both member levels are fetched at creation; requestValue "1" and "2"
        // tell the two member replies apart, and the group fetch sends none.
        requestToBackEnd(getString(R.string.packet_get_human_group), makeGetHumanGroupData(), null);
        requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeFirstLevelData(), "1");
        requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeSecondLevelData(), "2");
    }

    /**
     * Inflates the list layout, then wires views before initData, because initData uses the
     * adapter and the indexer views that initLayout creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connections, container, false);
        initLayout(view);
        initData();

        return view;
    }

    /**
     * Unregisters the update callback so BroadcastManager stops calling into a destroyed fragment,
     * and cancels the Timer so no pending hide task fires afterward.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        BroadcastManager.removeUpdateFirstLevelList(mUpdateFirstLevelList);
        mIndexerTimer.cancel();
    }

    /**
     * Routes results from every activity this fragment starts with startActivityForResult; most
     * cases either refetch from the server or just redraw the adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

        switch(requestCode) {
            case Constants.REQUEST_CODE_MEMBER_PROFILE:
                // A grade change edits the row in place; a disconnect or a move to private removes
                // the row and refetches; a chat request jumps to the rooms tab.
                if(resultCode == Constants.RESULT_CODE_PROFILE_UPDATE_GRADE) {
                    performUpdateGrade(data);
                } else if(resultCode == Constants.RESULT_CODE_PROFILE_CONNECTION_DISCONNECTED || resultCode == Constants.RESULT_CODE_PRIVATE) {
                    performRemoveConnection(data, resultCode);
                } else if(resultCode == Constants.RESULT_CODE_PERFORM_CHAT) {
                    performAfterConversation();
                }
                break;

            case Constants.REQUEST_CODE_VIEW_REQUEST_CONNECTION:
                // Accepting requests may add connections, so only the first-level list is
                // refetched.
                if(resultCode == Activity.RESULT_OK) {
                    requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeFirstLevelData(), "1");
                }
                break;

            case Constants.REQUEST_CODE_EDIT_MY_PROFILE:
            case Constants.REQUEST_CODE_WEDDING:
                if(resultCode == Activity.RESULT_OK) {
                    mRecyclerAdapter.notifyDataSetChanged();
                }
                break;

            case Constants.REQUEST_CODE_CREATE_GROUP:
                if(resultCode == Activity.RESULT_OK) {
                    // The new group comes back as a serializable extra and is appended locally,
                    // with no server fetch.
                    GroupItem item = (GroupItem) data.getSerializableExtra("createdGroup");
                    mGroupItemList.add(item);
                    mRecyclerAdapter.notifyDataSetChanged();
                }
                break;

            case Constants.REQUEST_CODE_GROUP_MEMBER:
                if(resultCode == Activity.RESULT_OK) {
                    requestToBackEnd(getString(R.string.packet_get_human_group), makeGetHumanGroupData(), null);
                }
                break;

            case Constants.REQUEST_CODE_MANAGE_GROUP:
                if(resultCode == Activity.RESULT_OK) {
                    mRecyclerAdapter.notifyDataSetChanged();
                }
                break;

            case Constants.REQUEST_CODE_CONFIRM_PASSWORD:
                // The password was unlocked, so open the private manage screen
                if(resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(mContext, PrivateManageActivity.class);
                    // Password confirmed: continue into the private manage screen with its own
                    // request code, whose result is handled below.
                    startActivityForResult(intent, Constants.REQUEST_CODE_MANAGE_PRIVATE);
                }
                break;

            case Constants.REQUEST_CODE_MANAGE_PRIVATE:
                // Private management can move members between lists and groups, so groups and the
                // first level are both refetched.
                if(resultCode == Activity.RESULT_OK) {
                    requestToBackEnd(getString(R.string.packet_get_human_group), makeGetHumanGroupData(), null);
                    requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeFirstLevelData(), "1");
                }
                break;

            case Constants.REQUEST_CODE_PROFILE_LIST:
                if(resultCode == Activity.RESULT_OK) {
                    requestToBackEnd(getString(R.string.packet_get_human_group), makeGetHumanGroupData(), null);
                }
                break;

            case Constants.REQUEST_CODE_CONVERSATION:
                // Runs for any result code, so returning from a group chat always switches to the
                // rooms tab.
                performAfterConversation();
                break;

            default:
                break;
        }
    }

    /**
     * Called by the adapter when the header search text changes. A non-empty query hides the
     * profile and group header parts and shows the matches; an empty query restores the full list
     * of the current level.
     */
    @Override
    public void onTextChanged() {
        // The match list is rebuilt from the whole current-level list on every change, not
        // narrowed from the previous results, so deleting characters widens the results again.
        if(mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length() > 0) {
            mListMode = MODE_SEARCH;
            mSearchItemList.clear();
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.VISIBLE);
            mRecyclerAdapter.mViewHolderHeader.mMyProfileLayout.setVisibility(View.GONE);
            mRecyclerAdapter.mViewHolderHeader.mGroupListLayout.setVisibility(View.GONE);

            for(int i = 0; i < mItemList.size(); i++) {
                FirstLevel item = mItemList.get(i);

                // A name shorter than the query can't match, so it is skipped before SoundSearcher
                // is called; for a three-character query, a two-character name never appears.
                if(item.mName.length() >= mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length() && SoundSearcher.matchString(item.mName, mRecyclerAdapter.mViewHolderHeader.mSearchEdit.getText().toString())) {
                    mSearchItemList.add(item);
                }
            }

            // The adapter now shows mSearchItemList, and clicks and grade updates index it while
            // mListMode is MODE_SEARCH.
            mRecyclerAdapter.setItem(mSearchItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        } else {
            mListMode = MODE_NORMAL;
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.GONE);
            mRecyclerAdapter.mViewHolderHeader.mMyProfileLayout.setVisibility(View.VISIBLE);
            mRecyclerAdapter.mViewHolderHeader.mGroupListLayout.setVisibility(View.VISIBLE);

            // Rebinding mItemList restores the level list, since the adapter was pointed at the
            // search list.
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter position 0 is the header, so a member row at adapter position 3 is list index 2;
     * header targets ignore the position.
     */
    @Override
    public void onRecyclerItemClick(View view, int position) {
        Log.i(TAG, "Recycler Item Click -- Position: " + (position - 1));

        switch(view.getId()) {
            case R.id.search_remove:
                performSearchRemove();
                break;

            case R.id.item_layout:
                performItemLayoutClick(position - 1);
                break;

            case R.id.my_profile_content_layout:
                performMyProfile();
                break;

            case R.id.notification_center_layout:
                performConnectRequestList();
                break;

            case R.id.view_connection_layout:
                performViewConnection(position - 1);
                break;

            default:
                break;
        }
    }

    /**
     * Drives the indexer strip: down and move jump the list to the touched letter, and release
     * schedules the strip to hide after 3000 ms and the letter popup after 2000 ms. Returning true
     * keeps the gesture coming to this view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels the hides that the previous release scheduled; it then
                // goes on as a move.
                setIndexerTimerTask();
                setIndexerPopupTimerTask();
            // Each move re-checks which letter lies under the finger, so sliding along the strip
            // keeps jumping the list.
            case MotionEvent.ACTION_MOVE:
                performIndexerLayoutTouch(event);
                break;

            case MotionEvent.ACTION_UP:
                // Set indexer layout timer
                setIndexerTimerTask();
                // New tasks are built before scheduling because the ones made on ACTION_DOWN were
                // never scheduled and scheduling a cancelled task throws.
                mIndexerTimer.schedule(mIndexerTimerTask, 3000);

                // Set indexer popup timer
                setIndexerPopupTimerTask();
                mIndexerTimer.schedule(mIndexerPopupTimerTask, 2000);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Pull-to-refresh reloads only the level being shown. A pull during a search sends no request
     * and only stops the spinner, since the search results are filtered locally.
     */
    @Override
    public void onRefresh() {
        if(mListMode == MODE_SEARCH) {
            if(mSwipeRefreshLayout.isShown()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            return;
        }

        if(mLevelType == Constants.LEVEL_FIRST) {
            requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeFirstLevelData(), "1");
        } else if(mLevelType == Constants.LEVEL_SECOND) {
            requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeSecondLevelData(), "2");
        }
    }

    /**
     * The group row views carry their index in mGroupItemList as an Integer tag, set outside this
     * class; the cast fails if a tag is missing.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.group_list_content_layout:
                performViewGroupMember((Integer) view.getTag());
                break;

            case R.id.group_conversation_layout:
                // The index is stored first because performConversation reads it from
                // mSelectedPosition rather than taking it as an argument.
                mSelectedPosition = (Integer) view.getTag();
                performConversation();
                break;

            default:
                break;
        }
    }

    /**
     * Long-pressing a group row remembers it and opens the group context menu; the chosen entry
     * comes back through onDialogItemClickListener.
     */
    @Override
    public boolean onLongClick(View view) {
        switch(view.getId()) {
            case R.id.group_list_content_layout:
                mSelectedPosition = (Integer) view.getTag();
                showSelectListDialog(Constants.DIALOG_SELECT_TYPE_CONNECTIONS_GROUP_CONTEXT);
                break;

            default:
                break;
        }

        // Returning true consumes the long press so a click doesn't follow it.
        return true;
    }

    /**
     * Receives the index of the chosen entry in the select-list dialog; only the group context
     * menu is handled.
     */
    @Override
    public void onDialogItemClickListener(String tag, int selectType, int position) {
        switch(selectType) {
            case Constants.DIALOG_SELECT_TYPE_CONNECTIONS_GROUP_CONTEXT:
                performSelectGroupContext(position);
                break;

            default:
                break;
        }
    }

    /**
     * Notice dialogs of any type report here, including the network error notices, but only the
     * remove-group confirmation triggers an action.
     */
    @Override
    public void onDialogClickListener(String tag, int type) {
        switch(type) {
            case DIALOG_NOTICE_CONFIRM_REMOVE_GROUP:
                // Deletes the group at mSelectedPosition, which was set by the long click that
                // opened the context menu.
                requestToBackEnd(getString(R.string.packet_set_human_group), makeSetHumanGroupData(), null);
                break;

            default:
                break;
        }
    }

    /**
     * Binds the views of the inflated layout to fields and installs this fragment as the listener
     * for refresh, list rows and indexer touches.
     */
    private void initLayout(View view) {
        // Initialize the Swipe Refresh Layout instance.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Initialize the RecyclerView instance.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        // The adapter receives the same list objects the fragment holds, so in-place refills show
        // after notifyDataSetChanged; reassigning mItemList alone is not enough, which is why
        // setItem is called after each switch.
        mRecyclerAdapter = new FirstLevelRecyclerAdapter(mContext, mItemList, this);
        mRecyclerAdapter.setGroupItemList(mGroupItemList);
        recyclerView.setAdapter(mRecyclerAdapter);

        mLinearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.addOnScrollListener(mScrollListener);

        // Initialize the indexer layout.
        mIndexerLayout = (LinearLayout) view.findViewById(R.id.indexer_layout);
        // Indexer touches go to onTouch in this fragment.
        mIndexerLayout.setOnTouchListener(this);

        mIndexerPopupLayout = (LinearLayout) view.findViewById(R.id.indexer_popup_layout);
        mIndexerPopupText = (TextView) view.findViewById(R.id.indexer_popup_text);
    }

    /**
     * Prepares a newly created view: starts in normal mode and either refetches both levels after
     * a missed update or rebinds the lists already loaded.
     */
    private void initData() {
        mListMode = MODE_NORMAL;

        // When an update arrived while the fragment was not attached, request to back-end.
        if(mUpdateListWhenNotAttached) {
            requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeFirstLevelData(), "1");
            requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeSecondLevelData(), "2");
        }
        else {
            // Reuse the items that are already loaded.
            if(mItemList.size() > 0) {
                mRecyclerAdapter.setItem(mItemList);
                mRecyclerAdapter.setLevelType(mLevelType);
                mRecyclerAdapter.notifyDataSetChanged();
                setIndexerLayout();
            }
        }

        // Send MESSAGE_UPDATE_GROUP_LIST message for updating group list.
        Message message = mHandler.obtainMessage();
        message.what = MESSAGE_UPDATE_GROUP_LIST;
        // The 200 ms delay lets the RecyclerView finish its first layout before the group rows are
        // redrawn.
        mHandler.sendMessageDelayed(message, 200);
    }

    /**
     * Builds a notice dialog with this fragment as its button listener; noticeType comes back to
     * onDialogClickListener.
     */
    private void showNoticeDialog(String notice, int noticeType, int buttonType) {
        // Create an instance of the dialog fragment and show it
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, buttonType);
        dialog.setOnDialogClickListener(this);
        // The dialog is shown through the activity's platform fragment manager, not this
        // fragment's child manager.
        dialog.show(getActivity().getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * Opens a list dialog of the given select type; the chosen index comes back to
     * onDialogItemClickListener.
     */
    private void showSelectListDialog(int type) {
        // Create an instance of the dialog fragment and show it
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setSelectType(type);
        dialog.setOnDialogItemClickListener(this);
        dialog.show(getActivity().getFragmentManager(), Constants.DIALOG_TAG_SELECT_LIST);
    }

    /**
     * Lets the hosting activity read which level is shown, for example to pick its action menu.
     */
    public int getLevelType() { return mLevelType; }

    /**
     * Builds a chat title from the group at mSelectedPosition: the first comma-separated member
     * name followed by the formatted count of the other members.
     */
    private String getGroupMemberNameEtc() {
        String[] memberName = mGroupItemList.get(mSelectedPosition).mMemberName.split(",");
        String leaderName = memberName[0];
        // One is taken from the count for the first member; for names "A,B,C" with count "3", the
        // title is built from "A" and 2.
        int groupMemberCount = Integer.parseInt(mGroupItemList.get(mSelectedPosition).mMemberCount) - 1;

        return leaderName + String.format(getString(R.string.room_list_fragment_room_title), groupMemberCount);
    }

    /**
     * Records where names beginning with a given letter first appear in the first-level list; name
     * must be non-empty because its first character is read.
     */
    private void setFirstLevelIndexMap(String name, int listIndex) {
        char alphabet;

        // To verify the first character of name is Korean or not
        // If the character is Korean, find the initial sound of Korean
        if(SoundSearcher.isHangul(name.charAt(0))) {
            alphabet = SoundSearcher.getInitialSound(name.charAt(0));
        }
        else {
            alphabet = name.charAt(0);
        }

        // Only the first index per letter is kept, so the indexer jumps to the earliest name with
        // that letter; rows come in server order, and the jump is only correct if that order
        // groups the names by letter.
        if(mFirstLevelAlphabetMap.get(alphabet) == null) {
            mFirstLevelAlphabetMap.put(alphabet, listIndex);
        }
    }

    /**
     * Same as setFirstLevelIndexMap but fills the second-level letter map.
     */
    private void setSecondLevelAlphabetMap(String name, int listIndex) {
        char alphabet;

        // To verify the first character of name is Korean or not
        // If the character is Korean, find the initial sound of Korean
        if(SoundSearcher.isHangul(name.charAt(0))) {
            alphabet = SoundSearcher.getInitialSound(name.charAt(0));
        }
        else {
            alphabet = name.charAt(0);
        }

        if(mSecondLevelAlphabetMap.get(alphabet) == null) {
            mSecondLevelAlphabetMap.put(alphabet, listIndex);
        }
    }

    /**
     * Rebuilds the indexer strip from the letter map of the current level: a "#" entry first, then
     * one entry per letter in insertion order.
     */
    private void setIndexerLayout() {
        List<Character> alphabetList = null;

        if(mLevelType == Constants.LEVEL_FIRST) {
            // Copying the key set gives the letters in the order they were first put in the map.
            alphabetList = new ArrayList<>(mFirstLevelAlphabetMap.keySet());
        } else if(mLevelType == Constants.LEVEL_SECOND) {
            alphabetList = new ArrayList<>(mSecondLevelAlphabetMap.keySet());
        }

        // Old entries are removed first so switching levels doesn't append a second set of
        // letters.
        mIndexerLayout.removeAllViews();

        // First of all, add the sharp "#" view to indexer layout
        View sharpView = getActivity().getLayoutInflater().inflate(R.layout.indexer_item, null);
        TextView sharpText = (TextView) sharpView.findViewById(R.id.indexer_text);
        sharpText.setText("#");
        mIndexerLayout.addView(sharpView);

        // Add the alphabet view to indexer layout
        for(Character alphabet : alphabetList) {
            // Each entry is a separate inflated item; performIndexerLayoutTouch reads its first
            // child as the letter TextView.
            View view = getActivity().getLayoutInflater().inflate(R.layout.indexer_item, null);
            TextView alphabetText = (TextView) view.findViewById(R.id.indexer_text);
            alphabetText.setText(String.valueOf(alphabet));
            mIndexerLayout.addView(view);
        }
    }

    /**
     * Cancels the pending indexer hide and makes a new, unscheduled task for it; callers schedule
     * it when they want the hide.
     */
    private void setIndexerTimerTask() {
        if(mIndexerTimerTask != null) {
            mIndexerTimerTask.cancel();
        }

        // The task runs on the Timer thread, so it only posts a message and mHandler does the hide
        // on its own looper.
        mIndexerTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = mHandler.obtainMessage();
                message.what = MESSAGE_INDEXER_EXPIRED;
                mHandler.sendMessage(message);
            }
        };
    }

    /**
     * Cancels the pending popup hide and makes a new, unscheduled task for it.
     */
    private void setIndexerPopupTimerTask() {
        if(mIndexerPopupTimerTask != null) {
            mIndexerPopupTimerTask.cancel();
        }

        mIndexerPopupTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = mHandler.obtainMessage();
                message.what = MESSAGE_INDEXER_POPUP_EXPIRED;
                mHandler.sendMessage(message);
            }
        };
    }

    /**
     * Rebuilds the code-to-index map after rows are removed, since every later index shifts down
     * by one.
     */
    private void setFirstLevelMap() {
        mFirstLevelMap.clear();

        for(int i = 0; i < mFirstLevelList.size(); i++) {
            // Unlike parseFirstLevelList, which keeps the first index for a duplicate code, this
            // loop lets a later duplicate replace an earlier one.
            mFirstLevelMap.put(mFirstLevelList.get(i).mCode, i);
        }
    }

    /**
     * Sets the action bar title to the first-level count, but only while attached and while the
     * connections page is the one shown, so loads finishing in the background don't overwrite
     * another page's title.
     */
    public void setTitleForFirstLevel() {
        if(!isAdded()) {
            Log.i(TAG, "Fragment not attached to Activity");
            return;
        }

        if(((RelationActivity) mContext).getCurrentIndexOfViewPager() != Constants.CONNECTIONS) {
            Log.i(TAG, "ViewPager index is not CONNECTIONS");
            return;
        }

        // The count title is used only for two or more members; with zero or one the fixed
        // first-level title is shown.
        if(mFirstLevelList != null && mFirstLevelList.size() > 1) {
            String title = String.format(getString(R.string.connections_fragment_title_first_level), mFirstLevelList.size());
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
            SpannableString spannableString = new SpannableString(title);
            // Colors from just after the first space to the end; for a 9-character title whose
            // first space is at index 5, characters 6 to 8 are colored. With no space, indexOf
            // gives -1 and the whole title is colored.
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.very_light_blue)), title.indexOf(" ") + 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableBuilder.append(spannableString);
            ((RelationActivity) mContext).setActionBarTitle(spannableBuilder);
        } else {
            ((RelationActivity) mContext).setActionBarTitle(getString(R.string.first_level_title));
        }
    }

    /**
     * Second-level version of setTitleForFirstLevel, with the same attach, page and count rules.
     */
    public void setTitleForSecondLevel() {
        if(!isAdded()) {
            Log.i(TAG, "Fragment not attached to Activity");
            return;
        }

        if(((RelationActivity) mContext).getCurrentIndexOfViewPager() != Constants.CONNECTIONS) {
            Log.i(TAG, "ViewPager index is not CONNECTIONS");
            return;
        }

        if(mSecondLevelList != null && mSecondLevelList.size() > 1) {
            String title = String.format(getString(R.string.connections_fragment_title_second_level), mSecondLevelList.size());
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.very_light_blue)), title.indexOf(" ") + 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableBuilder.append(spannableString);
            ((RelationActivity) mContext).setActionBarTitle(spannableBuilder);
        } else {
            ((RelationActivity) mContext).setActionBarTitle(getString(R.string.connections_fragment_second_level));
        }
    }

    /**
     * Opens the user's own profile in edit mode; a RESULT_OK return redraws the header.
     */
    private void performMyProfile() {
        Intent intent = new Intent(mContext, MyProfileEditActivity.class);
        intent.putExtra("mode", Constants.MODE_EDIT);
        startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_MY_PROFILE);
    }

    /**
     * Switches to the first level: title, menu and indexer follow mLevelType, so it is set before
     * the calls that read it.
     */
    public void performViewFirstLevel() {
        mLevelType = Constants.LEVEL_FIRST;
        setTitleForFirstLevel();
        ((RelationActivity) mContext).setActionMenuByViewLevel();

        Common.hideKeyboard(mContext, getActivity().getCurrentFocus());
        // Shows the last loaded first-level list at once, without a new request.
        mItemList = mFirstLevelList;
        mRecyclerAdapter.setItem(mItemList);
        mRecyclerAdapter.setLevelType(mLevelType);
        mRecyclerAdapter.notifyDataSetChanged();
        setIndexerLayout();
    }

    /**
     * Switches to the second level the same way performViewFirstLevel switches to the first.
     */
    public void performViewSecondLevel() {
        mLevelType = Constants.LEVEL_SECOND;
        setTitleForSecondLevel();
        ((RelationActivity) mContext).setActionMenuByViewLevel();

        Common.hideKeyboard(mContext, getActivity().getCurrentFocus());
        mItemList = mSecondLevelList;
        mRecyclerAdapter.setItem(mItemList);
        mRecyclerAdapter.setLevelType(mLevelType);
        mRecyclerAdapter.notifyDataSetChanged();
        setIndexerLayout();
    }

    /**
     * Opens the incoming request list; accepting there leads to a first-level refetch in
     * onActivityResult.
     */
    public void performConnectRequestList() {
        Intent intent = new Intent(mContext, RequestListActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_VIEW_REQUEST_CONNECTION);
    }

    public void performSearchConnection() {
        Intent intent = new Intent(mContext, SearchConnectionActivity.class);
        startActivity(intent);
    }

    /**
     * The profile list is told which level is shown; on return only groups are refetched.
     */
    public void performProfileList() {
        Intent intent = new Intent(mContext, ProfileListActivity.class);
        intent.putExtra("levelType", mLevelType);
        startActivityForResult(intent, Constants.REQUEST_CODE_PROFILE_LIST);
    }

    public void performGroupSMS() {
        Intent intent = new Intent(mContext, GroupMessageActivity.class);
        startActivity(intent);
    }

    public void performCreateGroup() {
        Intent intent = new Intent(mContext, GroupNameActivity.class);
        intent.putExtra("mode", Constants.MODE_CREATE);
        startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_GROUP);
    }

    /**
     * Mode 0 is passed as a bare number, unlike the named mode constants used elsewhere.
     */
    public void performManageGroup() {
        Intent intent = new Intent(mContext, GroupManageActivity.class);
        intent.putExtra("mode", 0);
        startActivityForResult(intent, Constants.REQUEST_CODE_MANAGE_GROUP);
    }

    public void performManagePrivate() {
        // With a password lock set, the password screen is shown first, and the private screen
        // opens only after REQUEST_CODE_CONFIRM_PASSWORD returns RESULT_OK.
        if(Common.checkPasswordLock(mContext)) {
            Intent intent = new Intent(mContext, PasswordActivity.class);
            intent.setAction(Constants.ACTION_UNLOCK_PASSWORD_FROM_START);
            startActivityForResult(intent, Constants.REQUEST_CODE_CONFIRM_PASSWORD);
        } else {
            Intent intent = new Intent(mContext, PrivateManageActivity.class);
            startActivityForResult(intent, Constants.REQUEST_CODE_MANAGE_PRIVATE);
        }
    }

    public void performWedding() {
        Intent intent = new Intent(mContext, WeddingActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_WEDDING);
    }

    public void performSettings() {
        Intent intent = new Intent(mContext, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the profile of the tapped member. position is a list index (adapter position minus the
     * header) into whichever list the mode shows, and it is sent along so the result can find the
     * same row.
     */
    private void performItemLayoutClick(int position) {
        FirstLevel item = null;

        if(mListMode == MODE_NORMAL) {
            item = mItemList.get(position);
        } else if(mListMode == MODE_SEARCH) {
            item = mSearchItemList.get(position);
        }

        Intent intent = new Intent(mContext, MemberProfileActivity.class);
        intent.putExtra("code", item.mCode);
        // performUpdateGrade and performRemoveConnection read this index back from the result
        // intent.
        intent.putExtra("position", position);
        startActivityForResult(intent, Constants.REQUEST_CODE_MEMBER_PROFILE);
    }

    /**
     * Opens the connection view for the tapped member, choosing the list by mode as
     * performItemLayoutClick does.
     */
    private void performViewConnection(int position) {
        FirstLevel item = null;

        if(mListMode == MODE_NORMAL) {
            item = mItemList.get(position);
        } else if(mListMode == MODE_SEARCH) {
            item = mSearchItemList.get(position);
        }

        Intent intent = new Intent(mContext, ConnectionViewActivity.class);
        intent.putExtra("code", item.mCode);
        intent.putExtra("name", item.mName);
        startActivity(intent);
    }

    /**
     * Applies a grade chosen on the profile screen to the row in memory; with no data, no grade or
     * no position it does nothing.
     */
    private void performUpdateGrade(Intent data) {
        if(data != null) {
            String selectedGrade = data.getStringExtra("selectedGrade");
            int position = data.getIntExtra("position", -1);

            if(selectedGrade != null && position != -1) {
                // The item is changed in place. position is the index passed to the member profile,
                // into the list shown then.
                FirstLevel item = (mListMode == MODE_SEARCH ? mSearchItemList : mItemList).get(position);
                // The row object is shared with the level list, so the new grade shows in both
                // normal and search views.
                item.mGrade = selectedGrade;
                mRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes a disconnected or privatized member from the lists in memory, then refetches the
     * first level, groups and, for a disconnect, the second level.
     */
    private void performRemoveConnection(Intent data, int resultCode) {
        if(data != null) {
            int position = data.getIntExtra("position", -1);

            if(position != -1) {
                if(mListMode == MODE_NORMAL) {
                    // The row leaves the shown list, then the same object is removed from
                    // mFirstLevelList.
                    mFirstLevelList.remove(mItemList.remove(position));
                } else if(mListMode == MODE_SEARCH) {
                    // The row is removed from the first-level list by object, then from the search
                    // list by index.
                    mFirstLevelList.remove(mSearchItemList.get(position));
                    mSearchItemList.remove(position);
                }
                // The code map is rebuilt now because indexes shifted; the alphabet map waits for
                // the refetch below.
                setFirstLevelMap();
                mRecyclerAdapter.notifyDataSetChanged();
                // The list comes again so that its alphabet index is rebuilt.
                requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeFirstLevelData(), "1");

                // Update the group list by request to back-end
                requestToBackEnd(getString(R.string.packet_get_human_group), makeGetHumanGroupData(), null);

                // For result code 2003, also request to update the second level list
                if(resultCode == Constants.RESULT_CODE_PROFILE_CONNECTION_DISCONNECTED) {
                    // A disconnect may change who is reachable at the second level, so that list
                    // is reloaded too; a move to private leaves it alone.
                    requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeSecondLevelData(), "2");
                }
            }
        }
    }

    /**
     * Clears the search box and keeps the keyboard open so the user can type a new query.
     */
    private void performSearchRemove() {
        mRecyclerAdapter.mViewHolderHeader.mSearchEdit.setText("");
        Common.showKeyboard(mContext, mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
    }

    /**
     * Finds which indexer entry lies under the touch, shows its letter in the popup and scrolls
     * the list to it.
     */
    private void performIndexerLayoutTouch(MotionEvent event) {
        // Raw screen coordinates are compared with the screen bounds of the views through
        // Common.isTouchInside.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        Log.i(TAG, "Touch the indexer layout -- X: " + rawX + ", Y: " + rawY);

        if(Common.isTouchInside(mIndexerLayout, rawX, rawY)) {
            for(int i = 0; i < mIndexerLayout.getChildCount(); i++) {
                // Every child was inflated by setIndexerLayout, with the letter TextView as its
                // first child.
                LinearLayout view = (LinearLayout) mIndexerLayout.getChildAt(i);
                TextView alphabetText = (TextView) view.getChildAt(0);

                if(Common.isTouchInside(alphabetText, rawX, rawY)) {
                    Log.i(TAG, "Touch the indexer item -- Alphabet of Indexer: " + alphabetText.getText().toString());

                    // Show the indexer layout
                    mIndexerLayout.setVisibility(View.VISIBLE);

                    // About the indexer popup
                    mIndexerPopupLayout.setVisibility(View.VISIBLE);
                    mIndexerPopupText.setText(alphabetText.getText().toString());

                    // If the sharp view touch, scroll to the top
                    if(alphabetText.getText().toString().equals("#")) {
                        // "#" goes to adapter position 0, the header.
                        mLinearLayoutManager.scrollToPosition(0);
                    }
                    // Else, scroll to the appropriate position
                    else {
                        // The letter's first list index comes from the map of the current level.
                        int position = -1;

                        // Get the appropriate position
                        if(mLevelType == Constants.LEVEL_FIRST) {
                            // A letter that begins a list index of 4 scrolls to adapter position
                            // 5, because the header takes position 0.
                            position = mFirstLevelAlphabetMap.get(alphabetText.getText().toString().charAt(0));
                        } else if(mLevelType == Constants.LEVEL_SECOND) {
                            position = mSecondLevelAlphabetMap.get(alphabetText.getText().toString().charAt(0));
                        }

                        // Places the target row (after the header) 50 px below the top of the list
                        // instead of flush against it.
                        mLinearLayoutManager.scrollToPositionWithOffset(position + 1, 50);
                    }
                }
            }
        }
    }

    /**
     * Opens the members of the tapped group; the GroupItem goes along as a serializable extra.
     */
    private void performViewGroupMember(int position) {
        Intent intent = new Intent(mContext, GroupMemberActivity.class);
        intent.putExtra("selectedGroup", mGroupItemList.get(position));
        startActivityForResult(intent, Constants.REQUEST_CODE_GROUP_MEMBER);
    }

    /**
     * Compares the chosen label with the string resources instead of trusting the index, so the
     * order of the menu array can change without breaking this.
     */
    private void performSelectGroupContext(int position) {
        String[] items = getResources().getStringArray(R.array.connections_group_context);

        if(items[position].equals(getString(R.string.connections_fragment_group_context_conversation))) {
            // Start the conversation with group
            performConversation();
        } else if(items[position].equals(getString(R.string.connections_fragment_group_context_remove))) {
            // Check whether really remove group or not
            showNoticeDialog(getString(R.string.group_setting_notice_remove_group), DIALOG_NOTICE_CONFIRM_REMOVE_GROUP, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
        }
    }

    /**
     * Opens the chat for the group at mSelectedPosition. A room found by the group's name means
     * the chat exists, so its key and members are sent; otherwise the group's members are sent to
     * start a new room.
     */
    private void performConversation() {
        // The lookup uses the group name, so two groups with the same name would resolve to the
        // same room.
        Room room = mRoomHelper.queryRoomSpecificName(mGroupItemList.get(mSelectedPosition).mGroupName);
        Intent intent = new Intent(mContext, RoomActivity.class);

        // When the room is null, that mean the open-chat is the first.
        if(room == null) {
            // Set values of group information to the intent
            intent.putExtra("memberName", mGroupItemList.get(mSelectedPosition).mMemberName);
            intent.putExtra("memberCode", mGroupItemList.get(mSelectedPosition).mMemberCode);
            intent.putExtra("roomType", Constants.ROOM_TYPE_CONNECTIONS_GROUP);
            intent.putExtra("connectionsGroupName", mGroupItemList.get(mSelectedPosition).mGroupName);
            intent.putExtra("connectionsGroupCode", mGroupItemList.get(mSelectedPosition).mGroupSeq);
        }
        // Else, the open-chat is already going on.
        else {
            // Set values of room information to the intent. The information will be selected from room table
            intent.putExtra("roomKey", room.mRoomKey);
            intent.putExtra("memberCode", room.mMemberCode);
            intent.putExtra("memberName", room.mMemberName);
            intent.putExtra("roomType", room.mRoomType);
            intent.putExtra("connectionsGroupName", room.mRoomName);
            intent.putExtra("connectionsGroupCode", mGroupItemList.get(mSelectedPosition).mGroupSeq);
        }

        // Whatever the result, onActivityResult then switches to the rooms tab.
        startActivityForResult(intent, Constants.REQUEST_CODE_CONVERSATION);
    }

    /**
     * Moves the pager to the rooms tab and asks it to reload its room list.
     */
    private void performAfterConversation() {
        ((RelationActivity) mContext).setCurrentItem(Constants.ROOMS);
        ((RelationActivity) mContext).updateRoomList();
    }

    // First Level List
    private void parseFirstLevelList(String responseData) {
        String[] responseDataArray = responseData.split("\u0019");
        Log.i(TAG, "Response array size: " + responseDataArray.length);

        // Reset the first level item list and index map.
        mFirstLevelList.clear();
        mFirstLevelMap.clear();
        mFirstLevelAlphabetMap.clear();

        // Add the first level item to list and map.
        for(int i = 0; i < responseDataArray.length; i++) {
            // The -1 limit keeps trailing empty fields, so a record whose last columns are blank
            // still has all 14 entries and the indexes below stay in range.
            String[] item = responseDataArray[i].split("\u0018", -1);

            // An empty reply splits into one empty string and a trailing separator leaves an empty
            // record; both are skipped, so an empty reply gives an empty list.
            if(item.length == 0 || item[0].isEmpty()) {
                continue;
            }

            FirstLevel firstLevel = new FirstLevel();
            // Columns 0 to 13 map in order onto the model; a record with fewer than 14 fields
            // would throw here.
            firstLevel.mCode = item[0];
            firstLevel.mName = item[1];
            firstLevel.mMobile = item[2];
            firstLevel.mCompany = item[3];
            firstLevel.mDuty = item[4];
            firstLevel.mRole = item[5];
            firstLevel.mLevel = item[6];
            firstLevel.mBrief = item[7];
            firstLevel.mKeyWord = item[8];
            firstLevel.mConnectionCount = item[9];
            firstLevel.mGrade = item[10];
            firstLevel.mLinkManName = item[11];
            firstLevel.mSex = item[12];
            firstLevel.mProfileUrl = item[13];
            mFirstLevelList.add(firstLevel);

            // Keyed by member code with the row's index in mFirstLevelList. Only the first
            // occurrence of a duplicate code is kept.
            if(mFirstLevelMap.get(firstLevel.mCode) == null) {
                mFirstLevelMap.put(firstLevel.mCode, mFirstLevelList.size() - 1);
            }

            // The alphabet index is filled in the same pass, so its positions match
            // mFirstLevelList indexes.
            setFirstLevelIndexMap(firstLevel.mName, mFirstLevelList.size() - 1);
        }

        // The adapter is rebound only when the first level is shown in normal mode; otherwise the
        // list is updated quietly and shows the next time the first level is chosen or the search
        // ends.
        if(mLevelType == Constants.LEVEL_FIRST && mListMode == MODE_NORMAL) {
            mItemList = mFirstLevelList;
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.setLevelType(mLevelType);
            mRecyclerAdapter.notifyDataSetChanged();
            setIndexerLayout();

            // Store the first level list and map for use in global state
            mGlobalState.mFirstLevelList = mFirstLevelList;
            // GlobalState receives the same list and map objects, so later in-place changes here
            // are visible there too.
            mGlobalState.mFirstLevelMap = mFirstLevelMap;

            // Set title for first level
            setTitleForFirstLevel();
        }
    }

    // Second Level List
    private void parseSecondLevelList(String responseData) {
        // Same record and field separators as the first-level reply.
        String[] responseDataArray = responseData.split("\u0019");
        Log.i(TAG, "Response array size: " + responseDataArray.length);

        // Reset the second level item list and index map.
        mSecondLevelList.clear();
        mSecondLevelAlphabetMap.clear();

        // Add the second level item to list and map.
        // Second level rows use a different column layout but the same FirstLevel model
        for(int i = 0; i < responseDataArray.length; i++) {
            // With the -1 limit, a record needs at least 19 fields, since column 18 is read.
            String[] item = responseDataArray[i].split("\u0018", -1);

            if(item.length == 0 || item[0].isEmpty()) {
                continue;
            }

            // Columns 7, 8, 14, 15 and 17 are not read; brief to link name come from 9 to 13, sex
            // from 16 and the profile URL from 18.
            FirstLevel secondLevel = new FirstLevel();
            secondLevel.mCode = item[0];
            secondLevel.mName = item[1];
            secondLevel.mMobile = item[2];
            secondLevel.mCompany = item[3];
            secondLevel.mDuty = item[4];
            secondLevel.mRole = item[5];
            secondLevel.mLevel = item[6];
            secondLevel.mBrief = item[9];
            secondLevel.mKeyWord = item[10];
            secondLevel.mConnectionCount = item[11];
            secondLevel.mGrade = item[12];
            secondLevel.mLinkManName = item[13];
            secondLevel.mSex = item[16];
            secondLevel.mProfileUrl = item[18];
            mSecondLevelList.add(secondLevel);

            setSecondLevelAlphabetMap(secondLevel.mName, mSecondLevelList.size() - 1);
        }

        // Rebinds only when the second level is shown in normal mode, as parseFirstLevelList does
        // for the first.
        if(mLevelType == Constants.LEVEL_SECOND && mListMode == MODE_NORMAL) {
            mItemList = mSecondLevelList;
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.setLevelType(mLevelType);
            mRecyclerAdapter.notifyDataSetChanged();
            setIndexerLayout();

            // Set title for second level
            setTitleForSecondLevel();
        }
    }

    /**
     * Refills the group rows in the header from the reply; each record needs six fields, read in
     * order.
     */
    private void parseHumanGroup(String responseData) {
        String[] responseDataArray = responseData.split("\u0019");
        Log.i(TAG, "Response array size: " + responseDataArray.length);

        // Reset the group item list.
        mGroupItemList.clear();

        for(int i = 0; i < responseDataArray.length; i++) {
            // The -1 limit keeps the blank trailing columns, such as an empty image URL, as empty
            // strings.
            String[] item = responseDataArray[i].split("\u0018", -1);
            if(item.length == 0 || item[0].isEmpty()) {
                continue;
            }

            GroupItem groupItem = new GroupItem();
            groupItem.mGroupSeq = item[0];
            groupItem.mGroupName = item[1];
            groupItem.mMemberCount = item[2];
            groupItem.mGroupImageUrl = item[3];
            groupItem.mMemberName = item[4];
            groupItem.mMemberCode = item[5];

            mGroupItemList.add(groupItem);
        }

        // Store the group list for use in global state
        mGlobalState.mGroupList = mGroupItemList;

        // The adapter holds mGroupItemList itself, so redrawing is enough to show the new groups.
        mRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Request data "1" asks for the first-level list; the same value is also sent as requestValue
     * to tell the replies apart.
     */
    private String makeFirstLevelData() {
        StringBuilder builder = new StringBuilder("1");
        return builder.toString();
    }

    private String makeSecondLevelData() {
        StringBuilder builder = new StringBuilder("2");
        return builder.toString();
    }

    private String makeGetHumanGroupData() {
        StringBuilder builder = new StringBuilder("1");
        builder.append("\u0018");
        builder.append("");
        return builder.toString();
    }

    private String makeSetHumanGroupData() {
        StringBuilder builder = new StringBuilder(Constants.JOB_GBN_DELETE);
        builder.append("\u0018");
        builder.append(mGroupItemList.get(mSelectedPosition).mGroupSeq);
        builder.append("\u0018");
        builder.append(mGroupItemList.get(mSelectedPosition).mGroupName);
        builder.append("\u0018");
        builder.append(mGroupItemList.get(mSelectedPosition).mGroupImageUrl);
        return builder.toString();
    }

    /**
     * Wraps the packet fields in an object under "request" and queues a JSON POST to the URL from
     * StreamUtils; the reply goes to mJSONObjectListener and a failure to mErrorListener.
     */
    private void requestToBackEnd(String packetType, String requestData, String requestValue) {
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + requestData);

        try {
            JSONObject packet = new JSONObject();
            packet.put("packetType", packetType);
            // The UID is the device's line number as Common.getLine1Number returns it.
            packet.put("UID", Common.getLine1Number(mContext));
            packet.put("Data", requestData);
            // When requestValue is null, as for the group packets, JSONObject.put removes the key,
            // so those packets carry no requestValue.
            packet.put("requestValue", requestValue);

            JSONObject request = new JSONObject();
            request.put("request", packet);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request, mJSONObjectListener, mErrorListener);
            VolleySingleton.getInstance(mContext).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
