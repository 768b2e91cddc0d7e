/*
 * Shows a list of weddings in a RecyclerView in one of two modes: everyone's weddings (also the
 * target of the search panel) or the user's own. Every server call goes through requestToBackEnd
 * as a Volley JSON request. mJSONObjectListener sends each reply, by its packetType, to a parse
 * method that refills a list and rebinds the adapter. The host activity drives the fragment
 * through the public perform* methods: switching modes, toggling the search panel, adding a
 * wedding and sharing. The adapter and the click handlers must agree on which list is bound;
 * mListType decides both, and must change together with the list handed to the adapter.
 */
package com.dorsavan.relation.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.ContactsActivity;
import com.dorsavan.relation.activity.RelationActivity;
import com.dorsavan.relation.activity.WeddingEditActivity;
import com.dorsavan.relation.activity.WeddingViewActivity;
import com.dorsavan.relation.adapter.WeddingRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.SystemCode;
import com.dorsavan.relation.model.Wedding;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.util.KakaoParameterException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to list taps, button clicks, multi-select dialog results and pull-to-refresh. It
 * registers itself as the listener for each of them.
 */
public class WeddingListFragment extends Fragment implements WeddingRecyclerAdapter.OnRecyclerItemClickListener,
        View.OnClickListener, CommonDialogFragment.OnDialogMultiItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    
    private static final String TAG = "WeddingListFragment";
    
    /**
     * These two values serve as mListType and are also passed to WeddingViewActivity as the
     * "entryType" extra.
     */
    public static final int SUB_MENU_TAG_ALL_WEDDING = 0;
    public static final int SUB_MENU_TAG_MY_WEDDING = 1;

    /**
     * Set in onAttach, before onCreate reads it. performAllWedding and performMyWedding cast it to
     * RelationActivity, so the fragment must be hosted by that activity.
     */
    private Context mContext;
    private GlobalState mGlobalState;
    private WeddingRecyclerAdapter mRecyclerAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Both lists are created once and then cleared and refilled in place. The adapter may still
     * hold a reference to either, and notifyDataSetChanged then shows the new contents without a
     * new adapter.
     */
    private ArrayList<Wedding> mWeddingMyList, mWeddingSearchList;
    private LinearLayout mSearchLayout;
    private TextView mRegionText, mAgeText, mSexText;
    
    /**
     * Picks which list is shown and which list a tapped position indexes into.
     */
    private int mListType = SUB_MENU_TAG_ALL_WEDDING;

    /**
     * Marks the own-weddings cache as stale after an edit or add, so the next switch to that mode
     * fetches it again instead of reusing it.
     */
    private boolean mIsRefreshMyWedding = false;
    
    /**
     * RecyclerView Scroll action listener
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Pull-to-refresh is enabled only while the first row is fully visible. This keeps a
            // downward drag in the middle of the list scrolling the list rather than starting a
            // refresh.
            mSwipeRefreshLayout.setEnabled(mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);
        }
    };

    /**
     * Listener to receive response data from the backend by Volley
     */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // A reply can arrive after the fragment has been detached. getString and the dialogs
            // need an attached activity, so the reply is dropped.
            if (!isAdded()) {
                Log.i(TAG, "Fragment not attached to Activity");
                return;
            }
            if (null != response) {
                Log.i(TAG, "Response String: " + response.toString());
                Gson gson = new Gson();
                // Gson maps the reply into a Response carrying packetType, Result_Code, Result_Msg
                // and Data.
                com.dorsavan.relation.deserialization.Response data = gson.fromJson(response.toString(),
                        com.dorsavan.relation.deserialization.Response.class);
                // Replies are matched by the same string resources used when sending, so each
                // request type meets its own parser. A result code that is neither success nor
                // fail falls through without any handling.
                if (data.packetType.equals(getString(R.string.packet_get_wed_info_list))) {
                    if (data.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        parseWeddingMyData(data.Data);
                    } else if (data.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(data.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                } else if (data.packetType.equals(getString(R.string.packet_get_wed_search_list))) {
                    if (data.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        parseWeddingSearchData(data.Data);
                    } else if (data.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(data.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                } else if (data.packetType.equals(getString(R.string.packet_get_sys_code_type_list))) {
                    if (data.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        parseSysCodeData(data.Data);
                    } else if (data.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(data.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                }
            } else {
                Log.i(TAG, "Response is NULL!!");
            }
            /**
             * Done to receive response data
             */
            if (mSwipeRefreshLayout.isShown()) mSwipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Listener to handle error response by Volley
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded()) {
                Log.i(TAG, "Fragment not attached to Activity");
                return;
            }
            // The spinner is stopped before the dialog opens. The dialog then depends on current
            // connectivity: with no connection the user gets the not-connected notice, and
            // otherwise the generic error-response notice.
            Log.i(TAG, "Error Response Message: " + error.getMessage());
            /**
             * Error receiving response data
             */
            if (mSwipeRefreshLayout.isShown()) mSwipeRefreshLayout.setRefreshing(false);
            if (NetworkUtils.getConnectivityStatus(mContext)
                    == NetworkUtils.TYPE_NOT_CONNECTED) {
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
            } else {
                showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object holds state shared across screens: the user's profile, the region
        // code cache and the share link.
        mGlobalState = (GlobalState) mContext.getApplicationContext();
        // The lists are built before onCreateView, where initLayout hands mWeddingSearchList to
        // the adapter.
        mWeddingMyList = new ArrayList<Wedding>();
        mWeddingSearchList = new ArrayList<Wedding>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wedding_list, container, false);
        // The layout has to exist before the first reply arrives, because the reply handlers touch
        // the adapter and the swipe layout.
        initLayout(view);
        /**
         * Fetching wedding all data
         */
        requestToBackEnd(getString(R.string.packet_get_wed_search_list), makeWeddingAllData());

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            case Constants.REQUEST_CODE_VIEW_WEDDING :
                // Only the edit result code from the view screen triggers a reload. Any other
                // result leaves both lists as they are.
                if (resultCode == Constants.RESULT_CODE_EDIT_WEDDING) {
                    if (mListType == SUB_MENU_TAG_ALL_WEDDING) {
                        /**
                         * Refreshing the all wedding data
                         */
                        refreshAllWedding();
                    } else if (mListType == SUB_MENU_TAG_MY_WEDDING) {
                        /**
                         * Refreshing the my wedding data
                         */
                        refreshMyWedding();
                    }
                    // The list for the other mode is also marked stale. For example, an edit made
                    // in the all mode refetches the all list and sets this flag; a later
                    // performMyWedding sees true, fetches the own list and resets the flag.
                    mIsRefreshMyWedding = true;
                }
                break;
            case Constants.REQUEST_CODE_ADD_WEDDING :
                /**
                 * When the wedding register complete, will refresh data in wedding list
                 */
                if (resultCode == Activity.RESULT_OK) {
                    // Only RESULT_OK from the edit screen reloads. A cancelled add leaves the
                    // lists untouched.
                    if (mListType == SUB_MENU_TAG_ALL_WEDDING) {
                        /**
                         * Refreshing the all wedding data
                         */
                        refreshAllWedding();
                    } else if (mListType == SUB_MENU_TAG_MY_WEDDING) {
                        /**
                         * Refreshing the my wedding data
                         */
                        refreshMyWedding();
                    }
                    mIsRefreshMyWedding = true;
                }
                break;
        }
    }
    
    @Override
    public void onRecyclerItemClick(View view, int position) {
        // The position is only valid for the list matching mListType, which must be the list the
        // adapter currently shows.
        Log.i(TAG, "Selected item position: " + position);
        Intent intent = new Intent(mContext, WeddingViewActivity.class);
        if (mListType == SUB_MENU_TAG_ALL_WEDDING) {
            intent.putExtra("code", mWeddingSearchList.get(position).mCode);
            /**
             * 전체 결혼식 목록 중에 본인이 이미 등록한 목록이 있을 수 있기 때문에
             * 본인이 등록한 목록을 클릭하면 entryType을 1로 조정함
             */
            if (mWeddingSearchList.get(position).mRecommendName.equals(mGlobalState.mMyProfile.mName)) {
                intent.putExtra("entryType", SUB_MENU_TAG_MY_WEDDING);
            } else {
                intent.putExtra("entryType", mListType);
            }
        } else if (mListType == SUB_MENU_TAG_MY_WEDDING) {
            intent.putExtra("code", mWeddingMyList.get(position).mCode);
            intent.putExtra("entryType", mListType);
        }
        // The view screen is started for a result, so an edit made there comes back through
        // onActivityResult.
        startActivityForResult(intent, Constants.REQUEST_CODE_VIEW_WEDDING);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button :
                /**
                 * Send the searching wedding request & data
                 */
                requestToBackEnd(getString(R.string.packet_get_wed_search_list), makeSearchData());
                // The search panel is hidden at once, without the closing animation. The results
                // land in mWeddingSearchList and are displayed only when the mode is not the own
                // list.
                setToDefaultSearchLayout();
                break;
            case R.id.search_region_image :
                /**
                 * Show the multi-select list dialog
                 */
                performRegionClick();
                // The region entries come from the server, so the region tap goes through the
                // cache check. Age and sex pass no item array.
                break;
            case R.id.search_age_image :
                /**
                 * Show the multi-select list dialog
                 */
                showMultiSelectListDialog(Constants.DIALOG_MULTI_SELECT_TYPE_AGE, null);
                break;
            case R.id.search_sex_image :
                /**
                 * Show the multi-select list dialog
                 */
                showMultiSelectListDialog(Constants.DIALOG_MULTI_SELECT_TYPE_SEX, null);
                break;
            case R.id.close_button :
                /**
                 * Close the searching part
                 */
                performCloseSearch();
                break;
        }
    }

    /**
     * Listener to receive from CommonDialogFragment.
     */
    @Override
    public void onDialogMultiItemClickListener(String tag, int selectType, String result) {
        // A null result keeps the previous text. These texts are what makeSearchData later reads
        // back as the filter values.
        Log.i(TAG, "Multi Item Result: " + result);
        switch (selectType) {
            case Constants.DIALOG_MULTI_SELECT_TYPE_REGION :
                if (result != null) mRegionText.setText(result);
                break;
            case Constants.DIALOG_MULTI_SELECT_TYPE_AGE :
                if (result != null) mAgeText.setText(result);
                break;
            case Constants.DIALOG_MULTI_SELECT_TYPE_SEX :
                if (result != null) mSexText.setText(result);
                break;
            default :
                break;
        }
    }
    
    @Override
    public void onRefresh() {
        // Refreshes whichever list is currently shown.
        if (mListType == SUB_MENU_TAG_ALL_WEDDING) {
            /**
             * Refreshing the all wedding data
             */
            refreshAllWedding();
        } else if (mListType == SUB_MENU_TAG_MY_WEDDING) {
            /**
             * Refreshing the my wedding data
             */
            refreshMyWedding();
        }
    }

    private void initLayout(View view) {
        /**
         * Setting up SwipeRefreshLayout
         */
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        /**
         * Setting up listener for Refresh action
         */
        mSwipeRefreshLayout.setOnRefreshListener(this);
        /**
         * Setting up inner RecyclerView
         */
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        // The adapter starts on mWeddingSearchList, which matches the default all mode of
        // mListType.
        mRecyclerAdapter = new WeddingRecyclerAdapter(mContext, mWeddingSearchList, this);
        recyclerView.setAdapter(mRecyclerAdapter);
        mLinearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // The scroll listener needs mLinearLayoutManager to already be assigned.
        recyclerView.addOnScrollListener(mScrollListener);
        /**
         * Setting up Searching layout
         */
        initSearchLayout(view);
    }

    private void initSearchLayout(View view) {
        // The three TextViews hold the current filter choices. The image buttons next to them open
        // the matching dialog.
        mSearchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
        ImageView regionImage = (ImageView) view.findViewById(R.id.search_region_image);
        regionImage.setOnClickListener(this);
        ImageView ageImage = (ImageView) view.findViewById(R.id.search_age_image);
        ageImage.setOnClickListener(this);
        ImageView sexImage = (ImageView) view.findViewById(R.id.search_sex_image);
        sexImage.setOnClickListener(this);
        mRegionText = (TextView) view.findViewById(R.id.search_region_text);
        mAgeText = (TextView) view.findViewById(R.id.search_age_text);
        mSexText = (TextView) view.findViewById(R.id.search_sex_text);
        Button closeButton = (Button) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        Button searchButton = (Button) view.findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);
    }

    private void showMultiSelectListDialog(int type, String[] items) {
        CommonDialogFragment dialogFragment = new CommonDialogFragment();
        dialogFragment.setSelectType(type);
        dialogFragment.setMultiSelectItems(items);
        dialogFragment.setOnDialogMultiItemClickListener(this);
        // The dialog is shown through the activity's framework FragmentManager. The fragment
        // itself is the listener for the result.
        dialogFragment.show(getActivity().getFragmentManager(), Constants.DIALOG_TAG_MULTI_SELECT_LIST);
    }

    /**
     * A notice dialog with only an OK button and no click listener, so closing it triggers nothing
     * in this fragment.
     */
    private void showNoticeDialog(String notice, int noticeType) {
        CommonDialogFragment dialogFragment = new CommonDialogFragment();
        dialogFragment.setNotice(notice);
        dialogFragment.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
        dialogFragment.setOnDialogClickListener(null);
        dialogFragment.show(getActivity().getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    private void setToDefaultSearchLayout() {
        // Hides the panel immediately, unlike performCloseSearch, which animates.
        mSearchLayout.setVisibility(View.GONE);
    }

    private void setVisibleAnimation(View view) {
        // Circular reveal needs API 21. Older devices simply switch visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int cx = (view.getLeft() + view.getRight()) / 2;
            int cy = (view.getTop() + view.getBottom()) / 2;
            // The reveal grows from radius 0 to the larger side of the view; a 400x200 view, for
            // example, ends at radius 400.
            Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0,
                    Math.max(view.getWidth(), view.getHeight()));
            // The view must be visible before the animator starts, or there is nothing for it to
            // reveal.
            view.setVisibility(View.VISIBLE);
            animator.start();
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void setGoneAnimation(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int cx = (view.getLeft() + view.getRight()) / 2;
            int cy = (view.getTop() + view.getBottom()) / 2;
            // The radius shrinks from the view's width to 0.
            int initialRadius = view.getWidth();
            Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, 0);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // GONE is applied only when the animation ends, so the view stays in the
                    // layout while it is clipped away.
                    view.setVisibility(View.GONE);
                }
            });
            animator.start();
        } else {
            view.setVisibility(View.GONE);
        }
    }
    
    /**
     * Lets callers read the current list mode.
     */
    public int getListType() {
        return mListType;
    }
    
    /**
     * Sends the request and binds mWeddingSearchList right away. The list's old contents stay
     * visible until parseWeddingSearchData refills it.
     */
    private void refreshAllWedding() {
        /**
         * Fetching wedding all data
         */
        requestToBackEnd(getString(R.string.packet_get_wed_search_list), makeWeddingAllData());
        // The adapter shows the list that a tap indexes until the reply refills it.
        mRecyclerAdapter.setItem(mWeddingSearchList);
        mRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Same as refreshAllWedding, but for the own-weddings packet and list. It is public so callers
     * outside the fragment can reload it.
     */
    public void refreshMyWedding() {
        /**
         * Fetching wedding my data
         */
        requestToBackEnd(getString(R.string.packet_get_wed_info_list), makeWeddingMyData());
        mRecyclerAdapter.setItem(mWeddingMyList);
        mRecyclerAdapter.notifyDataSetChanged();
    }    

    private void performRegionClick() {
        // Region codes are cached in GlobalState. When the cache is null or empty, a fresh empty
        // list is installed and the codes are requested. parseSysCodeData fills that list and
        // calls this method again, and the now non-empty cache opens the dialog. For example, the
        // first tap sends the request; a reply with 3 region rows yields 4 entries, an "all" entry
        // first; the dialog then lists 4 names.
        if (mGlobalState.mRegionCodeMultiList != null && mGlobalState.mRegionCodeMultiList.size() > 0) {
            /**
             * Show the multi-select list dialog
             */
            String[] items = new String[mGlobalState.mRegionCodeMultiList.size()];
            for (int i = 0; i < mGlobalState.mRegionCodeMultiList.size(); i++) {
                // The dialog gets only the display names, in cache order.
                items[i] = mGlobalState.mRegionCodeMultiList.get(i).mSCodeName;
            }
            showMultiSelectListDialog(Constants.DIALOG_MULTI_SELECT_TYPE_REGION, items);
        } else {
            /**
             * Sending network request
             */
            mGlobalState.mRegionCodeMultiList = new ArrayList<SystemCode>();
            requestToBackEnd(getString(R.string.packet_get_sys_code_type_list), makeRegionCodeData());
        }
    }

    private void performCloseSearch() {
        // Unlike the search button, closing uses the shrinking animation.
        setGoneAnimation(mSearchLayout);
    }
    
    public void performSearch() {
        // isShown is also false when an ancestor is hidden, and in that case the panel is revealed
        // rather than hidden.
        if (mSearchLayout.isShown()) {
            setGoneAnimation(mSearchLayout);
        } else {
            setVisibleAnimation(mSearchLayout);
        }
    }

    public void performAddWedding() {
        // Opened in create mode with the add request code. A RESULT_OK return reloads the current
        // list in onActivityResult.
        Intent intent = new Intent(mContext, WeddingEditActivity.class);
        intent.putExtra("mode", Constants.MODE_CREATE);
        startActivityForResult(intent, Constants.REQUEST_CODE_ADD_WEDDING);
    }

    public void performShareKaTalk() {
        /**
         * 텍스트 전송.
         */
        StringBuilder builder = new StringBuilder();
        // The message joins a string resource, the question and man-code delimiters and the user's
        // own profile code, then a blank line and a second string resource.
        builder.append(getString(R.string.sms_body_view_wedding_all));
        builder.append(Constants.DELIMITER_QUESTION);
        builder.append(Constants.DELIMITER_MAN_CODE);
        builder.append(mGlobalState.mMyProfile.mCode);
        builder.append("\n");
        builder.append("\n");
        builder.append(getString(R.string.sms_body_make_relation));

        try {
            // Built from the link object held in GlobalState. A KakaoParameterException is only
            // printed, so the user sees nothing when sharing fails.
            final KakaoTalkLinkMessageBuilder kataLinkBuilder = mGlobalState.mLink.createKakaoTalkLinkMessageBuilder();
            kataLinkBuilder.addText(builder.toString());
            /**
             * 카카오톡 서버에 메시지 전송 요청
             */
            mGlobalState.mLink.sendMessage(kataLinkBuilder, mContext);
        } catch (KakaoParameterException e) {
            e.printStackTrace();
        }
    }
    
    public void performShareSendSms() {
        Intent intent = new Intent(mContext, ContactsActivity.class);
        intent.putExtra("entryType", 1);
        // Starts the contacts screen with a literal entryType of 1 and expects no result back.
        startActivity(intent);
    }

    public void performAllWedding() {
        // The all list is always refetched when this mode is chosen; it is never served from
        // cache.
        mListType = SUB_MENU_TAG_ALL_WEDDING;
        /**
         * Fetching wedding all data
         */
        refreshAllWedding();
        /**
         * Set action menu item by sub menu type
         */
        ((RelationActivity) mContext).setActionMenuByWeddingListType();
        // Pull-to-refresh is available in the all mode.
        mSwipeRefreshLayout.setEnabled(true);
    }
    
    public void performMyWedding() {
        mListType = SUB_MENU_TAG_MY_WEDDING;

        // The cached own list is reused only when it is not marked stale and holds at least one
        // row. An empty cache is refetched on every switch.
        if (mIsRefreshMyWedding == false && mWeddingMyList.size() > 0) {
            mRecyclerAdapter.setItem(mWeddingMyList);
            mRecyclerAdapter.notifyDataSetChanged();
        } else {
            mIsRefreshMyWedding = false;
            /**
             * Refreshing the my wedding data
             */
            refreshMyWedding();
        }

        /**
         * Set action menu item by sub menu type
         */
        ((RelationActivity) mContext).setActionMenuByWeddingListType();
        // Pull-to-refresh is turned off in the own-weddings mode.
        mSwipeRefreshLayout.setEnabled(false);
    }

    private void parseWeddingMyData(String responseData) {
        String[] responseArray = responseData.split("\u0019");
        Log.i(TAG, "Wedding My Response array size: " + responseArray.length);
        // The list is cleared in place, so the adapter's reference to it stays valid.
        mWeddingMyList.clear();
        for (int i = 0; i < responseArray.length; i++) {
            /**
             * Limit = -1, to keep trailing empty columns
             */
            String[] data = responseArray[i].split("\u0018", -1);
            // Column 0 only gates the row here; its value is not kept.
            if (data.length != 0 && !data[0].isEmpty()) {
                Wedding wedding = new Wedding();
                wedding.mRecommendCode = data[1];
                wedding.mRecommendName = data[2];
                wedding.mCode = data[3];
                wedding.mRelation = data[4];
                wedding.mName = data[6];
                wedding.mMobile = data[7];
                wedding.mSidoName = data[8];
                wedding.mSex = data[9];
                wedding.mBlood = data[10];
                wedding.mAge = data[11];
                wedding.mSchool = data[12];
                wedding.mCompanyName = data[13];
                // Column 14 is mapped to a display string only for "N" or "Y". Any other value
                // leaves mWeddingType unassigned.
                if (data[14].equals("N")) {
                    wedding.mWeddingType = getString(R.string.wedding_type_n);
                } else if (data[14].equals("Y")) {
                    wedding.mWeddingType = getString(R.string.wedding_type_y);
                }
                wedding.mExpData = data[16];
                wedding.mUseYn = data[17];
                wedding.mRetireDate = data[18];
                wedding.mInsDate = data[19];
                mWeddingMyList.add(wedding);
            }
        }
        
        // A late reply for the list left is kept, but shown only while its list is the one chosen.
        if (mListType == SUB_MENU_TAG_MY_WEDDING) {
            mRecyclerAdapter.setItem(mWeddingMyList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }
    
    private void parseWeddingSearchData(String responseData) {
        // Uses the same row and column layout as parseWeddingMyData, but fills the search list.
        String[] responseArray = responseData.split("\u0019");
        Log.i(TAG, "Wedding Search Response array size: " + responseArray.length);
        // The list is cleared before refilling, so a search that returns nothing shows an empty
        // list.
        mWeddingSearchList.clear();
        for (int i = 0; i < responseArray.length; i++) {
            /**
             * Limit = -1, to keep trailing empty columns
             */
            String[] data = responseArray[i].split("\u0018", -1);
            if (data.length != 0 && !data[0].isEmpty()) {
                Wedding wedding = new Wedding();
                wedding.mRecommendCode = data[1];
                wedding.mRecommendName = data[2];
                wedding.mCode = data[3];
                wedding.mRelation = data[4];
                wedding.mName = data[6];
                wedding.mMobile = data[7];
                wedding.mSidoName = data[8];
                wedding.mSex = data[9];
                wedding.mBlood = data[10];
                wedding.mAge = data[11];
                wedding.mSchool = data[12];
                wedding.mCompanyName = data[13];
                if (data[14].equals("N")) {
                    wedding.mWeddingType = getString(R.string.wedding_type_n);
                } else if (data[14].equals("Y")) {
                    wedding.mWeddingType = getString(R.string.wedding_type_y);
                }
                wedding.mExpData = data[16];
                wedding.mUseYn = data[17];
                wedding.mRetireDate = data[18];
                wedding.mInsDate = data[19];
                mWeddingSearchList.add(wedding);
            }
        }
        
        // The search list is bound only while the own-weddings mode is not chosen, which is the
        // same rule parseWeddingMyData applies to its list.
        if (mListType != SUB_MENU_TAG_MY_WEDDING) {
            mRecyclerAdapter.setItem(mWeddingSearchList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    private void parseSysCodeData(String responseData) {
        // Rows use the same separators as the wedding lists. Each kept row needs at least 4
        // columns, read as code type, code type name, code and code name.
        String[] responseArray = responseData.split("\u0019");
        SystemCode allRegionCode = new SystemCode();
        allRegionCode.mSCodeName = getString(R.string.region_all);
        // The "all" entry goes first and has only a name. makeSearchData compares against this
        // name and sends an empty region field when it is chosen.
        mGlobalState.mRegionCodeMultiList.add(allRegionCode);
        for (int i = 0; i < responseArray.length; i++) {
            /**
             * Limit = -1, to keep trailing empty columns
             */
            String[] data = responseArray[i].split("\u0018", -1);
            if (data.length != 0 && !data[0].isEmpty()) {
                SystemCode regionCode = new SystemCode();
                regionCode.mCodeType = data[0];
                regionCode.mCodeTypeName = data[1];
                regionCode.mSCode = data[2];
                regionCode.mSCodeName = data[3];
                mGlobalState.mRegionCodeMultiList.add(regionCode);
            }
        }
        // Calling back into performRegionClick opens the dialog now that the cache is filled. If
        // no rows came back, the list still holds the "all" entry and is not empty.
        performRegionClick();
    }

    private String makeRegionCodeData() {
        StringBuilder builder = new StringBuilder(
                "2");
        builder.append("\u0018");
        builder.append(Constants.COMMON_REGION_CODE);
        builder.append("\u0018");
        builder.append("%");
        return builder.toString();
    }

    /**
     * A single-field payload. The search request uses the same packet but adds the filter fields
     * after this first field.
     */
    private String makeWeddingAllData() {
        StringBuilder builder = new StringBuilder(
                "1");
        return builder.toString();
    }

    /**
     * A single-field payload sent with the own-weddings packet.
     */
    private String makeWeddingMyData() {
        StringBuilder builder = new StringBuilder(
                "2");
        return builder.toString();
    }

    private String makeSearchData() {
        StringBuilder builder = new StringBuilder(
                "1");
        builder.append("\u0018");
        builder.append(mGlobalState.mMyProfile.mCode);
        String regionText = mRegionText.getText().toString();
        if (! regionText.equals(getString(R.string.region_all))) {
            builder.append("\u0018");
            builder.append(regionText);
        } else {
            builder.append("\u0018");
            builder.append("");
        }
        String ageText = mAgeText.getText().toString();
        if (! ageText.equals(getString(R.string.age_all))) {
            // Commas in the age text become "|"; "20,30", for example, is sent as "20|30".
            String replaceAgeText = ageText.replaceAll(",", "|");
            builder.append("\u0018");
            builder.append(replaceAgeText);
        } else {
            builder.append("\u0018");
            builder.append("");
        }
        String sexText = mSexText.getText().toString();
        if (! sexText.equals(getString(R.string.gender_all))) {
            builder.append("\u0018");
            // A sex text that matches none of all, male or female appends only the separator, so
            // that field is empty.
            if (sexText.equals(getString(R.string.gender_male))) {
                builder.append(Constants.SEX_MAN);
            } else if (sexText.equals(getString(R.string.gender_female))) {
                builder.append(Constants.SEX_WOMAN);
            }
        } else {
            builder.append("\u0018");
            builder.append("");
        }
        return builder.toString();
    }
    
    /**
     * Send request to backend server
     */
    private void requestToBackEnd(String packetType, String data) {
        // Every server call in the fragment goes through this method. The reply reaches
        // mJSONObjectListener or mErrorListener.
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);
        try {
            JSONObject jsonRequest = new JSONObject();
            /**
             * Params
             */
            jsonRequest.put("packetType", packetType);
            // UID is filled from Common.getLine1Number for the current context.
            jsonRequest.put("UID", Common.getLine1Number(mContext));
            jsonRequest.put("Data", data);
            /**
             * Wrap params in the request object
             */
            JSONObject request = new JSONObject();
            // The body sent is {"request": {"packetType", "UID", "Data"}}. Because the body is
            // non-null, Volley sends it as a POST.
            request.put("request", jsonRequest);
            /**
             * Generate Volley Request
             */
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request, mJSONObjectListener, mErrorListener);
            /**
             * Sending request and put back on the queue
             */
            VolleySingleton.getInstance(mContext).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            // If building the JSON fails, the stack trace is printed and no request is queued.
            e.printStackTrace();
        }
    }
}
