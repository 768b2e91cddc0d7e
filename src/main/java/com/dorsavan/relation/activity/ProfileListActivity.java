/*
 * Shows a list of connected member profiles at one of two levels, chosen by the "levelType" intent
 * extra. onCreate builds the toolbar and RecyclerView, then sends one Volley request whose JSON
 * reply is parsed by level into mItemList. Typing in the adapter's header search field rebuilds
 * mSearchItemList and switches mListMode, and every position-based action reads whichever list
 * that mode selects. Tapping a row opens MemberProfileActivity for a result, and certain result
 * codes remove that row here. Request or network errors show a notice dialog whose OK button
 * finishes the activity.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.ProfileListRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.Relation;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.SoundSearcher;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileListActivity extends AppCompatActivity implements ProfileListRecyclerAdapter.OnRecyclerItemClickListener, ProfileListRecyclerAdapter.OnTextChangedListener, CommonDialogFragment.OnDialogClickListener {

    private static final String TAG = "ProfileListActivity";

    /**
     * The mode decides whether adapter positions index mItemList or mSearchItemList, so it must
     * change whenever the adapter is given a different list.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SEARCH = 1;

    /**
     * Full list from the server; search results are always built from it, and removals in search
     * mode are applied to both lists.
     */
    private ArrayList<Relation> mItemList;
    private ArrayList<Relation> mSearchItemList;

    private GlobalState mGlobalState;
    private ProfileListRecyclerAdapter mRecyclerAdapter;

    /**
     * Read once in initData; it picks the request argument, the parser, the adapter level and the
     * toolbar title.
     */
    private int mLevelType;
    private int mListMode = MODE_NORMAL;

    /**
     * Handles only replies whose packetType matches the profile packet; other packet types and
     * result codes other than success or fail are ignored without feedback.
     */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if(response != null) {
                Log.i(TAG, "Response String: " + response.toString());

                Gson gson = new Gson();
                // Gson maps the whole reply onto the deserialization Response class; Data holds
                // the raw delimited record string handed to the level parser.
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);

                if(responseData.packetType.equals(getString(R.string.packet_get_connect_my_man_profile))) {
                    if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        if(mLevelType == Constants.LEVEL_FIRST)
                            parseFirstLevelList(responseData.Data);
                        else
                            parseSecondLevelList(responseData.Data);
                    } else if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        // On a fail code the server's own message is shown, and dismissing that
                        // dialog finishes the activity through onDialogClickListener.
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                }

            } else {
                Log.i(TAG, "Response is NULL!!");
            }
        }
    };

    /**
     * A lost connection is reported separately from other request errors; both dialogs lead to
     * finish() when confirmed.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(TAG, "Error Response Message: " + error.getMessage());

            // The isFinishing() checks keep a dialog from being shown while the activity is
            // already closing.
            if(!isFinishing() && NetworkUtils.getConnectivityStatus(ProfileListActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED)
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
            else {
                if(!isFinishing())
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);

        mItemList = new ArrayList<Relation>();
        mSearchItemList = new ArrayList<Relation>();

        // The application object is cast to GlobalState, so the manifest must declare that class
        // as the application.
        mGlobalState = (GlobalState) getApplicationContext();

        setupToolbar();
        // initLayout must run before initData: the request callbacks call mRecyclerAdapter, which
        // initLayout creates.
        initLayout();
        initData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The search field lives in the adapter's header view holder, so the keyboard is
                // hidden through it before the activity closes.
                Common.hideKeyboard(this, mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

        switch(requestCode) {
            case Constants.REQUEST_CODE_MEMBER_PROFILE:
                // Only these two result codes remove the opened profile from the list; any other
                // result leaves the list unchanged.
                if(resultCode == Constants.RESULT_CODE_PROFILE_CONNECTION_DISCONNECTED || resultCode == Constants.RESULT_CODE_PRIVATE)
                    performResultMemberProfile(data);
                break;
        }
    }

    @Override
    public void onTextChanged() {
        // Each change re-filters from mItemList from scratch, so clearing mSearchItemList first
        // keeps earlier matches from piling up.
        if(mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length() > 0) {
            mListMode = MODE_SEARCH;
            mSearchItemList.clear();
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.VISIBLE);

            for(int i = 0; i < mItemList.size(); i++) {
                Relation item = mItemList.get(i);
                // Names shorter than the query are skipped before calling
                // SoundSearcher.matchString.
                if(item.mName.length() >= mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length()) {
                    if(SoundSearcher.matchString(item.mName, mRecyclerAdapter.mViewHolderHeader.mSearchEdit.getText().toString()))
                        mSearchItemList.add(item);
                }
            }
            mRecyclerAdapter.setItem(mSearchItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        } else {
            // An empty query restores the full list and hides the remove button.
            mListMode = MODE_NORMAL;
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.GONE);
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRecyclerItemClick(View view, int position) {
        // HeaderView에 해당하는 포지션은 하나 (-) 하고 진행
        Log.i(TAG, "Recycler Item Click -- Position: " + (position - 1));

        switch(view.getId()) {
            // The remove button sits in the header, so the position offset does not matter for it.
            case R.id.search_remove:
                performSearchRemove();
                break;
            case R.id.item_layout:
                performItemLayoutClick((position - 1));
                break;
        }
    }

    @Override
    public void onDialogClickListener(String tag, int type) {
        switch(type) {
            case Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT:
            case Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE:
            // All three notice types end the screen, since the list cannot be shown without a
            // successful reply.
            case Constants.DIALOG_NOTICE_REQUEST_ERROR :
                finish();
                break;
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initLayout() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerAdapter = new ProfileListRecyclerAdapter(this, mItemList, this);
        recyclerView.setAdapter(mRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initData() {
        Intent intent = getIntent();
        if(intent != null) {
            // A missing extra defaults to the first level.
            mLevelType = intent.getIntExtra("levelType", Constants.LEVEL_FIRST);       // 리스트 타입 변수
            // Sent only once per creation; parsed rows are appended to mItemList, which nothing
            // here clears.
            requestToBackEnd(getString(R.string.packet_get_connect_my_man_profile), makeConnectManProfileData());
            setToolbarTitle();
        }
    }

    private void showNoticeDialog(String notice, int noticeType) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
        dialog.setOnDialogClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    private void setToolbarTitle() {
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null) {
            // The title is only replaced for the second level; the first level keeps the default
            // title.
            if(mLevelType == Constants.LEVEL_SECOND)
                actionbar.setTitle(getString(R.string.profile_list_title_second));
        }
    }

    private void performResultMemberProfile(Intent data) {
        if(data != null) {
            // The position comes back from MemberProfileActivity as it was sent by
            // performItemLayoutClick, so it indexes the list of the mode active at click time.
            int position = data.getIntExtra("position", -1);
            if(position != -1) {
                // If the mode changed while the profile screen was open, the same position would
                // point into the other list.
                if(mListMode == MODE_NORMAL) {
                    mItemList.remove(position);
                    mRecyclerAdapter.notifyDataSetChanged();
                }
                else if(mListMode == MODE_SEARCH) {
                    // The Relation is looked up first so the same object can be removed from
                    // mItemList by identity, whose index usually differs from the search index.
                    Relation item = mSearchItemList.get(position);
                    mItemList.remove(item);
                    mSearchItemList.remove(position);
                    mRecyclerAdapter.notifyDataSetChanged();
                }
                // RESULT_OK tells the screen that started this one that the list changed.
                setResult(RESULT_OK);
            }
        }
    }

    private void performSearchRemove() {
        // Clearing the text fires onTextChanged, which returns the list to normal mode.
        mRecyclerAdapter.mViewHolderHeader.mSearchEdit.setText("");
        Common.showKeyboard(this, mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
    }

    private void performItemLayoutClick(int position) {

        Relation item = null;

        // Item stays null if mListMode were neither value, and the next line would then throw.
        if(mListMode == MODE_NORMAL)
            item = mItemList.get(position);

        else if(mListMode == MODE_SEARCH)
            item = mSearchItemList.get(position);

        Intent intent = new Intent(this, MemberProfileActivity.class);
        intent.setAction(Constants.ACTION_INVOKE_FROM_PROFILE_LIST);
        intent.putExtra("code", item.mCode);
        // The list position goes out with the request so the result can say which row to remove.
        intent.putExtra("position", position);
        startActivityForResult(intent, Constants.REQUEST_CODE_MEMBER_PROFILE);
    }

    private void parseFirstLevelList(String responseData) {
        // The reply is split into records on one control character and each record into fields on
        // another.
        String responseArray[] = responseData.split("\u0019");
        Log.i(TAG, "Response array size: " + responseArray.length);
        for(int i = 0; i < responseArray.length; i++) {
            // The limit of -1 keeps trailing empty fields, so a record whose last fields are blank
            // still has all its slots and the fixed indices below stay valid.
            String data[] = responseArray[i].split("\u0018", -1);
            // A blank first field, which is the member code, marks an empty record, for example
            // after a trailing record separator; such records are skipped.
            if(data.length == 0 || data[0].isEmpty())
                continue;
            Relation item = new Relation();
            item.mCode = data[0];
            // Each kept record needs at least 42 fields, since index 41 is read; fields 2, 12 and
            // others not listed are skipped.
            item.mName = data[1];
            item.mMobile = data[3];
            item.mCompanyNumber = data[4];
            item.mSidoName = data[5];
            item.mGunguName = data[6];
            item.mDongName = data[7];
            item.mDetailAddress = data[8];
            item.mProfileUrl = data[9];
            item.mSex = data[10];
            item.mBirth = data[11];
            item.mCompanyName = data[13];
            item.mEmail = data[14];
            item.mHistory = data[15];
            item.mIntroduce = data[16];
            item.mLevel = data[17];
            item.mRecommendCode = data[18];
            item.mRecommendName = data[19];
            item.mRecommendCompany = data[20];
            item.mRecommendPosition = data[21];
            item.mRecommendRole = data[22];
            item.mPosition = data[34];
            item.mRole = data[35];
            item.mKeyWord = data[37];
            item.mAddress = data[39];
            item.mMemo = data[40];
            item.mJob = data[41];
            mItemList.add(item);
        }
        // The adapter is told the level so it can lay out rows for the fields this parser filled.
        mRecyclerAdapter.setLevelType(Constants.LEVEL_FIRST);
        mRecyclerAdapter.notifyDataSetChanged();
    }

    private void parseSecondLevelList(String responseData) {
        String responseArray[] = responseData.split("\u0019");
        Log.i(TAG, "Response array size: " + responseArray.length);
        for(int i = 0; i < responseArray.length; i++) {
            // The second-level layout is shorter: fields 0 to 18 are read, skipping 7 and 8, so
            // each record needs at least 19 fields.
            String data[] = responseArray[i].split("\u0018", -1);
            if(data.length == 0 || data[0].isEmpty())
                continue;
            Relation item = new Relation();
            item.mCode = data[0];
            item.mName = data[1];
            item.mMobile = data[2];
            item.mCompanyName = data[3];
            item.mPosition = data[4];
            item.mRole = data[5];
            item.mLevel = data[6];
            item.mIntroduce = data[9];
            item.mKeyWord = data[10];
            // Connection count and grade are filled only at this level; the first-level parser
            // leaves them unset.
            item.mConnectionCount = data[11];
            item.mGrade = data[12];
            item.mRecommendName = data[13];
            item.mSidoName = data[14];
            item.mHistory = data[15];
            item.mSex = data[16];
            item.mAddress = data[17];
            item.mProfileUrl = data[18];
            mItemList.add(item);
        }
        mRecyclerAdapter.setLevelType(Constants.LEVEL_SECOND);
        mRecyclerAdapter.notifyDataSetChanged();
    }

    private String makeConnectManProfileData() {
        String inJobGbn;

        // The request data is the single value inJobGbn: "1" for the first level, "2" for any
        // other level.
        if(mLevelType == Constants.LEVEL_FIRST)
            inJobGbn = "1";
        else
            inJobGbn = "2";

        StringBuilder builder = new StringBuilder(inJobGbn);
        return builder.toString();
    }

    /**
     * Builds {"request": {"packetType", "UID", "Data"}} and sends it as a Volley JSON POST, since
     * a body is supplied.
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

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request,
                    mJSONObjectListener, mErrorListener);

            // The reply arrives on mJSONObjectListener or mErrorListener, which both touch views.
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
