/*
 * Shows the user's first-level contacts in a searchable list with a letter indexer, for browsing
 * and adding weddings. The list is requested from the backend in onCreate, on pull-to-refresh and
 * when the broadcast listener fires; the Volley response is split into FirstLevel records in
 * mItemList, which the adapter shares by reference. parseFirstLevelList also rebuilds mAlphabetMap
 * (initial letter to first item index) and the indexer views built from it. Typing in the header's
 * search field switches the adapter to a filtered copy, and mListMode tells the click handlers
 * which list a row position refers to. A single Timer schedules hide tasks whose Handler messages
 * make the view changes on the main thread.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.FirstLevelWeddingRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.BroadcastManager;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.FirstLevel;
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
 * The activity is its own adapter callback, touch listener for the indexer strip and refresh
 * listener, so all the list's events arrive at methods of this class.
 */
public class WeddingActivity extends AppCompatActivity
        implements FirstLevelWeddingRecyclerAdapter.OnTextChangedListener,
        FirstLevelWeddingRecyclerAdapter.OnRecyclerItemClickListener,
        View.OnTouchListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "WeddingActivity";
    /**
     * Handler message codes, sent from the timer thread, that hide the indexer and its popup on the
     * main thread.
     */
    private static final int MESSAGE_INDEXER_EXPIRED = 1;
    private static final int MESSAGE_INDEXER_POPUP_EXPIRED = 2;

    /**
     * List modes that pick whether adapter rows index mItemList or mSearchItemList.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SEARCH = 1;

    private GlobalState mGlobalState;
    private FirstLevelWeddingRecyclerAdapter mRecyclerAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout mIndexerLayout;
    private LinearLayout mIndexerPopupLayout;
    private TextView mIndexerPopupText;

    // 0 : Normal Mode, 1 : Search Mode
    private int mListMode = MODE_NORMAL;

    // -1 인 경우 finish 시점에 setResult(-1)를 호출한다.
    private int mResultCode;

    /**
     * Full list, shared by reference with the adapter from initLayout onward, so it is only ever
     * cleared and refilled and never reassigned.
     */
    private ArrayList<FirstLevel> mItemList;
    /**
     * Filtered result, rebuilt from mItemList on each search-text change.
     */
    private ArrayList<FirstLevel> mSearchItemList;
    /**
     * Maps an initial character to the index in mItemList of the first item with that initial; the
     * LinkedHashMap keeps keys in first-seen order, which becomes the indexer's top-to-bottom
     * order.
     */
    private Map<Character, Integer> mAlphabetMap;

    /**
     * Current hide tasks, kept so a newer touch or scroll can cancel them before they fire.
     */
    private TimerTask mIndexerTimerTask;
    private TimerTask mIndexerPopupTimerTask;
    /**
     * One background thread runs all hide tasks; it is cancelled in onDestroy.
     */
    private Timer mIndexerTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wedding);

        // The lists must exist before initLayout, since the adapter is built around mItemList.
        mItemList = new ArrayList<>();
        mSearchItemList = new ArrayList<>();
        mAlphabetMap = new LinkedHashMap<>();

        mGlobalState = (GlobalState) getApplicationContext();

        // 리스트 업데이트 정보 수신을 위한 리스너 등록
        BroadcastManager.setUpdateFirstLevelList(mUpdateFirstLevelList);

        setupToolbar();
        initLayout();

        // First Level 리스트 요청
        requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeConnectListData());
    }

    @Override
    public void finish() {
        // Unregistering here rather than in onDestroy stops broadcasts from triggering requests
        // once the screen is closing.
        BroadcastManager.removeUpdateFirstLevelList(mUpdateFirstLevelList);

        // mResultCode 가 -1 인 경우 setResult(-1)
        if (mResultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer drops any pending hide tasks, so none fire after the views are
        // gone.
        mIndexerTimer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wedding, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The keyboard is hidden first, since it belongs to the header's search field and
                // would otherwise stay up after the screen closes.
                Common.hideKeyboard(this, mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
                finish();
                break;
            case R.id.action_add_wedding:
                performAddWedding();
                break;
            case R.id.action_all_wedding:
                performAllWedding();
                break;
            default:
                break;
        }

        // Every item, handled or not, still goes through the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            case Constants.REQUEST_CODE_EDIT_MY_PROFILE:
                if (resultCode == RESULT_OK) {
                    // A saved profile refreshes the header text and marks the result that finish
                    // will return.
                    setMyProfile();
                }
                break;
            case Constants.REQUEST_CODE_ADD_WEDDING:
                if (resultCode == RESULT_OK) {
                    // After a wedding is added, the all-weddings list opens instead of this list
                    // being reloaded.
                    performAllWedding();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTextChanged() {
        // A non-empty query selects search mode; clearing the field restores the full list and the
        // profile header.
        if (mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length() > 0) {
            mListMode = MODE_SEARCH;
            mSearchItemList.clear();
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.VISIBLE);
            mRecyclerAdapter.mViewHolderHeader.mMyProfileLayout.setVisibility(View.GONE);

            for (int i = 0; i < mItemList.size(); i++) {
                FirstLevel item = mItemList.get(i);
                // Names shorter than the query are skipped before matching; for the query "abc", a
                // two-character name is never checked.
                if (item.mName.length() >= mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length()) {
                    if (SoundSearcher.matchString(item.mName,
                            mRecyclerAdapter.mViewHolderHeader.mSearchEdit.getText().toString())) {
                        mSearchItemList.add(item);
                    }
                }
            }

            // The adapter is pointed at the filtered list, so later row positions refer to
            // mSearchItemList until the query is emptied.
            mRecyclerAdapter.setItem(mSearchItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        } else {
            mListMode = MODE_NORMAL;
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.GONE);
            mRecyclerAdapter.mViewHolderHeader.mMyProfileLayout.setVisibility(View.VISIBLE);

            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRecyclerItemClick(View view, int position) {
        // header 가 포함되어 있으므로 Position = list index + 1
        Log.i(TAG, "Recycler Item Click -- Position: " + (position - 1));
        // Only the two item views use the shifted position; the search-remove and profile views
        // are in the header and ignore it.
        switch (view.getId()) {
            case R.id.item_layout:
                performItemLayoutClick(position - 1);
                break;
            case R.id.view_wedding_list_layout:
                performViewWeddingList(position - 1);
                break;
            case R.id.search_remove:
                performSearchRemove();
                break;
            case R.id.my_profile_content_layout:
                performMyProfile();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels the hides that the previous release scheduled; it then
                // goes on as a move.
                setIndexerTimerTask();
                setIndexerPopupTimerTask();
            case MotionEvent.ACTION_MOVE:
                performIndexerLayoutTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                // On release, the indexer hides after 3 s and its popup after 2 s, both on the
                // screen's one Timer thread.
                setIndexerTimerTask();
                mIndexerTimer.schedule(mIndexerTimerTask, 3000L);

                setIndexerPopupTimerTask();
                mIndexerTimer.schedule(mIndexerPopupTimerTask, 2000L);
                break;
            default:
                break;
        }

        // Returning true claims the whole gesture, so the indexer keeps receiving moves and the
        // release.
        return true;
    }

    @Override
    public void onRefresh() {
        // First Level 리스트 요청
        requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeConnectListData());
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // The custom back image replaces the default up arrow, and its tap arrives as
            // android.R.id.home.
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initLayout() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // The refresh gesture is enabled or disabled per scroll by mScrollListener.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);

        mRecyclerAdapter = new FirstLevelWeddingRecyclerAdapter(this, mItemList, this);
        recyclerView.setAdapter(mRecyclerAdapter);

        mLinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLinearLayoutManager);

        recyclerView.addOnScrollListener(mScrollListener);

        mIndexerLayout = (LinearLayout) findViewById(R.id.indexer_layout);
        // Touches land on the indexer strip as a whole, and performIndexerLayoutTouch works out
        // which letter is under the finger.
        mIndexerLayout.setOnTouchListener(this);
        mIndexerPopupLayout = (LinearLayout) findViewById(R.id.indexer_popup_layout);

        mIndexerPopupText = (TextView) findViewById(R.id.indexer_popup_text);
    }

    private void performAddWedding() {
        Intent intent = new Intent(this, WeddingEditActivity.class);
        intent.putExtra("mode", Constants.MODE_CREATE);
        // The result code lets onActivityResult react only to a completed add.
        startActivityForResult(intent, Constants.REQUEST_CODE_ADD_WEDDING);
    }

    private void performAllWedding() {
        Intent intent = new Intent(this, WeddingListActivity.class);
        intent.putExtra("weddingListType", Constants.WEDDING_ALL);
        startActivity(intent);
    }

    private void performSearchRemove() {
        // Setting empty text runs the adapter's text callback, which returns the list to normal
        // mode; the keyboard is then shown for a new query.
        mRecyclerAdapter.mViewHolderHeader.mSearchEdit.setText("");
        Common.showKeyboard(this, mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
    }

    private void performMyProfile() {
        Intent intent = new Intent(this, MyProfileEditActivity.class);
        intent.putExtra("mode", Constants.MODE_EDIT);
        startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_MY_PROFILE);
    }

    private void performItemLayoutClick(int position) {
        FirstLevel item = null;
        // The position was already shifted past the header, and it must be read from the list the
        // adapter is currently showing.
        if (mListMode == MODE_NORMAL) {
            item = mItemList.get(position);
        } else if (mListMode == MODE_SEARCH) {
            item = mSearchItemList.get(position);
        }

        Intent intent = new Intent(this, MemberProfileActivity.class);
        intent.putExtra("code", item.mCode);
        startActivity(intent);
    }

    private void performViewWeddingList(int position) {
        FirstLevel item = null;
        if (mListMode == MODE_NORMAL) {
            item = mItemList.get(position);
        } else if (mListMode == MODE_SEARCH) {
            item = mSearchItemList.get(position);
        }

        Intent intent = new Intent(this, WeddingListActivity.class);
        intent.putExtra("weddingListType", Constants.WEDDING_FIRST_LEVEL);
        // The whole FirstLevel is passed, so WeddingListActivity gets the selected person without
        // another request.
        intent.putExtra("selectedFirstLevel", item);
        startActivity(intent);
    }

    private void performIndexerLayoutTouch(MotionEvent event) {
        // Raw screen coordinates are used because the finger may drag outside the strip's own
        // coordinate space while the gesture continues.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        Log.i(TAG, "Touch the indexer layout -- X: " + x + ", Y: " + y);
        if (Common.isTouchInside(mIndexerLayout, x, y)) {
            int position;
            LinearLayout view;
            for (int i = 0; i < mIndexerLayout.getChildCount(); i++) {
                // Each child is cast to LinearLayout and its first child to TextView, so the
                // indexer_item layout must keep that shape.
                view = (LinearLayout) mIndexerLayout.getChildAt(i);
                TextView alphabetText = (TextView) view.getChildAt(0);
                if (Common.isTouchInside(alphabetText, x, y)) {
                    Log.i(TAG, "Touch the indexer item -- Alphabet of Indexer: " + alphabetText.getText().toString());
                    // Both views are shown on each hit, which undoes any hide that already ran
                    // during a long press.
                    mIndexerLayout.setVisibility(View.VISIBLE);
                    mIndexerPopupLayout.setVisibility(View.VISIBLE);
                    mIndexerPopupText.setText(alphabetText.getText().toString());

                    // 특수문자가 선택된 경우 처음 아이템으로 이동
                    if (alphabetText.getText().toString().equals("#")) {
                        mLinearLayoutManager.scrollToPosition(0);
                    } else {
                        // Every indexer letter other than "#" came from mAlphabetMap's keys, so
                        // this lookup finds an index; the header row comes before it. The offset
                        // is in pixels.
                        position = mAlphabetMap.get(alphabetText.getText().toString().charAt(0));
                        // Example: if mAlphabetMap maps K to 5, touching K scrolls to adapter row
                        // 6, 50 px below the top.
                        mLinearLayoutManager.scrollToPositionWithOffset(position + 1, 50);
                    }
                }
            }
        }
    }

    private void parseFirstLevelList(String responseData) {
        // The response is one string: records are separated by one control character and fields
        // inside a record by another.
        String[] responseArray = responseData.split("\u0019");
        Log.i(TAG, "Response array size: " + responseArray.length);

        String[] data;
        FirstLevel item;

        // Cleared in place rather than reassigned, because this same list object was handed to the
        // adapter in initLayout. The index is built again with the list.
        mItemList.clear();
        mAlphabetMap.clear();
        for (int i = 0; i < responseArray.length; i++) {
            // The limit of -1 keeps trailing empty fields, so a record whose last fields are blank
            // still yields all its slots.
            data = responseArray[i].split("\u0018", -1);

            // Blank records, such as one left by a trailing separator, are skipped; every other
            // record must carry at least fourteen fields.
            if ((data.length == 0) || (data[0].isEmpty())) {
                continue;
            }

            item = new FirstLevel();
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

            mItemList.add(item);

            // 인덱스 맵을 만든다.
            setIndexMap(item.mName, mItemList.size() - 1);
        }

        // The adapter already holds mItemList, so notifying is enough to show the new content.
        mRecyclerAdapter.notifyDataSetChanged();

        // indexer layout 을 만든다.
        setIndexerLayout();
    }

    private String makeConnectListData() {
        // Every list request, from creation, refresh or broadcast, sends this same data.
        StringBuilder data = new StringBuilder();
        data.append("W");
        return data.toString();
    }

    private void setMyProfile() {
        // The introduction is read from the application-wide profile, which the edit screen is
        // expected to have updated.
        mRecyclerAdapter.mViewHolderHeader.mIntroduce.setText(mGlobalState.mMyProfile.mIntroduce);
        mRecyclerAdapter.notifyDataSetChanged();

        // 결과 플레그 설정
        mResultCode = RESULT_OK;
    }

    private void setIndexMap(String firstLevelName, int itemIndex) {
        char alphabet;
        // 첫글자가 한글인 경우
        if (SoundSearcher.isHangul(firstLevelName.charAt(0))) {
            alphabet = SoundSearcher.getInitialSound(firstLevelName.charAt(0));
        } else {
            alphabet = firstLevelName.charAt(0);
        }

        // Only the first index per initial is stored. Example: names in the order Kim, Lee, Kang
        // give K to 0 and L to 1; Kang leaves K at 0.
        if (mAlphabetMap.get(alphabet) == null) {
            mAlphabetMap.put(alphabet, itemIndex);
        }
    }

    private void setIndexerLayout() {
        List<Character> alphabetList = new ArrayList<>(mAlphabetMap.keySet());
        // Old letters are removed first, so repeated refreshes do not pile up entries.
        mIndexerLayout.removeAllViews();

        // 특수문자 먼저 추가
        View sharpView = getLayoutInflater().inflate(R.layout.indexer_item, null);
        TextView sharpText = (TextView) sharpView.findViewById(R.id.indexer_text);
        sharpText.setText("#");
        mIndexerLayout.addView(sharpView);

        // 특수문자 뒤에 알파벳 추가
        for (Character alphabet : alphabetList) {
            View view = getLayoutInflater().inflate(R.layout.indexer_item, null);
            TextView alphabetText = (TextView) view.findViewById(R.id.indexer_text);
            alphabetText.setText(String.valueOf(alphabet));
            mIndexerLayout.addView(view);
        }
    }

    private void requestToBackEnd(String packetName, String data) {
        Log.i(TAG, "Packet Type: " + packetName + ",  Request Data: " + data);

        try {
            JSONObject request = new JSONObject();
            request.put("packetType", packetName);
            request.put("UID", Common.getLine1Number(this));
            request.put("Data", data);

            JSONObject packet = new JSONObject();
            packet.put("request", request);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(),
                    packet, mJSONObjectListener, mErrorListener);
            // Volley delivers both the response and the error callback on the main thread, so the
            // listeners can touch views directly.
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            // A failed JSON build is only printed; no request is sent and the refresh spinner is
            // left as it was.
            e.printStackTrace();
        }
    }

    private void showNoticeDialog(String notice, int noticeCode) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeCode, Constants.DIALOG_NOTICE_BUTTON_OK);
        // With no click listener, the OK button only dismisses the notice.
        dialog.setOnDialogClickListener(null);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    private void setIndexerTimerTask() {
        // A cancelled or already scheduled TimerTask cannot be scheduled again, so each call
        // cancels the old task and creates a fresh one.
        if (mIndexerTimerTask != null) {
            mIndexerTimerTask.cancel();
        }

        mIndexerTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer thread, so it only posts a message and leaves the
                // view change to mHandler.
                Message message = mHandler.obtainMessage();
                message.what = MESSAGE_INDEXER_EXPIRED;
                mHandler.sendMessage(message);
            }
        };
    }

    private void setIndexerPopupTimerTask() {
        // Same cancel-and-recreate rule as setIndexerTimerTask, for the popup.
        if (mIndexerPopupTimerTask != null) {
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

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Log.i(TAG, "Scroll State Changed == newState: " + newState);
            Log.i(TAG, "Scroll State Changed == Vertical Offset: " + recyclerView.computeVerticalScrollOffset());

            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // The header holder may not be bound yet, so the keyboard is hidden only when the
                // search field exists.
                if (mRecyclerAdapter.mViewHolderHeader != null) {
                    Common.hideKeyboard(getApplicationContext(), mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
                }
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // The strip appears after a scroll comes to rest away from the top, and only when
                // hidden; the new task hides it 3 s later unless a touch cancels it.
                if (!mIndexerLayout.isShown() && (recyclerView.computeVerticalScrollOffset() > 0)) {
                    mIndexerLayout.setVisibility(View.VISIBLE);

                    setIndexerTimerTask();
                    mIndexerTimer.schedule(mIndexerTimerTask, 3000L);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Position 0 is the header row; when no row is fully visible this is -1, which also
            // disables the refresh gesture.
            int top = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
            // 첫번째 이면 recyclerview 을 끌어서 리프레쉬 가능하게 한다.
            mSwipeRefreshLayout.setEnabled(top == 0);
        }
    };

    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());

                Gson gson = new Gson();
                // The JSON is turned back into text so Gson can map it onto the response model.
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);
                // Only responses for the list packet are handled; a success fills the list, a
                // failure shows the server's message, and other result codes do nothing beyond
                // stopping the spinner.
                if (responseData.packetType.equals(getString(R.string.packet_get_connect_my_man_list))) {
                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        parseFirstLevelList(responseData.Data);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        // Result Code=99 처리
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                }
            } else {
                Log.i(TAG, "Response is NULL!!");
            }

            // The spinner is stopped on every response, whether or not it was parsed.
            if (mSwipeRefreshLayout.isShown()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(TAG, "Error Response Message: " + error.getMessage());

            if (mSwipeRefreshLayout.isShown()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // With no connection the dialog uses code 1001. Otherwise it uses 1002. Either is shown
            // only while the activity is not finishing.
            if (!isFinishing() && NetworkUtils.getConnectivityStatus(WeddingActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
            } else {
                if (!isFinishing()) {
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
                }
            }
        }
    };

    /**
     * The Handler is created with the activity, so it runs on the main thread and can change the
     * indexer views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_INDEXER_EXPIRED:
                    mIndexerLayout.setVisibility(View.GONE);
                    break;
                case MESSAGE_INDEXER_POPUP_EXPIRED:
                    mIndexerPopupLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Invoked through BroadcastManager when another screen signals that the list changed; it
     * reloads the list from the backend.
     */
    private BroadcastManager.UpdateFirstLevelList mUpdateFirstLevelList = new BroadcastManager.UpdateFirstLevelList() {
        @Override
        public void updateFirstLevelList() {
            requestToBackEnd(getString(R.string.packet_get_connect_my_man_list), makeConnectListData());
        }
    };
}
