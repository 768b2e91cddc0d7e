/*
 * Lets the user search people by free text and an optional region, lists the matches, and from
 * each row opens a profile, views a line or asks to connect. Every backend call goes through
 * requestToBackEnd, which queues one JSON request on Volley; the shared mJSONObjectListener routes
 * each reply by its packet type to parseSearchManList, parseSysCodeData or
 * performSetConnectManTel. mItemList is handed to the adapter, and each change to it is followed
 * by notifyDataSetChanged. mSelectedItemPosition is set when a connect is confirmed and read again
 * when OK is tapped and when the connect reply arrives. Region names are cached in GlobalState and
 * fetched only while that cache is empty.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.SearchConnectRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.SearchConnection;
import com.dorsavan.relation.model.SystemCode;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchConnectionActivity extends AppCompatActivity implements View.OnClickListener, SearchConnectRecyclerAdapter.OnRecyclerItemClickListener,
        CommonDialogFragment.OnDialogMultiItemClickListener, TextWatcher, TextView.OnEditorActionListener, CommonDialogFragment.OnDialogClickListener {
    private static final String TAG = "SearchConnectionActivity";

    /**
     * Dialog types passed to showNoticeDialog and handed back as type in onDialogClickListener;
     * only DIALOG_NOTICE_CONNECT is acted on there, so the success dialog's button does nothing
     * further.
     */
    private static final int DIALOG_NOTICE_CONNECT = 1;
    private static final int DIALOG_NOTICE_ADD_CONNECTION_SUCCESS = 2;

    private GlobalState mGlobalState;
    /**
     * Search results shown by the recycler; passed to the adapter in initLayout, so it must exist
     * before that call and every change needs notifyDataSetChanged.
     */
    private ArrayList<SearchConnection> mItemList;
    private SearchConnectRecyclerAdapter mRecyclerAdapter;
    /**
     * Row whose connect request was confirmed; stays -1 until confirmAddConnection runs, and
     * onDialogClickListener, performSetConnectManTel and makeSetConnectManTel all read it.
     */
    private int mSelectedItemPosition = -1;

    private TextView mRegionText;
    private LinearLayout mEmptyLayout;
    private EditText mSearchEdit;
    private ImageView mSearchRemove;

    /**
     * Kept so setActionSearch can show or hide the search action later; null until
     * onCreateOptionsMenu runs.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_connection);

        // Created before initLayout because the adapter is built around this list.
        mItemList = new ArrayList<>();
        mGlobalState = (GlobalState) getApplicationContext();

        setupToolbar();
        initLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_connection, menu);
        mMenu = menu;

        // The menu exists only from here on, so the search action's visibility is applied now for
        // whatever text and region are already set.
        setSearchLayout();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Common.hideKeyboard(this, mSearchEdit);

                finish();
                break;
            case R.id.action_search:
                performSearch();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "Activity result - requestCode: " + requestCode
                + ", resultCode: " + resultCode);

        // Only two screens are started for a result: a profile that reports a disconnection turns
        // the row back to disconnected, and a successful connection request turns it to stand-by.
        switch (requestCode) {
            case Constants.REQUEST_CODE_MEMBER_PROFILE:
                if (resultCode == Constants.RESULT_CODE_PROFILE_CONNECTION_DISCONNECTED) {
                    performShowAddConnection(data);
                }
                break;
            case Constants.REQUEST_CODE_REQUEST_CONNECTION:
                if (resultCode == RESULT_OK) {
                    performRefresh(data);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_region_image:
                performRegionClick();
                break;
            case R.id.search_remove:
                performSearchRemove();
                break;
        }
    }

    @Override
    public void onRecyclerItemClick(View view, int position) {
        switch (view.getId()) {
            case R.id.item_layout:
                performItemClick(position);
                break;
            case R.id.view_line_layout:
                performViewLine(position);
                break;
            case R.id.request_connection_layout:
                confirmAddConnection(position);
                break;
        }
    }

    /**
     * Region picker result; choosing the "all" entry clears the region text, so the next search
     * sends an empty region, and a null result changes nothing.
     */
    @Override
    public void onDialogMultiItemClickListener(String tag, int selectType, String result) {
        switch (selectType) {
            case Constants.DIALOG_MULTI_SELECT_TYPE_REGION:
                if (result != null) {
                    if (result.equals(getString(R.string.region_all))) {
                        mRegionText.setText("");
                    } else {
                        mRegionText.setText(result);
                    }
                    // A region alone can enable the search action, so visibility is rechecked
                    // after each pick.
                    setSearchLayout();
                }
                break;
        }
    }

    @Override
    public void onDialogClickListener(String tag, int type) {
        switch (type) {
            case DIALOG_NOTICE_CONNECT:
                // OK on the connect confirmation: if checkContactsNumber finds a contact name for
                // the row's mobile, the connection is set directly on the backend; otherwise
                // RequestConnectionActivity is opened for that row.
                String phoneNumber
                        = mItemList.get(mSelectedItemPosition).mMobile;
                String contactsName = Common.checkContactsNumber(this, phoneNumber);
                if (contactsName.isEmpty()) {
                    performRequestConnection(mSelectedItemPosition);
                } else {
                    requestToBackEnd(getString(R.string.packet_set_connect_man_tel),
                            makeSetConnectManTel());
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke rechecks the clear button and the search action, so they follow the text
        // as it changes.
        setSearchLayout();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard search key searches only when text is present, while the menu action can
        // also search with just a region; true is returned for every action, so the editor never
        // handles it itself.
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                if (mSearchEdit.length() > 0) {
                    performSearch();
                }
                break;
        }
        return true;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(getString(R.string.search_connection));
        }
    }

    private void initLayout() {
        mSearchEdit = (EditText) findViewById(R.id.search_edit);
        mSearchEdit.addTextChangedListener(this);
        mSearchEdit.setOnEditorActionListener(this);

        mSearchRemove = (ImageView) findViewById(R.id.search_remove);
        mSearchRemove.setOnClickListener(this);

        ImageView selectRegion = (ImageView) findViewById(R.id.select_region_image);
        selectRegion.setOnClickListener(this);

        mRegionText = (TextView) findViewById(R.id.select_region_text);
        mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.search_connect_recycler);
        mRecyclerAdapter = new SearchConnectRecyclerAdapter(this, mItemList, this);
        recyclerView.setAdapter(mRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * This activity is the dialog's click listener, so a button press comes back to
     * onDialogClickListener with noticeType as its type.
     */
    private void showNoticeDialog(String notice, int noticeType, int buttonType) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, buttonType);
        dialog.setOnDialogClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    private void showMultiSelectListDialog(int type, String[] items) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setSelectType(type);
        dialog.setMultiSelectItems(items);
        dialog.setOnDialogMultiItemClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_MULTI_SELECT_LIST);
    }

    private void setActionSearch(boolean visible) {
        // A restored query reaches here before the menu is made; onCreateOptionsMenu sets it then.
        if (mMenu == null) {
            return;
        }
        MenuItem menuItem = mMenu.findItem(R.id.action_search);
        menuItem.setVisible(visible);
    }

    /**
     * Search is allowed when either the text or the region is non-empty; for example, empty text
     * with a region chosen hides the clear button but still shows the search action.
     */
    private void setSearchLayout() {
        if (mSearchEdit.length() > 0) {
            mSearchRemove.setVisibility(View.VISIBLE);
            setActionSearch(true);
        } else {
            mSearchRemove.setVisibility(View.GONE);
            if (mRegionText.getText().toString().isEmpty()) {
                setActionSearch(false);
            } else {
                setActionSearch(true);
            }
        }
    }

    /**
     * The message is the row's name followed by the confirmation text, and the position is stored
     * so the dialog callback knows which row was meant.
     */
    private void confirmAddConnection(int position) {
        SearchConnection selectedItem = mItemList.get(position);
        String message = getString(R.string.dialog_connect_message);
        StringBuilder sb = new StringBuilder(selectedItem.mName);
        sb.append(message);
        showNoticeDialog(sb.toString(), DIALOG_NOTICE_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);

        mSelectedItemPosition = position;
    }

    /**
     * Setting empty text fires onTextChanged, which hides the clear button and may hide the search
     * action.
     */
    private void performSearchRemove() {
        mSearchEdit.setText("");
        Common.showKeyboard(this, mSearchEdit);
    }

    /**
     * With a cached list the picker opens at once; otherwise an empty list is installed and the
     * codes are requested, and parseSysCodeData fills it and calls back here. After a successful
     * reply the list holds at least the "all" entry, so that second pass opens the picker.
     */
    private void performRegionClick() {
        if (mGlobalState.mRegionCodeMultiList != null && mGlobalState.mRegionCodeMultiList.size() > 0) {
            String[] items = new String[mGlobalState.mRegionCodeMultiList.size()];
            for (int i = 0; i < mGlobalState.mRegionCodeMultiList.size(); i++) {
                items[i] = mGlobalState.mRegionCodeMultiList.get(i).mSCodeName;
            }
            showMultiSelectListDialog(Constants.DIALOG_MULTI_SELECT_TYPE_REGION, items);
        } else {
            // Installed empty first because parseSysCodeData appends to this list rather than
            // replacing it.
            mGlobalState.mRegionCodeMultiList = new ArrayList<>();
            requestToBackEnd(getString(R.string.packet_get_sys_code_type_list),
                    makeRegionCodeData());
        }
    }

    /**
     * The position travels to the profile screen so its result can name the row to update in
     * onActivityResult.
     */
    private void performItemClick(int position) {
        SearchConnection item = mItemList.get(position);
        Intent intent = new Intent(this, MemberProfileActivity.class);
        intent.setAction(Constants.ACTION_INVOKE_FROM_SEARCH_CONNECTION);
        intent.putExtra("code", item.mCode);
        intent.putExtra("position", position);
        startActivityForResult(intent, Constants.REQUEST_CODE_MEMBER_PROFILE);
    }

    private void performViewLine(int position) {
        SearchConnection item = mItemList.get(position);
        Intent intent = new Intent(this, ViewLineActivity.class);
        intent.putExtra("code", item.mCode);
        startActivity(intent);
    }

    /**
     * Started for a result so that a successful request can mark this same row as stand-by through
     * performRefresh.
     */
    private void performRequestConnection(int position) {
        SearchConnection item = mItemList.get(position);
        Intent intent = new Intent(this, RequestConnectionActivity.class);
        intent.putExtra("code", item.mCode);
        intent.putExtra("name", item.mName);
        intent.putExtra("mobile", item.mMobile);
        intent.putExtra("position", position);
        intent.putExtra("useCertify", item.mUseCertify);
        startActivityForResult(intent, Constants.REQUEST_CODE_REQUEST_CONNECTION);
    }

    private void performSearch() {
        requestToBackEnd(getString(R.string.packet_get_my_man_search),
                makeMyManSearchData());
    }

    /**
     * The position is expected back from RequestConnectionActivity; a null intent or a missing
     * extra (read as -1) leaves the list unchanged.
     */
    private void performRefresh(Intent data) {
        if (data != null) {
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                SearchConnection item = mItemList.get(position);
                item.mStatus = Constants.CONNECTION_STAND_BY;
                mItemList.set(position, item);

                mRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs only after the backend accepts the direct connection: marks the confirmed row stand-by,
     * shows the success dialog, and broadcasts so other screens reload their first-level and
     * contacts lists.
     */
    private void performSetConnectManTel() {
        SearchConnection item = mItemList.get(mSelectedItemPosition);
        item.mStatus = Constants.CONNECTION_STAND_BY;
        mItemList.set(mSelectedItemPosition, item);

        mRecyclerAdapter.notifyDataSetChanged();

        showNoticeDialog(getString(R.string.contacts_fragment_add_connection_success),
                DIALOG_NOTICE_ADD_CONNECTION_SUCCESS, Constants.DIALOG_NOTICE_BUTTON_OK);
        // Refresh the first-level list and the contacts list
        Intent firstLevelIntent = new Intent(Constants.ACTION_UPDATE_FIRST_LEVEL_LIST);
        sendBroadcast(firstLevelIntent);

        Intent contactsIntent = new Intent(Constants.ACTION_UPDATE_CONTACTS_LIST);
        contactsIntent.putExtra("connectionStatus", "1");
        contactsIntent.putExtra("updateContactsMobile", item.mMobile);
        sendBroadcast(contactsIntent);
    }

    /**
     * Mirror of performRefresh for the profile screen: the returned position is set back to
     * disconnected so the row offers connecting again.
     */
    private void performShowAddConnection(Intent data) {
        if (data != null) {
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                SearchConnection item = mItemList.get(position);
                item.mStatus = Constants.CONNECTION_DISCONNECT;
                mItemList.set(position, item);

                mRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The reply is split into members by one separator and each member into fields by another,
     * read by fixed position. A member with an empty first field is skipped, and so is one whose
     * name equals the user's own profile name; for example, a reply of three members where one is
     * the user and one has no code yields one row.
     */
    private void parseSearchManList(String responseData) {
        // Cleared first so each search replaces the previous results, even when the reply is empty
        // and the empty layout is then shown.
        mItemList.clear();
        if (!responseData.isEmpty()) {
            String divideMember = "\u0019";
            String[] responseArray = responseData.split(divideMember);
            Log.i(TAG, "Response array size: " + responseArray.length);

            String divide = "\u0018";
            for (int i = 0; i < responseArray.length; i++) {
                // A limit of -1 keeps trailing empty fields, so every field keeps its position
                // even when the last ones are blank.
                String[] data = responseArray[i].split(divide, -1);
                if (data.length != 0 && !data[0].isEmpty()) {
                    SearchConnection searchConnection = new SearchConnection();
                    searchConnection.mCode = data[0];
                    searchConnection.mName = data[1];
                    searchConnection.mMobile = data[2];
                    searchConnection.mRegion = data[3];
                    searchConnection.mRole = data[4];
                    searchConnection.mRelSearchKey = data[5];
                    searchConnection.mLevel = data[6];
                    searchConnection.mUseCertify = data[7];
                    searchConnection.mStatus = data[8];
                    searchConnection.mCompanyName = data[9];
                    searchConnection.mSex = data[10];
                    searchConnection.mProfileUrl = data[11];

                    if (!mGlobalState.mMyProfile.mName.equals(searchConnection.mName)) {
                        mItemList.add(searchConnection);
                    }
                }
            }
        }
        mRecyclerAdapter.notifyDataSetChanged();
        // The empty-state layout appears exactly when no rows survived the filtering.
        mEmptyLayout.setVisibility(mItemList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * An "all" entry with only its display name set goes first, then one SystemCode for each
     * non-empty row; the method ends by calling performRegionClick, which now finds a non-empty
     * cache and opens the picker.
     */
    private void parseSysCodeData(String responseData) {
        String divideMember = "\u0019";
        String[] responseMemberList = responseData.split(divideMember);

        String divide = "\u0018";
        SystemCode regionCode = new SystemCode();
        regionCode.mSCodeName = getString(R.string.region_all);

        mGlobalState.mRegionCodeMultiList.add(regionCode);

        for (int i = 0; i < responseMemberList.length; i++) {
            String[] data = responseMemberList[i].split(divide, -1);
            if (data.length != 0 && !data[0].isEmpty()) {
                SystemCode systemCode = new SystemCode();
                systemCode.mCodeType = data[0];
                systemCode.mCodeTypeName = data[1];
                systemCode.mSCode = data[2];
                systemCode.mSCodeName = data[3];

                mGlobalState.mRegionCodeMultiList.add(systemCode);
            }
        }

        performRegionClick();
    }

    /**
     * Request body for the region code list: three fields joined by the field separator, the
     * literal "2", COMMON_REGION_CODE and "%".
     */
    private String makeRegionCodeData() {
        String divide = "\u0018";
        StringBuilder sb = new StringBuilder("2");
        sb.append(divide);
        sb.append(Constants.COMMON_REGION_CODE);
        sb.append(divide);
        sb.append("%");
        return sb.toString();
    }

    /**
     * Search body: the literal "1", the typed text and the region text, joined by the field
     * separator; the region part is empty when none was chosen or "all" was picked.
     */
    private String makeMyManSearchData() {
        String divide = "\u0018";
        StringBuilder sb = new StringBuilder("1");
        sb.append(divide);
        sb.append(mSearchEdit.getText().toString());
        sb.append(divide);
        sb.append(mRegionText.getText().toString());
        return sb.toString();
    }

    /**
     * Body for a direct connection: the literal "1" and the mobile of the confirmed row, so
     * mSelectedItemPosition must already point at that row.
     */
    private String makeSetConnectManTel() {
        SearchConnection item = mItemList.get(mSelectedItemPosition);
        String divide = "\u0018";
        StringBuilder sb = new StringBuilder("1");
        sb.append(divide);
        sb.append(item.mMobile);
        return sb.toString();
    }

    /**
     * Wraps the packet type, a UID from Common.getLine1Number and the data string as {"request":
     * {...}} and posts it to StreamUtils.getRequestUrl(). All packet types share the same two
     * listeners, and a JSONException is only printed, so no request goes out and no dialog
     * appears.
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
                    StreamUtils.getRequestUrl(), request, mJSONObjectListener, mErrorListener);
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Parses each reply with Gson and matches packetType against the same string resources used
     * for sending; a result code that is neither success nor fail, or an unmatched packet type, is
     * ignored.
     */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());
                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);

                if (responseData.packetType.equals(getString(R.string.packet_get_my_man_search))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        // The keyboard is hidden only on a successful search, so after a failure
                        // it stays open for the user to edit the query.
                        Common.hideKeyboard(SearchConnectionActivity.this, mSearchEdit);
                        parseSearchManList(responseData.Data);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_get_sys_code_type_list))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        parseSysCodeData(responseData.Data);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_set_connect_man_tel))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        performSetConnectManTel();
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
     * Handles Volley failures the same way for every packet type; the connectivity status at the
     * moment of the error decides which message is shown.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(TAG, "Error Response Message: " + error.getMessage());
            // Neither the no-connection dialog nor the generic error dialog is shown once the
            // activity is finishing. Types 1001 and 1002 match no case
            // in onDialogClickListener, so their button does nothing extra.
            if (!isFinishing() && NetworkUtils.getConnectivityStatus(SearchConnectionActivity.this)
                    == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect),
                        Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK);
            } else {
                if (!isFinishing()) {
                    showNoticeDialog(getString(R.string.dialog_network_error_response),
                            Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
                }
            }
        }
    };
}
