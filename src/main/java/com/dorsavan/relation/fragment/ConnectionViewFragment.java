/*
 * Lists the connections of one member at a given level, fetched from the backend, and lets the
 * user open a profile or request a connection. onCreateView builds the list and posts the list
 * request. Responses reach mJSONObjectListener, which dispatches on the echoed packetType and
 * fills mItemList for the shared adapter. A connection request goes through a notice dialog whose
 * OK returns through onDialogClickListener. Depending on a contacts check, it then either opens
 * RequestConnectionActivity for a result or sends a phone-number packet; mSelectedItemPosition
 * carries the chosen row into both paths, and both end by marking that row as standing by.
 */
package com.dorsavan.relation.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.MemberProfileActivity;
import com.dorsavan.relation.activity.MyProfileEditActivity;
import com.dorsavan.relation.activity.RequestConnectionActivity;
import com.dorsavan.relation.adapter.ConnectionViewRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.Connection;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionViewFragment extends Fragment implements
        ConnectionViewRecyclerAdapter.OnRecyclerItemClickListener,
        CommonDialogFragment.OnDialogClickListener{

    public static final String TAG = "ConnectionViewFragment";

    /**
     * Notice types passed to CommonDialogFragment and echoed back. Only DIALOG_NOTICE_CONNECT
     * triggers an action; the success notice is informational.
     */
    private static final int DIALOG_NOTICE_CONNECT = 1;
    private static final int DIALOG_NOTICE_ADD_CONNECTION_SUCCESS = 2;

    private Context mContext;

    private GlobalState mGlobalState;

    private ConnectionViewRecyclerAdapter mRecyclerAdapter;

    /**
     * Shared by reference with the recycler adapter. It is changed in place and followed by
     * notifyDataSetChanged, never replaced.
     */
    private ArrayList<Connection> mItemList;

    /**
     * Stays -1 until confirmAddConnection records a row. The dialog callback and the phone-number
     * packet read it later.
     */
    private int mSelectedItemPosition = -1;

    private String mCode;
    /**
     * The level is kept as text built from the int argument; makeConnectListData parses it back to
     * pick the first field.
     */
    private String mLevel;

    /**
     * The arguments go in a Bundle so they survive the fragment being recreated; onCreate reads
     * them back.
     */
    public static ConnectionViewFragment newInstance(String code, int level) {

        ConnectionViewFragment fragment = new ConnectionViewFragment();
        Bundle args = new Bundle();
        args.putString("code", code);
        args.putInt("level", level);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This cast requires the application class to be GlobalState.
        mGlobalState = (GlobalState) mContext.getApplicationContext();

        mCode = getArguments().getString("code");
        mLevel = String.valueOf(getArguments().getInt("level"));

        mItemList = new ArrayList<Connection>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_connection_view, container, false);

        initLayout(view);

        String data = makeConnectListData();

        // The list is fetched each time the view is created, so returning to this fragment reloads
        // it.
        requestToBackEnd(getString(R.string.packet_get_connect_rel_man_list), data);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

        switch (requestCode) {

            case Constants.REQUEST_CODE_REQUEST_CONNECTION:

                // Only a successful result refreshes the row. The activity returns the row
                // position it was started with.
                if (resultCode == Activity.RESULT_OK) performRefresh(data);

                break;
        }
    }

    @Override
    public void onRecyclerItemClick(View view, int position) {

        switch (view.getId()) {

            case R.id.item_layout:

                performItemClick(position);

                break;

            case R.id.request_connection_layout:

                confirmAddConnection(position);

                break;
        }
    }

    @Override
    public void onDialogClickListener(String tag, int noticeType) {

        switch (noticeType) {

            case DIALOG_NOTICE_CONNECT:

                // Uses the row recorded by confirmAddConnection; the dialog's OK always comes
                // after that assignment.
                String telphoneNumber = Common.checkContactsNumber(mContext, mItemList.get(mSelectedItemPosition).mMobile);

                // An empty string from the check sends the user through RequestConnectionActivity.
                // Otherwise the mobile number is sent directly, and a successful response
                // completes the flow in performSetConnectManTel.
                if (telphoneNumber.isEmpty()) {

                    performRequestConnection(mSelectedItemPosition);

                } else {
                    String data = makeSetConnectManTel();

                    requestToBackEnd(getString(R.string.packet_set_connect_man_tel), data);
                }

                break;

        }

    }

    private void initLayout(View view) {

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);

        mRecyclerAdapter = new ConnectionViewRecyclerAdapter(mContext, mItemList, this);

        recyclerView.setAdapter(mRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
    }

    private void showNoticeDialog(String notice, int noticeType, int buttonType) {

        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, buttonType);
        dialog.setOnDialogClickListener(this);
        dialog.show(getActivity().getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    private void confirmAddConnection(int position) {

        Connection item = mItemList.get(position);
        String notice = getString(R.string.dialog_connect_message);
        // The notice text is the member's name followed by the resource message.
        StringBuilder sb = new StringBuilder(item.mName);
        sb.append(notice);

        showNoticeDialog(sb.toString(), DIALOG_NOTICE_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);

        // Setting this after show() works because the OK callback can only run on a later click.
        mSelectedItemPosition = position;
    }

    private void performItemClick(int position) {

        Connection item = mItemList.get(position);

        // The current user's own row opens profile editing; any other row opens that member's
        // profile by code.
        if (item.mStatus.equals(Constants.CONNECTION_ME)) {    // 본인이면

            Intent intent = new Intent(mContext, MyProfileEditActivity.class);
            intent.putExtra("mode", Constants.MODE_EDIT);
            startActivity(intent);

        } else {

            Intent intent = new Intent(mContext, MemberProfileActivity.class);
            intent.putExtra("code", item.mCode);
            startActivity(intent);
        }
    }

    private void performRequestConnection(int position) {

        Connection item = mItemList.get(position);

        Intent intent = new Intent(mContext, RequestConnectionActivity.class);
        intent.putExtra("code", item.mCode);
        intent.putExtra("name", item.mName);
        intent.putExtra("mobile", item.mMobile);
        intent.putExtra("useCertify", item.mUseCertify);
        // The position travels out and back in the result so performRefresh can update the same
        // row.
        intent.putExtra("position", position);

        startActivityForResult(intent, Constants.REQUEST_CODE_REQUEST_CONNECTION);
    }

    private void performRefresh(Intent data) {

        if (data != null) {

            // -1 means the result has no position extra, and then nothing changes.
            int position = data.getIntExtra("position", -1);

            if (position != -1) {

                Connection item = mItemList.get(position);
                // Marks the row as standing by locally without fetching the list again.
                item.mStatus = Constants.CONNECTION_STAND_BY;
                mItemList.set(position, item);

                mRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    private void performSetConnectManTel() {

        Connection item = mItemList.get(mSelectedItemPosition);
        item.mStatus = Constants.CONNECTION_STAND_BY;
        mItemList.set(mSelectedItemPosition, item);

        mRecyclerAdapter.notifyDataSetChanged();

        // Runs only after the phone-number packet succeeds. The notice uses the informational
        // type, so its OK does nothing further here.
        showNoticeDialog(getString(R.string.contacts_fragment_add_connection_success), DIALOG_NOTICE_ADD_CONNECTION_SUCCESS, Constants.DIALOG_NOTICE_BUTTON_OK);

        // 1촌 리스트를 새로고침
        Intent newIntent = new Intent(Constants.ACTION_UPDATE_FIRST_LEVEL_LIST);
        mContext.sendBroadcast(newIntent);

        // 인맥 갱신
        Intent intent = new Intent(Constants.ACTION_UPDATE_CONTACTS_LIST);
        intent.putExtra("connectionStatus", Constants.CONNECTION_ACCEPT);
        intent.putExtra("updateContactsMobile", item.mMobile);
        mContext.sendBroadcast(intent);
    }

    private void parseConnectList(String responseData) {

        String[] array = responseData.split("\u0019");

        Log.i(TAG, "Response array size: " + array.length);

        mItemList.clear();

        for (int i = 0; i < array.length; i++) {

            // The -1 limit keeps trailing empty fields, so a record ending in empty values still
            // has all ten indexes. Fields 0 to 9 map in order to code, name, mobile, company,
            // duty, role, certify flag, status, sex and profile URL.
            String[] temp = array[i].split("\u0018", -1);

            if (temp.length == 0) continue;

            // Records whose first field, the member code, is empty are skipped.
            if (temp[0].isEmpty()) continue;

            Connection item = new Connection();

            item.mCode = temp[0];
            item.mName = temp[1];
            item.mMobile = temp[2];
            item.mCompany = temp[3];
            item.mDuty = temp[4];
            item.mRole = temp[5];
            item.mUseCertify = temp[6];
            item.mStatus = temp[7];
            item.mSex = temp[8];
            item.mProfileUrl = temp[9];

            mItemList.add(item);
        }

        mRecyclerAdapter.notifyDataSetChanged();
    }

    private String makeConnectListData() {

        String inJobGbn;

        if (Integer.parseInt(mLevel) == 1) inJobGbn = "1";
        else inJobGbn = "2";

        StringBuilder data = new StringBuilder(inJobGbn);
        data.append("\u0018");
        data.append(mCode);

        return data.toString();
    }

    private String makeSetConnectManTel() {
        Connection item = mItemList.get(mSelectedItemPosition);

        // A fixed first field "1", then the selected row's mobile number.
        StringBuilder data = new StringBuilder("1\u0018");
        data.append(item.mMobile);

        return data.toString();
    }

    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {

            // A response can arrive after the fragment is detached. getString and showNoticeDialog
            // need it attached, so such responses are dropped.
            if (!isAdded()) {
                Log.i(TAG, "Fragment not attached to Activity");
                return;
            }

            if (response != null) {

                Log.i(TAG, "Response String: " + response.toString());

                Gson gson = new Gson();

                com.dorsavan.relation.deserialization.Response serverResponse = gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);

                // Both requests share this listener, so the echoed packetType decides which
                // handler runs. Result codes other than success and fail are ignored.
                if (serverResponse.packetType.equals(getString(R.string.packet_get_connect_rel_man_list))) {

                    if (serverResponse.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {          // 성공

                        parseConnectList(serverResponse.Data);

                    } else if (serverResponse.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {   // 실패

                        showNoticeDialog(serverResponse.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }

                } else if (serverResponse.packetType.equals(getString(R.string.packet_set_connect_man_tel))) {

                    if (serverResponse.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {          // 성공

                        performSetConnectManTel();

                    } else if(serverResponse.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {    // 실패

                        showNoticeDialog(serverResponse.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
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

            // Applies the same attachment guard as the success listener before using resources or
            // dialogs.
            if (!isAdded()) {
                Log.i(TAG, "Fragment not attached to Activity");
                return;
            }

            Log.i(TAG, "Error Response Message: " + error.getMessage());

            // Connectivity is checked when the error arrives so the notice can tell an offline
            // device apart from a failed server response.
            int status = NetworkUtils.getConnectivityStatus(mContext);

            if (status == NetworkUtils.TYPE_NOT_CONNECTED) {

                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK);

            } else {

                showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
            }
        }
    };

    private void requestToBackEnd(String packetType, String data) {

        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);

        // The body has the form {"request":{"packetType":..,"UID":..,"Data":..}}, with UID taken
        // from Common.getLine1Number.
        JSONObject internalObject = new JSONObject();

        try {
            internalObject.put("packetType", packetType);
            internalObject.put("UID", Common.getLine1Number(mContext));
            internalObject.put("Data", data);

            JSONObject object = new JSONObject();
            object.put("request", internalObject);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), object, mJSONObjectListener, mErrorListener);

            VolleySingleton.getInstance(mContext).addToRequestQueue(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
