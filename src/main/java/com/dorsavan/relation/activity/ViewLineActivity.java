/*
 * Shows the connection path between the user and the member whose code arrives in the "code"
 * extra. onCreate builds two RecyclerViews, one over mMyItemList and one over mOpponentItemList.
 * initData then sends a single Volley JSON request. The response listener checks the packet type
 * and result code, and on success parseHumanConnectList fills both lists and the common-line
 * header before notifying the adapters. A failure result or a network error shows a notice dialog
 * whose OK button closes the screen, while tapping the header or a row opens MemberProfileActivity
 * for that member's code.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.os.Bundle;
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

public class ViewLineActivity extends AppCompatActivity implements View.OnClickListener,
        CommonDialogFragment.OnDialogClickListener {

    private static final String TAG = "ViewLineActivity";

    private GlobalState mGlobalState;

    private LinearLayout mCommonLineLayout;
    private TextView mCommonLineContent;
    private TextView mCommonLineContentSub;
    /**
     * Both adapters are built in initLayout over mMyItemList and mOpponentItemList; parsing
     * appends to those lists and then calls notifyDataSetChanged.
     */
    private ViewLineRecyclerAdapter mMyRecyclerAdapter;
    private ViewLineRecyclerAdapter mOpponentRecyclerAdapter;

    private ArrayList<LineHierarchy> mMyItemList;
    private ArrayList<LineHierarchy> mOpponentItemList;
    /**
     * Stays null until a record tagged DELIMITER_HUMAN_CONNECT_COMMON_LINE is parsed; setLayout
     * fills and shows the header only when it is non-null.
     */
    private LineHierarchy mCommonLine;

    /**
     * Member code from the launching intent, sent as the second field of the request data.
     */
    private String mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_line);

        mGlobalState = (GlobalState) getApplicationContext();

        mMyItemList = new ArrayList<>();
        mOpponentItemList = new ArrayList<>();

        setupToolbar();
        initLayout();
        initData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_line_layout:
                // The header opens the profile of the common-line member.
                invokeMemberProfile(mCommonLine.mCode);
                break;
        }
    }

    @Override
    public void onDialogClickListener(String tag, int type) {
        switch (type) {
            // Each of these error notices closes the screen once the user acknowledges it.
            case Constants.DIALOG_NOTICE_REQUEST_ERROR:
            case Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT:
            case Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE:
                finish();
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
        mCommonLineLayout = (LinearLayout)findViewById(R.id.common_line_layout);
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

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mCode = intent.getStringExtra("code");
            // The request goes out once per creation, and its reply arrives on mJSONObjectListener
            // or mErrorListener.
            requestToBackEnd(getString(R.string.packet_get_human_connect_path), makeGetHumanConnectPathData());
        }
    }

    private void showNoticeDialog(String notice, int noticeType) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
        dialog.setOnDialogClickListener(this);
        // A reply can come after the screen has stopped and saved its state.
        getFragmentManager().beginTransaction().add(dialog, Constants.DIALOG_TAG_NOTICE).commitAllowingStateLoss();
    }

    private void setLayout() {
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

    private void performMyItemClick(int position) {
        LineHierarchy item = mMyItemList.get(position);
        // A row whose name equals the user's own profile name opens nothing; the check compares
        // names, not codes.
        if (!item.mName.equals(mGlobalState.mMyProfile.mName)) {
            invokeMemberProfile(item.mCode);
        }
    }

    private void performOpponentItemClick(int position) {
        LineHierarchy item = mOpponentItemList.get(position);
        invokeMemberProfile(item.mCode);
    }

    private void parseHumanConnectList(String responseData) {
        String[] responseArray = responseData.split("\u0019");
        Log.i(TAG, "Response array size: " + responseArray.length);

        for (int i = 0; i< responseArray.length; i++) {
            String[] data = responseArray[i].split("\u0018", -1);
            // Empty records, such as the one after a trailing separator, are skipped.
            if (data.length == 0 || data[0].isEmpty()) continue;

            // Field 0 is the tag choosing the target; fields 1 to 7 are, in order, code, name,
            // mobile, company, position, role and level.
            if (data[0].equals(Constants.DELIMITER_HUMAN_CONNECT_COMMON_LINE)) {
                // A later common-line record replaces any earlier one.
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

                // The flag records which side of the path the row belongs to, next to the list it
                // is added to.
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

        // The header is filled first, then both adapters are told their lists changed.
        setLayout();

        mMyRecyclerAdapter.notifyDataSetChanged();
        mOpponentRecyclerAdapter.notifyDataSetChanged();
    }

    private String makeGetHumanConnectPathData() {
        return ("1" + "\u0018" + mCode);
    }

    private void requestToBackEnd(String packetType, String data) {
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);
        try {
            JSONObject packet = new JSONObject();
            packet.put("packetType", packetType);
            // UID is the device's line-1 number as read by Common.getLine1Number.
            packet.put("UID", Common.getLine1Number(this));
            packet.put("Data", data);

            JSONObject request = new JSONObject();
            request.put("request", packet);

            // The body has the form {"request":{"packetType","UID","Data"}} and is posted to
            // StreamUtils.getRequestUrl(). Volley delivers the listeners on the main thread, so
            // they can touch views directly.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request, mJSONObjectListener, mErrorListener);
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

        } catch (JSONException e) {
            // On a JSON error only the stack trace is printed: no request is sent and no dialog
            // appears.
            e.printStackTrace();
        }
    }

    private ViewLineRecyclerAdapter.OnRecyclerItemClickListener mMyRecyclerItemClickListener = new ViewLineRecyclerAdapter.OnRecyclerItemClickListener() {
        @Override
        public void onRecyclerItemClick(View view, int position) {
            // Only clicks on item_layout act; clicks on other views in the row are ignored.
            switch(view.getId()) {
                case R.id.item_layout:
                    performMyItemClick(position);
                    break;
            }
        }
    };

    private ViewLineRecyclerAdapter.OnRecyclerItemClickListener mOpponentRecyclerItemClickListener = new ViewLineRecyclerAdapter.OnRecyclerItemClickListener() {
        @Override
        public void onRecyclerItemClick(View view, int position) {
            switch(view.getId()) {
                case R.id.item_layout:
                    performOpponentItemClick(position);
                    break;
            }
        }
    };

    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if ( response != null ) {
                Log.i(TAG, "Response String: " + response.toString());
                Gson gson = new Gson();
                // Gson maps the whole reply onto deserialization.Response, so its fields
                // packetType, Result_Code, Result_Msg and Data must match the JSON keys.
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);

                // Only the path packet is handled, and a result code other than success or fail
                // produces no visible change.
                if (responseData.packetType.equals(getString(R.string.packet_get_human_connect_path))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        parseHumanConnectList(responseData.Data);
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
            // Both branches skip the dialog once the screen is finishing. With no connection, the
            // not-connected notice is shown; any other failure gets the generic error notice.
            if (!isFinishing() && NetworkUtils.getConnectivityStatus(ViewLineActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
            } else {
                if (!isFinishing()) {
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
                }
            }
        }
    };
}
