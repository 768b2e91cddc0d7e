/*
 * Shows an incoming connection request and lets the user accept or reject it. On creation it reads
 * the request sequence, code and mobile from the Intent and sends a get-request packet through
 * Volley. The shared JSON listener dispatches replies by packetType, and parses the delimited Data
 * into a request message, one common line and two lists shown in RecyclerViews. The accept and
 * reject menu items send a status packet. The chosen status is kept in mConnectionStatus, so the
 * reply handler knows whether to broadcast list updates and which result to set before finishing.
 * Each error dialog closes the screen when its button is pressed.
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
import com.dorsavan.relation.adapter.ViewLineRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.LineHierarchy;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmRequestActivity extends AppCompatActivity implements View.OnClickListener,
        CommonDialogFragment.OnDialogClickListener{
    private static final String TAG = "ConfirmRequestActivity";

    private GlobalState mGlobalState;

    private TextView mRequestMessageText;
    private LinearLayout mCommonLineLayout;
    private TextView mCommonLineContent;
    private TextView mCommonLineContentSub;

    private ViewLineRecyclerAdapter mMyRecyclerAdapter;
    private ViewLineRecyclerAdapter mOpponentRecyclerAdapter;

    /**
     * These are Intent extras read in initData: mRequestSequence feeds the get request, mCode the
     * status request, and mMobile the contacts broadcast on accept.
     */
    private String mRequestSequence;
    private String mCode;
    private String mMobile;
    /**
     * Set by makeSetConnectData just before the status request is sent, and read when its reply
     * arrives to choose accept or reject handling.
     */
    private String mConnectionStatus;

    private String mRequestMessage;
    private LineHierarchy mCommonLine;
    /**
     * The lists are created in onCreate before initLayout hands them to the adapters, so
     * parseMyHumanRequest adds to the same instances the adapters display.
     */
    private ArrayList<LineHierarchy> mMyItemList;
    private ArrayList<LineHierarchy> mOpponentItemList;

    /**
     * Only taps whose view id is item_layout open a profile; any other id falls through the switch
     * and does nothing.
     */
    private ViewLineRecyclerAdapter.OnRecyclerItemClickListener mMyRecyclerItemClickListener = new ViewLineRecyclerAdapter.OnRecyclerItemClickListener() {
        @Override
        public void onRecyclerItemClick(View view, int position) {
            switch (view.getId()) {
                case R.id.item_layout:
                    performMyItemClick(position);
                    break;
            }
        }
    };

    private ViewLineRecyclerAdapter.OnRecyclerItemClickListener mOpponentRecyclerItemClickListener = new ViewLineRecyclerAdapter.OnRecyclerItemClickListener() {
        @Override
        public void onRecyclerItemClick(View view, int position) {
            switch (view.getId()) {
                case R.id.item_layout:
                    performOpponentItemClick(position);
                    break;
            }
        }
    };

    /**
     * Handles replies to both packets this screen sends, told apart by packetType. A Result_Code
     * that is neither success nor fail, or an unknown packetType, is only logged and changes
     * nothing.
     */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());

                Gson gson = new Gson();
                // Uses a plain Gson, which does not filter on @Expose, and the deserialization
                // Response type rather than ResponsePacket.
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);

                if (responseData.packetType.equals(getString(R.string.packet_get_my_human_req))) {

                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        parseMyHumanRequest(responseData.Data);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_set_connect_man_status))) {

                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        // The status saved when the request was built decides the outcome. Accept
                        // broadcasts list refreshes and sets the accept result; reject only sets
                        // its result.
                        if (Constants.CONNECTION_ACCEPT.equals(mConnectionStatus)) {
                            performConnectionAccept();
                        } else if (Constants.CONNECTION_REJECT.equals(mConnectionStatus)) {
                            setResult(Constants.RESULT_CODE_CONNECTION_REJECT);
                        }
                        // Finishing after either status hands the result code back to the starting
                        // activity.
                        finish();
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                }
            } else {
                Log.i(TAG, "Response is NULL!!");
            }
        }
    };

    /**
     * No dialog is shown once the activity is finishing. Otherwise a disconnected network gets its
     * own message, and any other Volley error gets a generic one.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(TAG, "Error Response Message: " + error.getMessage());

            if (!isFinishing() && NetworkUtils.getConnectivityStatus(ConfirmRequestActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
            } else {
                if (!isFinishing()) {
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
                }
            }
        }
    };

    /**
     * The lists must exist before initLayout builds the adapters, and initLayout must run before
     * initData, because the reply to the request sent there fills those views and adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_request);

        mGlobalState = (GlobalState) getApplicationContext();

        mMyItemList = new ArrayList<>();
        mOpponentItemList = new ArrayList<>();

        setupToolbar();
        initLayout();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_confirm_request, menu);
        return true;
    }

    /**
     * Reject and accept send the same packet type and differ only in the status placed in Data;
     * home just closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_reject:
                requestToBackEnd(getString(R.string.packet_set_connect_man_status), makeSetConnectData(Constants.CONNECTION_REJECT));
                break;

            case R.id.action_accept:
                requestToBackEnd(getString(R.string.packet_set_connect_man_status), makeSetConnectData(Constants.CONNECTION_ACCEPT));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the code of the common line parsed from the get-request reply.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_line_layout:
                invokeMemberProfile(mCommonLine.mCode);
                break;
        }
    }

    /**
     * Each of the three notice types this screen shows closes it when the dialog button is
     * pressed; other types are ignored.
     */
    @Override
    public void onDialogClickListener(String tag, int type) {
        switch (type) {
            case Constants.DIALOG_NOTICE_REQUEST_ERROR:
            case Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT:
            case Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE:
                finish();
                break;
        }
    }

    /**
     * img_back is set as the up indicator; pressing it arrives as android.R.id.home and closes the
     * screen.
     */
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
     * Both recycler views use the same adapter class but get separate lists and click listeners,
     * so taps go to different handlers.
     */
    private void initLayout() {
        mRequestMessageText = (TextView) findViewById(R.id.request_message);
        mCommonLineLayout = (LinearLayout) findViewById(R.id.common_line_layout);
        mCommonLineLayout.setOnClickListener(this);
        mCommonLineContent = (TextView) findViewById(R.id.content);
        mCommonLineContentSub = (TextView) findViewById(R.id.content_sub);

        RecyclerView myRecyclerView = (RecyclerView) findViewById(R.id.my_recycler);
        mMyRecyclerAdapter = new ViewLineRecyclerAdapter(this, mMyItemList, mMyRecyclerItemClickListener);
        myRecyclerView.setAdapter(mMyRecyclerAdapter);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        RecyclerView opponentRecyclerView = (RecyclerView) findViewById(R.id.opponent_recycler);
        mOpponentRecyclerAdapter = new ViewLineRecyclerAdapter(this, mOpponentItemList, mOpponentRecyclerItemClickListener);
        opponentRecyclerView.setAdapter(mOpponentRecyclerAdapter);
        opponentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * The extras are stored before the request is built because makeGetMyHumanRequestData reads
     * mRequestSequence. Without an Intent, nothing is requested.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mRequestSequence = intent.getStringExtra("requestSequence");
            mCode = intent.getStringExtra("code");
            mMobile = intent.getStringExtra("mobile");
            requestToBackEnd(getString(R.string.packet_get_my_human_req), makeGetMyHumanRequestData());
        }
    }

    /**
     * Registers this activity as the listener, so the dialog button reaches onDialogClickListener
     * with the notice type.
     */
    private void showNoticeDialog(String notice, int noticeType) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
        dialog.setOnDialogClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * Each part is shown only when the reply supplied it. An empty message or a missing common
     * line leaves that view as the layout defines it.
     */
    private void setLayout() {
        if (mRequestMessage != null && !mRequestMessage.isEmpty()) {
            mRequestMessageText.setVisibility(View.VISIBLE);
            mRequestMessageText.setText(mRequestMessage);
        }

        if (mCommonLine != null) {
            mCommonLineLayout.setVisibility(View.VISIBLE);
            mCommonLineContent.setText(Common.makeRelationContent(mCommonLine.mName, mCommonLine.mMobile));
            mCommonLineContentSub.setText(Common.makeRecommendDescription(mCommonLine.mCompany, mCommonLine.mPosition, mCommonLine.mRole));
        }
    }

    private void invokeMemberProfile(String code) {
        Intent intent = new Intent(this, MemberProfileActivity.class);
        intent.putExtra("code", code);
        startActivity(intent);
    }

    /**
     * A row whose name equals the name in the global state's mMyProfile opens no profile; every
     * other row opens the member's profile.
     */
    private void performMyItemClick(int position) {
        LineHierarchy item = mMyItemList.get(position);

        if (!item.mName.equals(mGlobalState.mMyProfile.mName)) {
            invokeMemberProfile(item.mCode);
        }
    }

    private void performOpponentItemClick(int position) {
        LineHierarchy item = mOpponentItemList.get(position);
        invokeMemberProfile(item.mCode);
    }

    /**
     * Sends two broadcasts: a first-level list update with no extras, and a contacts list update
     * carrying the accept status and the mobile from the Intent.
     */
    private void performConnectionAccept() {
        Intent firstLevelIntent = new Intent(Constants.ACTION_UPDATE_FIRST_LEVEL_LIST);
        sendBroadcast(firstLevelIntent);

        Intent contactsIntent = new Intent(Constants.ACTION_UPDATE_CONTACTS_LIST);
        contactsIntent.putExtra("connectionStatus", Constants.CONNECTION_ACCEPT);
        contactsIntent.putExtra("updateContactsMobile", mMobile);
        sendBroadcast(contactsIntent);

        setResult(Constants.RESULT_CODE_CONNECTION_ACCEPT);
    }

    /**
     * Each record's first field picks its kind. An information record supplies the request message
     * from field 7, and a common-line record becomes mCommonLine. My-line and opponent-line
     * records are appended in order to their lists, with mIsMyLine set to match. For example, Data
     * holding one information record and two my-line records yields a message and a two-item
     * mMyItemList. Records with an empty or unknown first field are skipped.
     */
    private void parseMyHumanRequest(String responseData) {
        // Records are separated by \u0019, fields within a record by \u0018
        String[] responseArray = responseData.split("\u0019");

        Log.i(TAG, "Response array size: " + responseArray.length);

        for (int i = 0; i < responseArray.length; i++) {
            // The limit of -1 keeps trailing empty fields, so empty values at the end of a record
            // still count toward the indexes read below.
            String[] data = responseArray[i].split("\u0018", -1);

            // Skips records with an empty first field, such as the empty string between two
            // adjacent record separators.
            if (data.length == 0 || data[0].isEmpty()) {
                continue;
            }

            if (data[0].equals(Constants.DELIMITER_HUMAN_CONNECT_INFORMATION)) {
                mRequestMessage = data[7];
            } else if (data[0].equals(Constants.DELIMITER_HUMAN_CONNECT_COMMON_LINE)) {
                mCommonLine = new LineHierarchy();
                mCommonLine.mCode = data[1];
                mCommonLine.mName = data[2];
                mCommonLine.mMobile = data[3];
                mCommonLine.mCompany = data[4];
                mCommonLine.mPosition = data[5];
                mCommonLine.mRole = data[6];
                mCommonLine.mMLevel = data[7];
            } else if (data[0].equals(Constants.DELIMITER_HUMAN_CONNECT_MY_LINE)) {
                LineHierarchy item = new LineHierarchy();
                item.mCode = data[1];
                item.mName = data[2];
                item.mMobile = data[3];
                item.mCompany = data[4];
                item.mPosition = data[5];
                item.mRole = data[6];
                item.mMLevel = data[7];
                item.mIsMyLine = true;
                mMyItemList.add(item);
            } else if (data[0].equals(Constants.DELIMITER_HUMAN_CONNECT_OPPONENT_LINE)) {
                LineHierarchy item = new LineHierarchy();
                item.mCode = data[1];
                item.mName = data[2];
                item.mMobile = data[3];
                item.mCompany = data[4];
                item.mPosition = data[5];
                item.mRole = data[6];
                item.mMLevel = data[7];
                item.mIsMyLine = false;
                mOpponentItemList.add(item);
            }
        }

        // Views and adapters are refreshed once, after all records are read.
        setLayout();
        mMyRecyclerAdapter.notifyDataSetChanged();
        mOpponentRecyclerAdapter.notifyDataSetChanged();
    }

    private String makeGetMyHumanRequestData() {
        StringBuilder builder = new StringBuilder();
        builder.append("5");
        builder.append("\u0018");
        builder.append(mRequestSequence);
        builder.append("\u0018");
        builder.append("0");

        return builder.toString();
    }

    private String makeSetConnectData(String status) {
        mConnectionStatus = status;

        StringBuilder builder = new StringBuilder();
        builder.append("1");
        builder.append("\u0018");
        builder.append(mCode);
        builder.append("\u0018");
        builder.append(status);

        return builder.toString();
    }

    /**
     * Wraps packetType, the device line number as UID, and Data in an outer "request" object. It
     * posts this to StreamUtils.getRequestUrl through the shared Volley queue, and replies go to
     * the two listeners above. A JSONException while building skips the send and only prints a
     * stack trace, so no dialog appears.
     */
    private void requestToBackEnd(String packetType, String data) {
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);

        try {
            JSONObject packet = new JSONObject();
            packet.put("packetType", packetType);
            packet.put("UID", Common.getLine1Number(this));
            packet.put("Data", data);

            JSONObject request = new JSONObject();
            request.put("request", packet);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    StreamUtils.getRequestUrl(),
                    request,
                    mJSONObjectListener,
                    mErrorListener
            );

            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
