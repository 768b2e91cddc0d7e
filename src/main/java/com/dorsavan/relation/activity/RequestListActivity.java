/*
 * Shows the user's connection requests in a pull-to-refresh list and sends accept, reject, cancel
 * and resend actions to the back end. Every server call goes through requestToBackEnd, which wraps
 * a packet type and a separator-joined data string in JSON and queues it on Volley. Successful
 * replies reach one listener that branches on the echoed packet type; failures reach
 * mErrorListener. Row clicks either open another screen or show a confirm dialog whose click
 * returns through onDialogClickListener, with the chosen row held in mSelectedPosition or
 * mConfirmRequestPosition until the reply or result arrives.
 */
package com.dorsavan.relation.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.RequestListRecyclerAdapter;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.BroadcastManager;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.ConnectionRequest;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own callback target for the adapter's row clicks, the broadcast-driven list refresh,
 * the swipe gesture and notice dialog clicks, so all user and server events funnel into the
 * methods below.
 */
public class RequestListActivity extends AppCompatActivity
        implements RequestListRecyclerAdapter.OnRecyclerItemClickListener, BroadcastManager.UpdateRequestList,
        SwipeRefreshLayout.OnRefreshListener, CommonDialogFragment.OnDialogClickListener {

    private static final String TAG = "RequestListActivity";

    // Notice Dialog Type
    private static final int DIALOG_NOTICE_CONNECTION_ACCEPT = 1;
    private static final int DIALOG_NOTICE_CONNECTION_REJECT = 2;
    /**
     * Types 3, 5 and 6 are confirm dialogs acted on in onDialogClickListener; types 1, 2 and 4
     * only inform and reach its default branch.
     */
    private static final int DIALOG_NOTICE_CONFIRM_AGAIN = 3;
    private static final int DIALOG_NOTICE_REQUEST_AGAIN_COMPLETE = 4;
    private static final int DIALOG_NOTICE_CONFIRM_CANCEL = 5;
    private static final int DIALOG_NOTICE_CONFIRM_REJECT = 6;

    /**
     * Created in onCreate before initLayout because the same list object is handed to the adapter;
     * every change here is followed by notifyDataSetChanged and showEmptyLayout.
     */
    private ArrayList<ConnectionRequest> mItemList;
    private RequestListRecyclerAdapter mRecyclerAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Row opened in ConfirmRequestActivity, kept so onActivityResult knows which row to announce
     * and remove; -1 until a row is confirmed.
     */
    private int mConfirmRequestPosition = -1;
    /**
     * Row chosen for resend, cancel or reject, stored when its confirm dialog opens and read again
     * once the user agrees and once the server replies.
     */
    private int mSelectedPosition = -1;
    /**
     * Stays 0, which is Activity.RESULT_CANCELED, unless initData sees the connection-request
     * action and sets RESULT_OK.
     */
    private int mResultCode;

    private LinearLayout mEmptyLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Logs scroll state and keeps pull-to-refresh from taking over the gesture while the list is
     * scrolled down.
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            Log.i(TAG, "Scroll State Changed == newState: " + newState);
            Log.i(TAG, "Scroll State Changed == Vertical Offset: " + recyclerView.computeVerticalScrollOffset());
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Refresh is allowed only when row 0 is fully visible, so a downward drag in mid-list
            // scrolls instead of refreshing.
            mSwipeRefreshLayout.setEnabled(mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);
        }
    };

    /* List of Listener & Error Listener */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());

                Gson gson = new Gson();
                // The reply is turned back into a string and mapped onto the Response class, whose
                // packetType, Result_Code, Result_Msg and Data fields drive the branches below.
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);

                // The packet type echoed by the server tells which of the three requests this
                // reply answers; a result code that is neither success nor fail changes nothing.
                if (responseData.packetType.equals(getString(R.string.packet_get_my_human_req))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        parseConnectionRequestData(responseData.Data);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_set_connect_man_status))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        performSetConnectManStatus();
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_set_connect_man))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        showNoticeDialog(getString(R.string.request_list_send_content),
                                DIALOG_NOTICE_REQUEST_AGAIN_COMPLETE, Constants.DIALOG_NOTICE_BUTTON_OK);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                }
            } else {
                Log.i(TAG, "Response is NULL!!");
            }

            // Runs for every reply, parsed or null, so the refresh spinner started by a swipe is
            // stopped.
            if (mSwipeRefreshLayout.isShown()) {
                mSwipeRefreshLayout.setRefreshing(false);

            }
        }
    };

    /**
     * Shared by all three request types; any failure shows a dialog whose click closes the screen,
     * choosing the no-network text when the device reports no connection.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(TAG, "Error Response Message: " + error.getMessage());

            // Stop the spinner first so it does not keep turning under the error dialog.
            if (mSwipeRefreshLayout.isShown()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // 1001 and 1002 both close the screen on click; both are skipped while finishing.
            if (!isFinishing() && NetworkUtils.getConnectivityStatus(RequestListActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK);
            } else {
                if (!isFinishing()) {
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
                }
            }
        }
    };

    /**
     * Order matters: the list must exist before initLayout builds the adapter on it, and the first
     * fetch is sent only after the layout and result code are ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_request_list);

        mItemList = new ArrayList<>();

        // Registers this screen so a broadcast can call updateRequestList while it is showing.
        BroadcastManager.setUpdateRequestList(this);

        /* Layout Setting */
        setupToolbar();
        initLayout();
        initData();

        /* Request to Back-End Server */
        requestToBackEnd(getString(R.string.packet_get_my_human_req), makeConnectionRequestData());

        /* Cancel Notification */
        cancelNotification();
    }

    /**
     * Every exit path goes through here, so the caller always receives mResultCode, including back
     * and home presses.
     */
    @Override
    public void finish() {
        setResult(mResultCode);

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar back arrow closes the screen the same way as the back key; the event
            // still passes to super.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Only results from ConfirmRequestActivity are handled; any other result code, such as a
        // plain back press there, leaves the list unchanged.
        switch (requestCode) {
            case Constants.REQUEST_CODE_CONFIRM_REQUEST:
                if (resultCode == Constants.RESULT_CODE_CONNECTION_ACCEPT) {
                    performConnectionAccept();
                } else if (resultCode == Constants.RESULT_CODE_CONNECTION_REJECT) {
                    performConnectionReject();
                }
                break;
        }
    }

    /**
     * Dispatches by the id of the clicked child view, so one row offers five actions; an id not
     * listed is ignored.
     */
    @Override
    public void onRecyclerItemClick(View view, int position) {
        switch (view.getId()) {
            case R.id.request_again_layout:
                confirmRequestAgain(position);
                break;
            case R.id.cancel_layout:
                confirmRequestCancel(position);
                break;
            case R.id.confirm_layout:
                performConfirmRequest(position);
                break;
            case R.id.reject_layout:
                confirmRequestReject(position);
                break;
            case R.id.item_layout:
                performItemLayoutClick(position);
                break;
        }
    }

    /**
     * Refetches the whole list and clears the connection notification that triggered the
     * broadcast.
     */
    @Override
    public void updateRequestList() {
        requestToBackEnd(getString(R.string.packet_get_my_human_req), makeConnectionRequestData());

        /* Cancel Notification */
        cancelNotification();
    }

    /**
     * A swipe refetches the list; the response or error listener turns the spinner off.
     */
    @Override
    public void onRefresh() {
        requestToBackEnd(getString(R.string.packet_get_my_human_req), makeConnectionRequestData());
    }

    @Override
    public void onDialogClickListener(String tag, int type) {
        // The type is the noticeType given to showNoticeDialog, so each dialog's click returns to
        // the branch matching the action that opened it.
        switch (type) {
            case Constants.DIALOG_NOTICE_REQUEST_ERROR:
            case Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT:
            case Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE:
                finish();
                break;
            // Resend reads the row again through makeSetConnectData, which uses mSelectedPosition
            // stored when this dialog was shown.
            case DIALOG_NOTICE_CONFIRM_AGAIN:
                requestToBackEnd(getString(R.string.packet_set_connect_man), makeSetConnectData());
                break;
            // Cancel and reject only send the request; the row is removed later in
            // performSetConnectManStatus once the server reports success.
            case DIALOG_NOTICE_CONFIRM_CANCEL:
                performRequestCancel(mSelectedPosition);
                break;
            case DIALOG_NOTICE_CONFIRM_REJECT:
                performRequestReject(mSelectedPosition);
                break;
            default:
                break;
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initLayout() {
        // The activity is the swipe listener, so onRefresh fires on each pull.
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerAdapter = new RequestListRecyclerAdapter(this, mItemList, this);
        recyclerView.setAdapter(mRecyclerAdapter);

        mLinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // The scroll listener needs mLinearLayoutManager and mSwipeRefreshLayout, both assigned
        // above before any scroll can happen.
        recyclerView.addOnScrollListener(mScrollListener);

        initCommonListEmptyLayout();
    }

    private void initCommonListEmptyLayout() {
        mEmptyLayout = (LinearLayout)findViewById(R.id.empty_layout);
        TextView emptyText = (TextView)findViewById(R.id.empty_text);
        emptyText.setText(getString(R.string.request_list_empty_text));
    }

    /**
     * The caller's intent action decides the result returned by finish.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            if (Constants.ACTION_REQUEST_CONNECTION.equals(intent.getAction())) {
                mResultCode = Activity.RESULT_OK;
            }
        }
    }

    private void cancelNotification() {
        // Removes the connection notification by its fixed id so it does not linger once the list
        // is on screen.
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.NOTIFICATION_ID_CONNECTION);
    }

    private void showNoticeDialog(String notice, int noticeType, int buttonType) {
        // The dialog reports clicks back with noticeType, and buttonType selects one button or OK
        // and cancel.
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, buttonType);
        dialog.setOnDialogClickListener(this);
        // A reply can come after the screen has stopped and saved its state.
        getFragmentManager().beginTransaction().add(dialog, Constants.DIALOG_TAG_NOTICE).commitAllowingStateLoss();
    }

    private void showEmptyLayout() {
        // The empty message shows only when the list has no rows, as after parsing a reply with no
        // usable records.
        mEmptyLayout.setVisibility(mItemList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void invokeMemberProfile(String code) {
        Intent intent = new Intent(this, MemberProfileActivity.class);
        intent.putExtra("code", code);

        startActivity(intent);
    }

    /**
     * Only stores the row and asks for confirmation; nothing is sent until onDialogClickListener
     * gets DIALOG_NOTICE_CONFIRM_AGAIN.
     */
    private void confirmRequestAgain(int position) {
        mSelectedPosition = position;

        showNoticeDialog(getString(R.string.request_list_confirm_again), DIALOG_NOTICE_CONFIRM_AGAIN, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
    }

    private void confirmRequestCancel(int position) {
        mSelectedPosition = position;

        showNoticeDialog(getString(R.string.request_list_confirm_cancel), DIALOG_NOTICE_CONFIRM_CANCEL, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
    }

    private void confirmRequestReject(int position) {
        mSelectedPosition = position;

        showNoticeDialog(getString(R.string.request_list_confirm_reject), DIALOG_NOTICE_CONFIRM_REJECT, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
    }

    private void performItemLayoutClick(int position) {
        // Opens the profile of the row's member, identified by its code.
        ConnectionRequest item = mItemList.get(position);
        invokeMemberProfile(item.mCode);
    }

    private void performRequestCancel(int position) {
        ConnectionRequest item = mItemList.get(position);
        requestToBackEnd(getString(R.string.packet_set_connect_man_status), makeSetConnectManStatusData(item.mCode, Constants.CONNECTION_CANCEL));
    }

    /**
     * The confirm screen receives the request sequence, code and mobile of the row and returns an
     * accept or reject result code.
     */
    private void performConfirmRequest(int position) {
        ConnectionRequest item = mItemList.get(position);

        Intent intent = new Intent(this, ConfirmRequestActivity.class);
        intent.putExtra("requestSequence", item.mRequestSequence);
        intent.putExtra("code", item.mCode);

        intent.putExtra("mobile", item.mMobile);

        startActivityForResult(intent, Constants.REQUEST_CODE_CONFIRM_REQUEST);

        // Saved after launching; the result is delivered later through onActivityResult, which
        // reads this position.
        mConfirmRequestPosition = position;
    }

    private void performRequestReject(int position) {
        ConnectionRequest item = mItemList.get(position);
        requestToBackEnd(getString(R.string.packet_set_connect_man_status), makeSetConnectManStatusData(item.mCode, Constants.CONNECTION_REJECT));
    }

    private void performConnectionAccept() {
        // The row is read before it is removed so its name can go into the message.
        ConnectionRequest item = mItemList.get(mConfirmRequestPosition);

        StringBuilder builder = new StringBuilder(item.mName);
        builder.append(getString(R.string.name_suffix));
        builder.append(" ");
        builder.append(getString(R.string.request_list_notice_connection_accept));

        showNoticeDialog(builder.toString(), DIALOG_NOTICE_CONNECTION_ACCEPT, Constants.DIALOG_NOTICE_BUTTON_OK);

        // Removal shifts later rows up by one, so the saved position is not reused after this.
        mItemList.remove(mConfirmRequestPosition);
        mRecyclerAdapter.notifyDataSetChanged();
        showEmptyLayout();
    }

    private void performConnectionReject() {
        ConnectionRequest item = mItemList.get(mConfirmRequestPosition);

        StringBuilder builder = new StringBuilder(item.mName);
        builder.append(getString(R.string.name_suffix));
        builder.append(" ");
        builder.append(getString(R.string.request_list_notice_connection_reject));

        showNoticeDialog(builder.toString(), DIALOG_NOTICE_CONNECTION_REJECT, Constants.DIALOG_NOTICE_BUTTON_OK);

        mItemList.remove(mConfirmRequestPosition);
        mRecyclerAdapter.notifyDataSetChanged();
        showEmptyLayout();
    }

    private void performSetConnectManStatus() {
        // Called after a successful cancel or reject reply; removes the row saved when its dialog
        // was shown.
        mItemList.remove(mSelectedPosition);
        mRecyclerAdapter.notifyDataSetChanged();
        showEmptyLayout();
    }

    private void parseConnectionRequestData(String responseData) {
        // Records are split on the outer separator with the default limit, so trailing empty
        // records vanish; an empty Data string gives one empty record, which the check below
        // skips.
        String responseArray[] = responseData.split("\u0019");
        Log.i(TAG, "Response array size: " + responseArray.length);

        mItemList.clear();

        for (int i = 0; i < responseArray.length; i++) {
            // The limit -1 keeps trailing empty fields, so a record whose last field is empty
            // still yields seven entries; with the default limit, "a", "b", "c", "d", "e", "f" and
            // an empty mobile would give only six.
            String data[] = responseArray[i].split("\u0018", -1);
            // A record whose first field is empty is skipped rather than turned into a blank row.
            if (data.length == 0 || data[0].isEmpty()) {
                continue;
            }

            ConnectionRequest item = new ConnectionRequest();
            // Fields are read by fixed index 0 to 6 in this order, so the server must send each
            // record's fields in exactly this sequence.
            item.mDelimiter = data[0];
            item.mRequestSequence = data[1];
            item.mCode = data[2];
            item.mName = data[3];
            item.mStatus = data[4];
            item.mDate = data[5];
            item.mMobile = data[6];

            mItemList.add(item);
        }

        mRecyclerAdapter.notifyDataSetChanged();
        showEmptyLayout();
    }

    private String makeConnectionRequestData() {
        // The list fetch sends only this fixed value as its data.
        StringBuilder builder = new StringBuilder("1");

        return builder.toString();
    }

    private String makeSetConnectManStatusData(String code, String status) {
        // Joins the fixed leading value, the member code and the status with the field separator;
        // for code C7 it gives "1", C7 and the status in that order.
        StringBuilder builder = new StringBuilder("1");
        builder.append("\u0018");
        builder.append(code);
        builder.append("\u0018");
        builder.append(status);

        return builder.toString();
    }

    private String makeSetConnectData() {
        // Uses mSelectedPosition, so this must run only after confirmRequestAgain has stored a
        // row.
        ConnectionRequest item = mItemList.get(mSelectedPosition);
        String code = item.mCode;

        StringBuilder builder = new StringBuilder("1");
        builder.append("\u0018");
        builder.append(code);

        return builder.toString();
    }

    private void requestToBackEnd(String packetType, String data) {
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);

        try {
            // data format
            JSONObject packet = new JSONObject();
            // The request body nests packetType, UID and Data under a single "request" key; the
            // server echoes packetType, which is how the response listener tells replies apart.
            packet.put("packetType", packetType);
            packet.put("UID", Common.getLine1Number(this));
            packet.put("Data", data);

            JSONObject request = new JSONObject();
            request.put("request", packet);

            // Every packet type posts to the same URL with the same two listeners, so replies are
            // matched by packet type, not by listener.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(),
                    request, mJSONObjectListener, mErrorListener);

            // Volley runs the request off the main thread and calls the listeners on the main
            // thread.
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            // If the JSON cannot be built, nothing is queued and neither listener runs.
            e.printStackTrace();
        }
    }
}
