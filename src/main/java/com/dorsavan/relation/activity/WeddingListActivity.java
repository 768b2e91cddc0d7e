/*
 * Shows wedding entries in one RecyclerView that switches between three lists: the full list
 * (which the filter panel also fills), the user's own entries, and the entries of one first-level
 * contact passed in by the launching intent. Each list change sends a packet through
 * requestToBackEnd, and one shared Volley listener routes the reply by its packetType to a parser.
 * That parser fills mWeddingSearchList or mWeddingMyList and rebinds the adapter when that list is
 * the one on screen. mListType is the shared state that decides which list a tap indexes, which
 * menu items show and which reply gets displayed. Editing and adding run in child activities whose
 * results trigger a reload.
 */
package com.dorsavan.relation.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.WeddingRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.FirstLevel;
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
 * The activity is its own listener for list taps, view clicks, multi-select dialog results and
 * popup menu items, so each callback must check mListType to know which list or panel it belongs
 * to.
 */
public class WeddingListActivity extends AppCompatActivity
        implements WeddingRecyclerAdapter.OnRecyclerItemClickListener, View.OnClickListener
        ,CommonDialogFragment.OnDialogMultiItemClickListener
        , PopupMenu.OnMenuItemClickListener{

    private static final String TAG = "WeddingListActivity";

    /**
     * Holds the user's own entries, which are filled only from the wedding info packet. The list
     * is kept across tab switches so performMyWedding can reuse it without a new request.
     */
    private ArrayList<Wedding> mWeddingMyList;
    /**
     * Holds the entries shown for the full list, the first-level list and filter searches. The
     * adapter is bound to this list at start-up, and it is the list a tap indexes in those modes.
     */
    private ArrayList<Wedding> mWeddingSearchList;
    /**
     * Null until onCreateOptionsMenu runs. Every setVisible helper reads it, so they must not be
     * called before the options menu exists.
     */
    private Menu mMenu;

    private WeddingRecyclerAdapter mRecyclerAdapter;

    private GlobalState mGlobalState;
    private LinearLayout mSubMenuLayout;
    private LinearLayout mSearchLayout;
    private TextView mWeddingText;
    private TextView mMyWeddingText;

    // 검색
    private TextView mRegionText;
    private TextView mAgeText;
    private TextView mSexText;

    /**
     * Takes SUB_MENU_TAG_ALL_WEDDING, SUB_MENU_TAG_MY_WEDDING or Constants.WEDDING_FIRST_LEVEL.
     * The last comes only from the launching intent in initData, and the tab switches overwrite it
     * with one of the first two.
     */
    private int mListType = SUB_MENU_TAG_ALL_WEDDING;
    /**
     * The two values act both as view tags on the sub-menu layouts and as mListType values, so
     * onClick can pass the tag straight to setSubTextColor.
     */
    public static final int SUB_MENU_TAG_ALL_WEDDING = 0;
    public static final int SUB_MENU_TAG_MY_WEDDING = 1;

    /**
     * Read only when mListType is the first-level type, by setTitle and makeWeddingFirstLevelData.
     * The intent must supply it in that case, because both methods dereference it.
     */
    private FirstLevel mSelectedFirstLevel;

    /**
     * Set after an edit or add result, so the next switch to my list fetches from the server
     * instead of reusing mWeddingMyList.
     */
    private boolean mIsRefreshMyWedding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupToolbar runs before initData because setTitle needs the support action bar.
        // initLayout also runs before initData because setSubMenuLayout uses mSubMenuLayout and
        // the replies rebind the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wedding_list);

        mGlobalState = (GlobalState)getApplicationContext();

        // Both lists are created here, before initLayout hands mWeddingSearchList to the adapter.
        // The parsers add to these same instances, so they are never replaced afterwards.
        mWeddingMyList = new ArrayList<>();
        mWeddingSearchList = new ArrayList<>();

        setupToolbar();
        initLayout();
        initData();
    }

    @Override
    public void onBackPressed() {
        // An open filter panel takes the first back press and is hidden at once, without the close
        // animation. Only a second press finishes the activity.
        if(mSearchLayout.isShown()){
            mSearchLayout.setVisibility(View.GONE);
            return;
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wedding_list, menu);

        // Kept so later tab switches can show or hide the toolbar actions. A first-level list
        // hides search, add and more here, and no other code shows them again.
        mMenu = menu;
        // 특정 1촌 결혼정보 목록은 검색, 결혼정보 추가, 설정(더보기) 메뉴 표시 안함
        if(mListType == Constants.WEDDING_FIRST_LEVEL){
            setVisibleSearch(false);
            setVisibleAddWedding(false);
            setVisibleMore(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled action falls through to the superclass, whose return value is passed back.
        // The home arrow simply finishes the activity rather than navigating up.
        switch (item.getItemId()){
            case R.id.action_search:
                performSearch();
                break;
            case R.id.action_share:
                performShare();
                break;
            case R.id.action_add_wedding:
                performAddWedding();
                break;
            case R.id.action_more:
                performMore();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            // 결혼정보 수정
            case Constants.REQUEST_CODE_VIEW_WEDDING:
                // The view screen reports an edit with its own result code, while the add screen
                // reports plain RESULT_OK. In both cases the list now on screen reloads, and the
                // own list is flagged as stale so the next switch to it refetches.
                if (resultCode == Constants.RESULT_CODE_EDIT_WEDDING) {
                    if(mListType == SUB_MENU_TAG_ALL_WEDDING){
                        refreshAllWedding();
                    }else if (mListType == SUB_MENU_TAG_MY_WEDDING){
                        refreshMyWedding();
                    }
                    mIsRefreshMyWedding = true;
                }
                break;
            // 결혼정보 추가
            case Constants.REQUEST_CODE_ADD_WEDDING:
                if (resultCode == RESULT_OK) {
                    if(mListType == SUB_MENU_TAG_ALL_WEDDING){
                        refreshAllWedding();
                    }else if (mListType == SUB_MENU_TAG_MY_WEDDING){
                        refreshMyWedding();
                    }
                    mIsRefreshMyWedding = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRecyclerItemClick(View v, int position) {
        Log.i(TAG, "Selected item position: " + position);
        Intent intent = new Intent(this, WeddingViewActivity.class);

        // The position indexes whichever list the adapter shows in this mode. Here that is
        // mWeddingSearchList, which the full list and the first-level list both use.
        if(mListType == SUB_MENU_TAG_ALL_WEDDING || mListType == Constants.WEDDING_FIRST_LEVEL){
            intent.putExtra("code", mWeddingSearchList.get(position).mCode);
            // 내 결혼정보인경우 수정/삭제 할수 있도록
            if(mWeddingSearchList.get(position).mRecommendName.equals(mGlobalState.mMyProfile.mName)){
                intent.putExtra("entryType", SUB_MENU_TAG_MY_WEDDING);
            }else{
                intent.putExtra("entryType", mListType);
            }
        }else if(mListType == SUB_MENU_TAG_MY_WEDDING){
            intent.putExtra("code", mWeddingMyList.get(position).mCode);
            intent.putExtra("entryType", mListType);
        }

        startActivityForResult(intent, Constants.REQUEST_CODE_VIEW_WEDDING);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sub_wedding_layout:
                // The tag set in initSubMenuLayout unboxes to 0 or 1, which selects the
                // highlighted title. The toolbar items then switch to suit the full list.
                setSubTextColor((int) v.getTag());
                performAllWedding();

                // 공유, 검색 메뉴 활성화
                setVisibleShare(true);
                setVisibleSearch(true);
                setVisibleAddWedding(true);
                break;
            case R.id.sub_my_wedding_layout:
                setSubTextColor((int) v.getTag());
                performMyWedding();

                // 공유, 검색 메뉴 비활성화
                setVisibleShare(false);
                setVisibleSearch(false);
                setVisibleAddWedding(true);
                break;
            case R.id.search_button:
                // The filter request reuses the search-list packet, so its reply goes through
                // parseWeddingSearchData and replaces the current results. The panel hides at
                // once, before the reply arrives.
                requestToBackEnd(getString(R.string.packet_get_wed_search_list), makeSearchData());
                setToDefaultSearchLayout();
                break;
            case R.id.search_region_image:
                performRegionClick();
                break;
            case R.id.search_age_image:
                showMultiSelectListDialog(Constants.DIALOG_MULTI_SELECT_TYPE_AGE, null);
                break;
            case R.id.search_sex_image:
                showMultiSelectListDialog(Constants.DIALOG_MULTI_SELECT_TYPE_SEX, null);
                break;
            case R.id.close_button:
                performCloseSearch();
                break;
            default:
                break;
        }
    }

    // 다중 선택 Dialog 회신 Callback
    @Override
    public void onDialogMultiItemClickListener(String tag, int selectType, String result){
        Log.i(TAG, "Multi Item Result: " + result);

        // A null result leaves the matching label as it was. The label text itself is what
        // makeSearchData later reads to build the filter request.
        switch (selectType){
            case Constants.DIALOG_MULTI_SELECT_TYPE_REGION:
                if(result != null){
                    mRegionText.setText(result);
                }
                break;
            case Constants.DIALOG_MULTI_SELECT_TYPE_AGE:
                if(result != null){
                    mAgeText.setText(result);
                }
                break;
            case Constants.DIALOG_MULTI_SELECT_TYPE_SEX:
                if(result != null){
                    mSexText.setText(result);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Shared by two popups, the share popup built by Common.showSharePopupMenu and the more
        // popup from performMore, so it handles the items of both. It returns false for any item
        // it does not know.
        boolean result = false;
        switch (item.getItemId()){
            case R.id.action_all_wedding:
                // Mirrors the tab clicks in onClick, so the popup entries and the sub-menu tabs
                // leave the same menu state behind.
                setSubTextColor(SUB_MENU_TAG_ALL_WEDDING);
                performAllWedding();
                result = true;
                setVisibleShare(true);
                setVisibleSearch(true);
                setVisibleAddWedding(true);
                break;
            case R.id.action_my_wedding:
                setSubTextColor(SUB_MENU_TAG_MY_WEDDING);
                performMyWedding();
                result = true;
                setVisibleShare(false);
                setVisibleSearch(false);
                setVisibleAddWedding(true);
                break;
            case R.id.action_share:
                performShare();
                result = true;
                break;
            case R.id.action_ka_talk:
                performShareKaTalk();
                result = true;
                break;
            case R.id.action_sms:
                performShareSendSms();
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Set Toolbar
     */
    private void setupToolbar(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null){
            // Replaces the default up arrow with the app's back image. Tapping it reaches the
            // android.R.id.home case in onOptionsItemSelected.
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initLayout(){
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The adapter is also given this activity as its click listener, which is how taps reach
        // onRecyclerItemClick.
        mRecyclerAdapter = new WeddingRecyclerAdapter(this, mWeddingSearchList, this);
        recyclerView.setAdapter(mRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        initSubMenuLayout();
        initSearchLayout();
    }

    private void initData(){
        Intent intent = getIntent();
        if(intent != null){
            // Without the extra, the activity opens on the full list. Only the full and
            // first-level types send a request here, so any other value starts with an empty list
            // until a tab is chosen.
            mListType = intent.getIntExtra("weddingListType", SUB_MENU_TAG_ALL_WEDDING);
            mSelectedFirstLevel = (FirstLevel)intent.getSerializableExtra("selectedFirstLevel");
        }

        // 전체 결혼 요청, 특정 1촌 결혼 요청
        if(mListType == SUB_MENU_TAG_ALL_WEDDING){
            requestToBackEnd(getString(R.string.packet_get_wed_search_list), makeWeddingAllData());
        }else if(mListType == Constants.WEDDING_FIRST_LEVEL){
            requestToBackEnd(getString(R.string.packet_get_wed_search_list), makeWeddingFirstLevelData());
        }

        setTitle();
        setSubMenuLayout();
    }

    private void initSubMenuLayout(){
        mSubMenuLayout = (LinearLayout)findViewById(R.id.sub_layout);

        LinearLayout allWeddingSubLayout = (LinearLayout)findViewById(R.id.sub_wedding_layout);
        allWeddingSubLayout.setOnClickListener(this);
        allWeddingSubLayout.setTag(SUB_MENU_TAG_ALL_WEDDING);
        mWeddingText = (TextView)findViewById(R.id.sub_wedding_title);
        // The full-list title starts highlighted to match the default mListType, even when
        // setSubMenuLayout hides the whole bar for a first-level list.
        mWeddingText.setTextColor(getResources().getColor(R.color.dark_green));

        LinearLayout myWeddingSubLayout = (LinearLayout)findViewById(R.id.sub_my_wedding_layout);
        myWeddingSubLayout.setOnClickListener(this);
        myWeddingSubLayout.setTag(SUB_MENU_TAG_MY_WEDDING);
        mMyWeddingText = (TextView)findViewById(R.id.sub_my_wedding_title);
    }

    private void initSearchLayout(){
        mSearchLayout = (LinearLayout)findViewById(R.id.search_layout);

        ImageView regionImage = (ImageView)findViewById(R.id.search_region_image);
        regionImage.setOnClickListener(this);

        ImageView ageImage = (ImageView)findViewById(R.id.search_age_image);
        ageImage.setOnClickListener(this);

        ImageView sexImage = (ImageView)findViewById(R.id.search_sex_image);
        sexImage.setOnClickListener(this);

        mRegionText = (TextView)findViewById(R.id.search_region_text);
        mAgeText = (TextView)findViewById(R.id.search_age_text);
        mSexText = (TextView)findViewById(R.id.search_sex_text);

        Button closeButton = (Button)findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        Button searchButton = (Button)findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);
    }

    private void setTitle(){
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null){
            if(mListType == Constants.WEDDING_FIRST_LEVEL){
                // The title uses the selected contact's name followed by a literal suffix and the
                // wedding title. Other list types keep the default activity title.
                actionbar.setTitle(mSelectedFirstLevel.mName + "님이 등록한 "
                        + getString(R.string.wedding_title));
            }
        }
    }

    private void setSubMenuLayout(){
        // A first-level list has no tab bar, so the user cannot switch away from it.
        if(mListType == Constants.WEDDING_FIRST_LEVEL){
            mSubMenuLayout.setVisibility(View.GONE);
        }
    }

    private void showMultiSelectListDialog(int type, String[] items){
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setSelectType(type);
        // Age and sex pass null items, so the dialog must supply its own choices for those types.
        // Region passes the names loaded by performRegionClick.
        dialog.setMultiSelectItems(items);
        dialog.setOnDialogMultiItemClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_MULTI_SELECT_LIST);
    }

    // Notice Dialog
    private void showNoticeDialog(String notice, int noticeType){
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
        // ok button delegator 지정
        dialog.setOnDialogClickListener(null);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    private void setToDefaultSearchLayout(){
        mSearchLayout.setVisibility(View.GONE);
    }

    private void setSubTextColor(int tag){
        // Exactly one of the two tab titles is dark green and the other black. Any other tag
        // changes neither.
        switch (tag){
            case SUB_MENU_TAG_ALL_WEDDING:
                mWeddingText.setTextColor(getResources().getColor(R.color.dark_green));
                mMyWeddingText.setTextColor(getResources().getColor(R.color.black));
                break;
            case SUB_MENU_TAG_MY_WEDDING:
                mWeddingText.setTextColor(getResources().getColor(R.color.black));
                mMyWeddingText.setTextColor(getResources().getColor(R.color.dark_green));
                break;
            default:
                break;
        }
    }

    private void setVisibleAnimation(final View view){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reveal grows from the point averaged from the view's edges, from radius 0 to its
            // larger side. For a view 600 wide and 200 high that is radius 600. The view is made
            // visible before start so the animation has something to draw.
            int cx = (view.getLeft() + view.getRight())/2;
            int cy = (view.getTop() + view.getBottom())/2;
            int initialRadius = 0;
            int finalRadius = Math.max(view.getWidth(), view.getHeight());
            Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, finalRadius);
            view.setVisibility(View.VISIBLE);
            animator.start();
        }else{
            view.setVisibility(View.VISIBLE);
        }
    }

    private void setGoneAnimation(final View view){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int cx = (view.getLeft() + view.getRight())/2;
            int cy = (view.getTop() + view.getBottom())/2;
            // The shrinking circle starts at the view's width and ends at 0. The view is only
            // marked GONE in onAnimationEnd, so it stays visible and clickable until the animation
            // finishes.
            int initialRadius = view.getWidth();
            int finalRadius = 0;
            Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, finalRadius);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation){
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }
            });
            animator.start();
        }else{
            view.setVisibility(View.GONE);
        }
    }

    private void setVisibleShare(boolean isVisible){
        // findItem returns null if the menu has no such item. Every menu resource inflated into
        // mMenu must therefore contain these four ids.
        MenuItem item = mMenu.findItem(R.id.action_share);
        item.setVisible(isVisible);
    }

    private void setVisibleSearch(boolean isVisible){
        MenuItem item = mMenu.findItem(R.id.action_search);
        item.setVisible(isVisible);
    }

    private void setVisibleAddWedding(boolean isVisible){
        MenuItem item = mMenu.findItem(R.id.action_add_wedding);
        item.setVisible(isVisible);
    }

    private void setVisibleMore(boolean isVisible){
        MenuItem item = mMenu.findItem(R.id.action_more);
        item.setVisible(isVisible);
    }

    private void refreshAllWedding(){
        // Clearing the list and rebinding before sending the request empties the screen at once,
        // so old rows cannot be tapped while the reply is pending.
        mWeddingSearchList.clear();
        // The adapter shows the list that a tap indexes, empty until the reply.
        mRecyclerAdapter.setItem(mWeddingSearchList);
        mRecyclerAdapter.notifyDataSetChanged();
        requestToBackEnd(getString(R.string.packet_get_wed_search_list), makeWeddingAllData());
    }

    public void refreshMyWedding(){
        // This is the only place the own list is emptied before a fetch, because
        // parseWeddingMyData appends to it without clearing.
        mWeddingMyList.clear();
        mRecyclerAdapter.setItem(mWeddingMyList);
        mRecyclerAdapter.notifyDataSetChanged();
        requestToBackEnd(getString(R.string.packet_get_wed_info_list), makeWeddingMyData());
    }

    private void performShare(){
        // Action View Item 지정
        View menuItemView = findViewById(R.id.action_more);
        Common.showSharePopupMenu(this, menuItemView, this);
    }

    private void performSearch(){
        // This toggles between the reveal and shrink animations depending on whether the panel is
        // currently on screen.
        if(mSearchLayout.isShown()){
            setGoneAnimation(mSearchLayout);
        }else{
            setVisibleAnimation(mSearchLayout);
        }
    }

    private void performRegionClick(){
        // The region names are cached in the application-wide GlobalState, so only the first tap
        // in a run fetches them. An empty or null cache is reset to an empty list before the
        // request, because parseSysCodeData appends to it and then calls this method again. On
        // that second call the cache is non-empty and the dialog opens.
        if(mGlobalState.mRegionCodeMultiList != null && mGlobalState.mRegionCodeMultiList.size() > 0){
            String[] items = new String[mGlobalState.mRegionCodeMultiList.size()];
            for(int i = 0; i < mGlobalState.mRegionCodeMultiList.size(); i++){
                items[i] = mGlobalState.mRegionCodeMultiList.get(i).mSCodeName;
            }
            showMultiSelectListDialog(Constants.DIALOG_MULTI_SELECT_TYPE_REGION, items);
        }else{
            mGlobalState.mRegionCodeMultiList = new ArrayList<>();
            requestToBackEnd(getString(R.string.packet_get_sys_code_type_list), makeRegionCodeData());
        }
    }

    private void performCloseSearch(){
        setGoneAnimation(mSearchLayout);
    }

    private void performAllWedding(){
        mListType = SUB_MENU_TAG_ALL_WEDDING;
        refreshAllWedding();
    }

    private void performMyWedding(){
        mListType = SUB_MENU_TAG_MY_WEDDING;

        // 내 결혼정보는 데이터가 없거나 결혼정보 변경이 있었던 경우에만
        // 서버에서 요청
        if(!mIsRefreshMyWedding && mWeddingMyList.size() > 0){
            mRecyclerAdapter.setItem(mWeddingMyList);
            mRecyclerAdapter.notifyDataSetChanged();
        }else{
            mIsRefreshMyWedding = false;
            refreshMyWedding();
        }
    }

    private void performShareKaTalk(){
        // The message is a link string with the user's own member code appended after the
        // delimiters, then a blank line, then the invitation text. The finished string is sent
        // through the Kakao link helper held in GlobalState.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(getString(R.string.sms_body_view_wedding_all));
        urlBuilder.append(Constants.DELIMITER_QUESTION);
        urlBuilder.append(Constants.DELIMITER_MAN_CODE);
        urlBuilder.append(mGlobalState.mMyProfile.mCode);
        urlBuilder.append("\n");
        urlBuilder.append("\n");
        urlBuilder.append(getString(R.string.sms_body_make_relation));

        KakaoTalkLinkMessageBuilder linkBuilder;

        try {
            linkBuilder = mGlobalState.mLink.createKakaoTalkLinkMessageBuilder();
            linkBuilder.addText(urlBuilder.toString());

            mGlobalState.mLink.sendMessage(linkBuilder, this);

        } catch (KakaoParameterException e) {
            e.printStackTrace();
        }
    }

    private void performShareSendSms(){
        Intent intent = new Intent(this, ContactsActivity.class);
        // ContactsActivity is started without waiting for a result, so nothing here reloads when
        // it returns.
        intent.putExtra("entryType", 1);
        startActivity(intent);
    }

    private void performAddWedding(){
        Intent intent = new Intent(this, WeddingEditActivity.class);
        intent.putExtra("mode", Constants.MODE_CREATE);
        // The edit screen's RESULT_OK comes back to onActivityResult under
        // REQUEST_CODE_ADD_WEDDING and reloads the list on screen.
        startActivityForResult(intent, Constants.REQUEST_CODE_ADD_WEDDING);
    }

    private void performMore(){
        View menuItemView = findViewById(R.id.action_more);
        PopupMenu popupMenu = new PopupMenu(this, menuItemView);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_wedding_list_more_popup, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();

        // The entry for the list already shown is hidden. In the own-list mode, share is hidden
        // too, matching the toolbar state set when switching tabs.
        if(mListType == SUB_MENU_TAG_ALL_WEDDING) {
            // 전체 결혼정보 미표시(현재 전체 결혼정보 상태)
            popupMenu.getMenu().findItem(R.id.action_all_wedding).setVisible(false);
        }else if(mListType == SUB_MENU_TAG_MY_WEDDING) {
            // 공유, 내 결혼정보 미표시(현재 내 결혼정보 상태)
            popupMenu.getMenu().findItem(R.id.action_share).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_my_wedding).setVisible(false);
        }
    }

    /*
     * 결혼정보 리스트 서버 요청 후 응답에 대한 데이터 처리
     */
    private void parseWeddingMyData(String responseData){

        // Records are split on one control character and fields on another. An empty reply splits
        // to a single empty record, which the data[0] check skips, so the list just stays
        // unchanged.
        String[] responseArray = responseData.split("\u0019");
        Log.i(TAG, "Wedding My Response array size: " + responseArray.length);
        for(int i = 0; i < responseArray.length; i++){
            // 중간에 빈 필드 있는경우 -1 사용안할경우 빈필드 데이터 무시함
            String[] data = responseArray[i].split("\u0018", -1);
            if(data.length == 0 || data[0].isEmpty())
                continue;

            Wedding wedding = new Wedding();

            // Each record that is not skipped must have at least 20 fields, since index 19 is
            // read. Indexes 0, 5 and 15 are not stored, and a shorter record throws out of the
            // response callback.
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
            // Only the exact NO and YES codes map to display strings. Any other value leaves
            // mWeddingType unset on that entry.
            if(data[14].equals(Constants.NO)){
                wedding.mWeddingType = getString(R.string.wedding_type_n);
            }else if(data[14].equals(Constants.YES)) {
                wedding.mWeddingType = getString(R.string.wedding_type_y);
            }
            wedding.mExpData = data[16];
            wedding.mUseYn = data[17];
            wedding.mRetireDate = data[18];
            wedding.mInsDate = data[19];

            // Entries are appended to whatever is in the list already. It stays correct because
            // refreshMyWedding clears the list before each request.
            mWeddingMyList.add(wedding);
        }

        // A late reply for the list left is kept, but shown only while its list is the one chosen.
        if(mListType == SUB_MENU_TAG_MY_WEDDING){
            mRecyclerAdapter.setItem(mWeddingMyList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /*
     * 결혼정보 리스트 서버 요청 후 응답에 대한 데이터 처리
     */
    private void parseWeddingSearchData(String responseData){

        String[] responseArray = responseData.split("\u0019");
        Log.i(TAG, "Wedding Search Response array size: " + responseArray.length);

        // Unlike the own-list parser, this one clears its list itself, so a filter search or
        // reload fully replaces the previous results.
        mWeddingSearchList.clear();

        for(int i = 0; i < responseArray.length; i++){
            // 중간에 빈 필드 있는경우 -1 사용안할경우 빈필드 데이터 무시함
            String[] data = responseArray[i].split("\u0018", -1);
            if(data.length == 0 || data[0].isEmpty())
                continue;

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
            if(data[14].equals(Constants.NO)){
                wedding.mWeddingType = getString(R.string.wedding_type_n);
            }else if(data[14].equals(Constants.YES)) {
                wedding.mWeddingType = getString(R.string.wedding_type_y);
            }
            wedding.mExpData = data[16];
            wedding.mUseYn = data[17];
            wedding.mRetireDate = data[18];
            wedding.mInsDate = data[19];

            mWeddingSearchList.add(wedding);
        }

        // The full list and the first-level list both display this data, so the reply is shown in
        // every mode except the own list.
        if(mListType != SUB_MENU_TAG_MY_WEDDING){
            mRecyclerAdapter.setItem(mWeddingSearchList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /*
     * 서버 공통 코드 리스트 요청 후 응답에 대한 데이터 처리
     */
    private void parseSysCodeData(String responseData){
        String[] responseMemberList = responseData.split("\u0019");
        // A synthetic first entry carrying the localized all-regions label is added ahead of the
        // server rows. makeSearchData treats that label as no region filter. For example, three
        // region rows from the server give a four-item dialog.
        SystemCode regionCode = new SystemCode();
        regionCode.mSCodeName = getString(R.string.region_all);
        mGlobalState.mRegionCodeMultiList.add(regionCode);
        for(int i = 0; i < responseMemberList.length; i++){
            // 중간에 빈 필드 있는경우 -1 사용안할경우 빈필드 데이터 무시함
            String[] data = responseMemberList[i].split("\u0018", -1);
            if(data.length == 0 || data[0].isEmpty())
                continue;

            SystemCode systemCode = new SystemCode();
            // Region records need at least four fields. The dialog shows only mSCodeName, and the
            // other fields are stored for other users of GlobalState.
            systemCode.mCodeType = data[0];
            systemCode.mCodeTypeName = data[1];
            systemCode.mSCode = data[2];
            systemCode.mSCodeName = data[3];
            mGlobalState.mRegionCodeMultiList.add(systemCode);
        }

        // Calling back into performRegionClick opens the dialog straight after loading, because
        // the cache is now non-empty.
        performRegionClick();
    }

    private String makeRegionCodeData(){
        // The payload is the literal "2", the region code type and "%", joined by the field
        // separator.
        StringBuilder builder = new StringBuilder("2");
        builder.append("\u0018");
        builder.append(Constants.COMMON_REGION_CODE);
        builder.append("\u0018");
        builder.append("%");
        return builder.toString();
    }

    private String makeWeddingAllData(){
        // The full list and the own list send only a one-character payload. They differ by packet
        // type as well as by this value.
        StringBuilder builder = new StringBuilder("1");
        return builder.toString();
    }

    private String makeWeddingMyData(){
        StringBuilder builder = new StringBuilder("2");
        return builder.toString();
    }

    private String makeWeddingFirstLevelData(){
        // This payload is "S" and the selected contact's code, so mSelectedFirstLevel must be set.
        StringBuilder builder = new StringBuilder("S");
        builder.append("\u0018");
        builder.append(mSelectedFirstLevel.mCode);
        return builder.toString();
    }

    private String makeSearchData(){
        // The payload always has five fields in a fixed order: "1", member code, region, age and
        // sex. A field whose label still reads its all text is sent empty, so the field count
        // never changes.
        StringBuilder builder = new StringBuilder("1");
        // 회원 코드
        builder.append("\u0018");
        builder.append(mGlobalState.mMyProfile.mCode);

        // 지역
        String regionText = mRegionText.getText().toString();
        if(!regionText.equals(getString(R.string.region_all))){
            builder.append("\u0018");
            builder.append(regionText);
        }else{
            builder.append("\u0018");
            builder.append("");
        }

        // 나이(20대, 30대)
        String ageText = mAgeText.getText().toString();
        if(!ageText.equals(getString(R.string.age_all))){
            // 서버 요청 데이터 포멧을 맞추어 변경, 10대,20대=>10대|20대
            String replaceAgeText = ageText.replaceAll(",", "|");
            builder.append("\u0018");
            builder.append(replaceAgeText);
        }else{
            builder.append("\u0018");
            builder.append("");
        }

        // 성별(남, 여)
        String sexText = mSexText.getText().toString();
        if(!sexText.equals(getString(R.string.gender_all))){
            builder.append("\u0018");
            // 선택된 텍스트가 남이면 M, 여이면 W
            if(sexText.equals(getString(R.string.gender_male))){
                builder.append(Constants.SEX_MAN);
            }else if(sexText.equals(getString(R.string.gender_female))){
                builder.append(Constants.SEX_WOMAN);
            }
        }else{
            builder.append("\u0018");
            builder.append("");
        }

        return builder.toString();
    }

    /********************************************************************************************
     * Send Http request to backend* Start
     *******************************************************************************************/
    private void requestToBackEnd(String packetType, String data){
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);

        try {
            // The body is nested as {"request": {"packetType", "UID", "Data"}}, and the UID is the
            // device line number from Common.getLine1Number. Because a body is given without a
            // method, Volley sends it as a POST.
            JSONObject packet = new JSONObject();
            packet.put("packetType", packetType);
            packet.put("UID", Common.getLine1Number(this));
            packet.put("Data", data);

            JSONObject request = new JSONObject();
            request.put("request", packet);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(),
                    request
                    , mJSONObjectListener
                    , mErrorListener
            );

            // Both listeners are shared fields, so every request from this screen comes back
            // through the same two callbacks, and replies are told apart only by packetType.
            VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            // If the JSON cannot be built, the request is never queued and no error dialog
            // appears.
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if(response != null){
                Log.i(TAG, "Response String: " + response.toString());
                // Json response 데이터 처리
                Gson gson = new Gson();
                // Gson maps the reply onto the Response fields packetType, Result_Code, Result_Msg
                // and Data. A packetType matching none of the three branches, or a result code
                // that is neither success nor fail, is ignored without notice.
                com.dorsavan.relation.deserialization.Response responseData = gson.fromJson(response.toString()
                        , com.dorsavan.relation.deserialization.Response.class);
                if(responseData.packetType.equals(getString(R.string.packet_get_wed_info_list))){
                    // 요청 응답 성공적인 응답
                    if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)){
                        parseWeddingMyData(responseData.Data);
                    }
                    // 오류 응답
                    else if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)){
                        // A failure reply shows the server's own message in the request-error
                        // notice dialog. The list keeps the empty state set before the request.
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                }else if(responseData.packetType.equals(getString(R.string.packet_get_wed_search_list))){
                    // 요청 응답 성공적인 응답
                    if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)){
                        parseWeddingSearchData(responseData.Data);
                    }
                    // 오류 응답
                    else if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)){
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                }else if(responseData.packetType.equals(getString(R.string.packet_get_sys_code_type_list))){
                    // 요청 응답 성공적인 응답
                    if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)){
                        // The region reply fills the GlobalState cache and then opens the region
                        // dialog through parseSysCodeData.
                        parseSysCodeData(responseData.Data);
                    }
                    // 오류 응답
                    else if(responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)){
                        showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR);
                    }
                }
            }else{
                Log.i(TAG, "Response is NULL!!");
            }
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // With no connection the dialog uses type 1001. Otherwise it uses 1002. Either is shown
            // only while the activity is not finishing.
            Log.i(TAG, "Error Response Message: " + error.getMessage());
            // check network connection
            if(!isFinishing() && NetworkUtils.getConnectivityStatus(WeddingListActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED){
                showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT);
            }else{
                if(!isFinishing())
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE);
            }
        }
    };
    /********************************************************************************************
     * Send Http request to backend* End
     *******************************************************************************************/
}
