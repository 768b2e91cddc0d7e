/*
 * Shows the device's phone contacts merged with a server's contact list, and lets the user
 * connect, invite, delete or block a contact. A loader reads the device's phone rows, and
 * onLoadFinished removes duplicates into mDeviceContactsList and asks the server for its list. The
 * reply is parsed in PerformResponseTask, SyncContactsTask copies server member types onto device
 * items and rebuilds mItemList, and SortContactsTask orders it; each step starts the next through
 * mHandler. Every server call goes through requestToBackEnd, which records the packet type in
 * mRequestPacket, and replies are routed by packet type and result code, with mSetContactsMode
 * choosing the follow-up to a set-contacts reply. The adapter shows either mItemList or the
 * sound-search subset mSearchItemList, chosen by mListMode, and row actions index whichever list
 * is shown.
 */
package com.dorsavan.relation.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.activity.ContactsManageActivity;
import com.dorsavan.relation.adapter.ContactsFragmentAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.BroadcastManager;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.ContactsItem;
import com.dorsavan.relation.model.ResponseContacts;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.SoundSearcher;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 연락처
 */
public class ContactsFragment extends Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        TextWatcher, LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, View.OnClickListener,
        BroadcastManager.UpdateContactsList, CommonDialogFragment.OnDialogClickListener, CommonDialogFragment.OnDialogItemClickListener {

    private static final String TAG = "ContactsFragment";

    /**
     * What mHandler receives: sync complete starts the sort, and sort complete hides the progress
     * bar, redisplays the list and records the first sync in preferences.
     */
    private static final int MESSAGE_CONTACTS_SYNC_COMPLETE = 1001;
    private static final int MESSAGE_CONTACTS_SORT_COMPLETE = 1002;

    /**
     * Values of mListMode; onTextChanged sets search mode whenever the search field holds any text
     * and normal mode when it is empty.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SEARCH = 1;

    /**
     * Values of mSetContactsMode, read when a set-contacts reply succeeds: all and add fetch the
     * server list again, while delete and block remove the affected rows from mItemList.
     */
    private static final int MODE_SET_ALL_CONTACTS = 0;
    private static final int MODE_SET_PARTIAL_CONTACTS_ADD = 1;
    private static final int MODE_SET_PARTIAL_CONTACTS_DELETE = 2;
    private static final int MODE_SET_PARTIAL_CONTACTS_BLOCK = 3;

    /**
     * Notice types passed to showNoticeDialog and handed back to onDialogClickListener, which acts
     * on the connect, delete and block types; the add-success type has no case there.
     */
    private static final int DIALOG_NOTICE_ADD_CONNECTION_SUCCESS = 1;
    private static final int DIALOG_NOTICE_CONFIRM_DELETE = 2;
    private static final int DIALOG_NOTICE_CONFIRM_BLOCK = 3;
    private static final int DIALOG_NOTICE_CONNECT = 4;

    /**
     * Kept from onAttach because onCreate casts its application context to GlobalState before any
     * view exists.
     */
    private Context mContext;
    private GlobalState mGlobalState;
    private ContactsFragmentAdapter mListAdapter;

    /**
     * mItemList is the full list shown in normal mode and the one the index maps and removals
     * refer to; mSearchItemList holds the items matching the search text, and in search mode row
     * positions index it instead.
     */
    private ArrayList<ContactsItem> mItemList;
    private ArrayList<ContactsItem> mSearchItemList;

    /**
     * Device mobile numbers without duplicates, rebuilt on each load; during sync the server's
     * member type and invite values are written straight into these items.
     */
    private ArrayList<ContactsItem> mDeviceContactsList;
    private ArrayList<ResponseContacts> mResponseContactsList;
    /**
     * Each holds the single item sent by performDelete or performBlock, so that the reply handler
     * can find which number to remove from mItemList.
     */
    private ArrayList<ContactsItem> mDeleteItemList;
    private ArrayList<ContactsItem> mBlockItemList;
    private ArrayList<ContactsItem> mAddConnectionItemList;
    /**
     * Numbers the server returned that the device no longer has; they are sent in a delete packet
     * and cleared only when that packet succeeds.
     */
    private ArrayList<String> mRealDeleteItemList;

    /**
     * Number-to-position maps for the device list and mItemList; they are rebuilt after their list
     * changes, because lookups by stale positions would hit the wrong row.
     */
    private HashMap<String, Integer> mDeviceContactsListIndexMap;
    private HashMap<String, Integer> mItemListIndexMap;

    private ProgressBar mProgressBar;
    private EditText mSearchEdit;
    private ImageView mSearchRemove;
    private ListView mListView;

    /**
     * Jump buttons shown while scrolling; onScroll picks which one by direction and onClick
     * scrolls to the top or bottom.
     */
    private ImageView mFloatingGoTop;
    private ImageView mFloatingGoBottom;

    // Static: the loader outlives this fragment when the screen is made again, and delivers to the
    // new one without calling onCreateLoader.
    private static String mProjectionTimestamp;

    /**
     * Each request overwrites this, so the error listener compares against whichever request was
     * sent last.
     */
    private String mRequestPacket;
    /**
     * Positions saved when a row action starts so the later dialog or server reply finds the same
     * item; both index the list currently shown, with -1 before any action. The last field holds
     * the previous first visible row, from which onScroll derives the scroll direction.
     */
    private int mSelectedItemPosition = -1;
    private int mLongClickPosition = -1;
    private int mLastFirstVisibleItem = -1;

    /**
     * Set when fetching the server list fails; the next reload broadcast or view creation restarts
     * the loader once and clears the flag.
     */
    private boolean mIsNetworkError = false;

    /** 연락처 화면 모드 (일반 연락처 리스트 or 소리 검색 리스트) */
    private int mListMode = MODE_NORMAL;
    /** 서버 연락처 목록을 셋팅하는 방법 (전체 or 일부(추가, 삭제, 차단)) */
    private int mSetContactsMode = MODE_SET_ALL_CONTACTS;

    /**
     * The context is needed in onCreate, before any view exists, to reach GlobalState.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Lists and maps are created once per fragment instance, not per view, so mItemList survives
     * while the view is destroyed and rebuilt and initData can show it again at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "On Create");

        mResponseContactsList = new ArrayList<>();
        mDeviceContactsList = new ArrayList<>();
        mItemList = new ArrayList<>();
        mSearchItemList = new ArrayList<>();
        mDeleteItemList = new ArrayList<>();
        mBlockItemList = new ArrayList<>();
        mAddConnectionItemList = new ArrayList<>();
        mRealDeleteItemList = new ArrayList<>();

        mDeviceContactsListIndexMap = new HashMap<>();
        mItemListIndexMap = new HashMap<>();

        mGlobalState = (GlobalState) mContext.getApplicationContext();

        // Loader 0 lives on the activity's loader manager; initLoader reuses a running loader and
        // delivers its existing data instead of querying again, while restartLoader elsewhere
        // forces a fresh query.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Builds the list with the search header and registers this fragment for contact-update
     * broadcasts until onDestroyView, then shows any kept data through initData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "On Create View");

        // Inflated without a parent so it can be added to the ListView as a header; this header
        // shifts every ListView position up by one relative to the adapter.
        View headerView = inflater.inflate(R.layout.common_sound_search_header_item, null, false);
        View contentView = inflater.inflate(R.layout.fragment_contacts, container, false);
        initLayout(headerView, contentView);
        initData();

        BroadcastManager.setUpdateContactsList(this);

        return contentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        Log.i(TAG, "On Destroy View");

        // Unregistered so broadcasts are not delivered to a fragment without a view; initData
        // checks GlobalState.mIsExecuteUpdateContacts to catch up on updates received in the
        // meantime.
        BroadcastManager.setUpdateContactsList(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "Activity result - requestCode: " + requestCode + ", resultCode: " + resultCode);

        switch (requestCode) {

            case Constants.REQUEST_CODE_CONTACTS:

                // -1 is Activity.RESULT_OK. Option 0 redisplays mItemList, which
                // performEditContacts handed over by reference through global state, and maps its
                // numbers again. Option 1 reruns the full sync.
                if (resultCode == Activity.RESULT_OK) {

                    int optionType = data.getIntExtra("optionType", -1);
                    if (optionType == Constants.OPTION_EDIT) {

                        setItemListIndexMap();
                        mListAdapter.clear();
                        mListAdapter.addAll(mItemList);
                        mListAdapter.notifyDataSetChanged();

                    } else if (Constants.OPTION_MANAGE == optionType) {

                        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (mListMode == MODE_NORMAL) {                         // 일반 모드

        } else if (mListMode == MODE_SEARCH) {                  // 소리 검색 모드

        }
    }

    /**
     * ListView position 0 is the search header and is ignored; other positions drop by one so they
     * index the shown list. Returning true consumes the long click, so no item click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (position != 0) {
            mLongClickPosition = position - 1;
            showSelectListDialog(Constants.DIALOG_SELECT_TYPE_EDIT_CONTACTS);       // 롱클릭으로 연락처 수정하기 다이얼로그 노출 (삭제, 차단)
        }
        return true;
    }

    @Override
    public void onClick(View v) {

        // The row buttons' Integer tag is used directly as the index into mItemList or
        // mSearchItemList, depending on the mode.
        switch (v.getId()) {

            case R.id.search_remove:
                performSearchRemove();
                break;

            case R.id.add_connection_layout:
                confirmAddConnection((Integer) v.getTag());
                break;

            case R.id.invite_layout:
                performInvite((Integer) v.getTag());
                break;

            case R.id.floating_go_top:
                // Position 0 is the header, so this scrolls to the very top of the list.
                mListView.setSelection(0);
                mFloatingGoTop.setVisibility(View.GONE);
                break;

            case R.id.floating_go_bottom:
                // Because the header takes position 0, the last row of mItemList sits at position
                // mItemList.size().
                mListView.setSelection(mItemList.size());
                mFloatingGoBottom.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Every change with non-empty text reruns the sound search over the whole of mItemList;
     * clearing the field restores the full list and hides the clear button.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (mSearchEdit.length() > 0) {

            mListMode = MODE_SEARCH;
            performSoundSearch();

        } else {

            mListMode = MODE_NORMAL;
            mSearchRemove.setVisibility(View.GONE);
            mListAdapter.clear();
            mListAdapter.addAll(mItemList);
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Queries phone data rows rather than contacts, so a contact with several numbers yields
     * several rows, each checked separately in onLoadFinished.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Log.i(TAG, "Start ----- Loading Device Contacts List");

        // API 18 and later have a last-updated timestamp column; older versions use the
        // last-contacted time instead. Either value is later parsed as a long and compared with
        // the stored sync time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mProjectionTimestamp = ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP;
        } else {
            mProjectionTimestamp = ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED;
        }

        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.DATA1,
                mProjectionTimestamp};

        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        // Keeps only rows whose display name is neither null nor empty and whose HAS_PHONE_NUMBER
        // is at least the argument "1".
        String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                + " NOTNULL AND " + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
                + " >= ? AND " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " != ''";
        String[] selectionArgs = {"1"};

        return new CursorLoader(mContext, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Keeps the first row for each number after dashes are removed, skips the user's own number,
     * and keeps only numbers Common.isCellPhone accepts. For example, rows "12-34" and "1234" both
     * become "1234", and only the first in name order survives.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        HashMap<String, String> itemMap = new HashMap<>();

        // Only a cursor with rows clears and refills the device list.
        if (data.moveToFirst()) {

            mDeviceContactsList.clear();
            for (int i = 0; i < data.getCount(); i++) {

                ContactsItem item = new ContactsItem();

                data.moveToPosition(i);
                item.mName = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // Only "-" is removed; any other character stays part of the number used as a map
                // key and sent to the server.
                item.mMobile = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)).replace("-", "");
                item.mLastUpdatedTimeStamp = data.getString(data.getColumnIndex(mProjectionTimestamp));
                item.mBlock = Constants.NO;
                item.mDelete = Constants.NO;
                // Every device item starts with member type "7", and items the server does not
                // return keep it through the sync.
                item.mMemberGbn = "7";

                // 같은 번호 혹은 본인 번호일 경우 제외
                if (!itemMap.containsKey(item.mMobile) && !mGlobalState.mMyProfile.mMobile.equals(item.mMobile)) {

                    if (Common.isCellPhone(item.mMobile)) {     // 휴대폰 번호만 처리

                        itemMap.put(item.mMobile, item.mName);
                        mDeviceContactsList.add(item);
                    }
                }
            }
        }

        Log.i(TAG, "Device Contacts List SIZE -------- " + mDeviceContactsList.size());

        // The index map must exist before the server reply arrives, because SyncContactsTask looks
        // up each server number in it. The server fetch follows every finished load.
        setDeviceContactsListIndexMap();
        requestToBackEnd(getString(R.string.packet_get_human_tel), makeGetHumanTelNo());
        setProgressBar(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Only the adapter is cleared; the backing lists keep their items.
        mListAdapter.clear();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Touch scrolling and flinging hide the keyboard, so the list is not covered while
        // browsing.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {       // 연락처 리스트 스크롤시 키보드 숨기기

            Common.hideKeyboard(mContext, mSearchEdit);

        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

            // When scrolling stops at the top, or with the last row of mItemList visible at
            // position size, both jump buttons are hidden.
            if (view.getFirstVisiblePosition() == 0 || view.getLastVisiblePosition() == mItemList.size()) {
                mFloatingGoTop.setVisibility(View.GONE);
                mFloatingGoBottom.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Direction comes from comparing this call's first visible row with the previous one:
        // moving down shows only the bottom button, moving up shows only the top button unless row
        // 0 is already visible.
        if (mLastFirstVisibleItem < firstVisibleItem) {                 // scroll down

            if (mFloatingGoBottom != null && !mFloatingGoBottom.isShown()) {
                mFloatingGoTop.setVisibility(View.GONE);
                mFloatingGoBottom.setVisibility(View.VISIBLE);
            }

        } else if (mLastFirstVisibleItem > firstVisibleItem) {          // scroll up

            if (mFloatingGoTop != null && !mFloatingGoTop.isShown()) {

                if (view.getFirstVisiblePosition() != 0) {
                    mFloatingGoTop.setVisibility(View.VISIBLE);
                    mFloatingGoBottom.setVisibility(View.GONE);
                }
            }
        }

        // Stored for the next call; equal values leave both buttons unchanged.
        mLastFirstVisibleItem = firstVisibleItem;
    }

    /**
     * Applies one number's connection status from a broadcast: acceptance removes the number's
     * row, disconnect or reject brings back the device item, and reload retries the sync after an
     * earlier network error.
     */
    @Override
    public void updateContactsList(String status, String number) {

        Log.i(TAG, "Received Update Contacts List -- Status: " + status);

        if (Constants.CONNECTION_ACCEPT.equals(status)) {                    // 연락처 항목 삭제

            if (mItemListIndexMap.get(number) != null) {
                int index = mItemListIndexMap.get(number);
                // index is an int, so this removes by position, not by object.
                mItemList.remove(index);
            }
            // The list is redisplayed before the map is rebuilt; refreshItemList reads only the
            // lists, not the map.
            refreshItemList();
            setItemListIndexMap();

        } else if (Constants.CONNECTION_DISCONNECT.equals(status)
                || Constants.CONNECTION_REJECT.equals(status)) {         // 실존일 경우 (연락처 항목에 추가)

            if (mDeviceContactsListIndexMap.get(number) != null && mItemListIndexMap.get(number) == null) {

                int index = mDeviceContactsListIndexMap.get(number);

                // The device item itself, not a copy, is added with member type "1" unless the
                // number is already listed, then the whole list is sorted again.
                ContactsItem item = mDeviceContactsList.get(index);
                item.mMemberGbn = "1";

                mItemList.add(item);
                new SortContactsTask().execute();
            }

        } else if (Constants.CONTACTS_RELOAD.equals(status)) {

            // getActivity returns null while the fragment is not added, so the reload is skipped
            // then.
            if (!isAdded()) {

                Log.i(TAG, "Fragment not attached to Activity");
            } else {

                if (mIsNetworkError) {

                    Log.i(TAG, "Update Contacts List - Network error occur while sync contacts. Restart loader for sync contacts");

                    mIsNetworkError = false;
                    getActivity().getSupportLoaderManager().restartLoader(0, null, this);
                }
            }
        }
    }

    /**
     * type is the notice type given to showNoticeDialog; types without a case, such as the
     * add-success notice, do nothing.
     */
    @Override
    public void onDialogClickListener(String tag, int type) {

        switch (type) {

            case DIALOG_NOTICE_CONNECT:
                performAddConnection();
                break;

            case DIALOG_NOTICE_CONFIRM_DELETE:
                performDelete();
                break;

            case DIALOG_NOTICE_CONFIRM_BLOCK:
                performBlock();
                break;
        }
    }

    /**
     * position indexes the edit-contacts string array shown by the select dialog.
     */
    @Override
    public void onDialogItemClickListener(String tag, int selectType, int position) {

        switch (selectType) {

            case Constants.DIALOG_SELECT_TYPE_EDIT_CONTACTS:
                performSelectEditContacts(position);
                break;
        }
    }

    /**
     * 연락처 검색 레이아웃 초기화
     *
     * @param view (View) 연락처 리스트 헤더 뷰
     */
    private void initHeader(View view) {

        mSearchEdit = (EditText) view.findViewById(R.id.search_edit);
        // This fragment's TextWatcher methods run the sound search on each change of the text.
        mSearchEdit.addTextChangedListener(this);

        mSearchRemove = (ImageView) view.findViewById(R.id.search_remove);
        mSearchRemove.setOnClickListener(this);
    }

    /**
     * 레이아웃 초기화
     */
    private void initLayout(View headerView, View contentView) {

        initHeader(headerView);

        mListView = (ListView) contentView.findViewById(R.id.contacts_list);
        // The adapter is given this fragment, whose onClick handles the add-connection and invite
        // buttons by their view ids.
        mListAdapter = new ContactsFragmentAdapter(mContext, this);

        // The header is added before setAdapter, which older ListView versions require.
        mListView.addHeaderView(headerView);
        mListView.setAdapter(mListAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnScrollListener(this);

        mProgressBar = (ProgressBar) contentView.findViewById(R.id.progress_spinner);

        mFloatingGoTop = (ImageView) contentView.findViewById(R.id.floating_go_top);
        mFloatingGoTop.setOnClickListener(this);

        mFloatingGoBottom = (ImageView) contentView.findViewById(R.id.floating_go_bottom);
        mFloatingGoBottom.setOnClickListener(this);
    }

    /**
     * 최초 데이터 처리
     */
    private void initData() {

        // When the fragment instance outlives its view, the kept mItemList is shown at once
        // without reloading.
        if (mItemList.size() > 0) {

            mListAdapter.clear();
            mListAdapter.addAll(mItemList);
            mListAdapter.notifyDataSetChanged();

        } else {

            // With an empty list, only an earlier network error restarts the loader here;
            // otherwise the loader started in onCreate delivers the data.
            if (mIsNetworkError) {

                Log.i(TAG, "Init Data - Network error occur while sync contacts. Restart loader for sync contacts");

                mIsNetworkError = false;
                getActivity().getSupportLoaderManager().restartLoader(0, null, this);
            }
        }

        if (mGlobalState.mIsExecuteUpdateContacts) {                                                    // 프래그먼트가 분리된 동안 갱신 요청을 받았으면 동기화 다시 진행한다.

            Log.i(TAG, "Update Contacts List - Receive broadcast message while detach this fragment. Restart loader for sync contacts");

            // The flag is cleared before the restart so that each request received while the view
            // was gone causes one reload.
            mGlobalState.mIsExecuteUpdateContacts = false;
            getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * 연락처 공지사항 다이얼로그 노출
     *
     * @param notice     (String) 공지사항
     * @param noticeType (int) 공지사항 타입
     * @param buttonType (int) 버튼 타입
     */
    private void showNoticeDialog(String notice, int noticeType, int buttonType) {

        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, buttonType);
        dialog.setOnDialogClickListener(this);
        dialog.show(getActivity().getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * 셀렉트 리스트 다이얼로그 노출
     *
     * @param type (int) 다이얼로그 타입
     */
    private void showSelectListDialog(int type) {

        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setSelectType(type);
        dialog.setOnDialogItemClickListener(this);
        dialog.show(getActivity().getFragmentManager(), Constants.DIALOG_TAG_SELECT_LIST);
    }

    /**
     * Joins every device number with commas and cuts the final comma; an empty list gives an empty
     * string. Numbers "111" and "222" give "111,222".
     */
    private String getAllContactsNumber() {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mDeviceContactsList.size(); i++) {
            builder.append(mDeviceContactsList.get(i).mMobile);
            builder.append(",");
        }

        return builder.toString().length() == 0 ? "" : builder.toString().substring(0, builder.toString().length() - 1);
    }

    /**
     * Same joining over the given list. The three getPartial methods walk the same list in the
     * same order, so the n-th number, block value and delete value line up.
     */
    private String getPartialContactsNumber(ArrayList<ContactsItem> itemList) {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < itemList.size(); i++) {
            builder.append(itemList.get(i).mMobile);
            builder.append(",");
        }

        return builder.toString().length() == 0 ? "" : builder.toString().substring(0, builder.toString().length() - 1);
    }

    /**
     * Block flags of the items, comma joined in list order.
     */
    private String getPartialBlockValue(ArrayList<ContactsItem> itemList) {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < itemList.size(); i++) {
            builder.append(itemList.get(i).mBlock);
            builder.append(",");
        }

        return builder.toString().length() == 0 ? "" : builder.toString().substring(0, builder.toString().length() - 1);
    }

    /**
     * Delete flags of the items, comma joined in list order.
     */
    private String getPartialDeleteValue(ArrayList<ContactsItem> itemList) {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < itemList.size(); i++) {
            builder.append(itemList.get(i).mDelete);
            builder.append(",");
        }

        return builder.toString().length() == 0 ? "" : builder.toString().substring(0, builder.toString().length() - 1);
    }

    /**
     * Server-only numbers collected during sync, comma joined for the delete packet.
     */
    private String getRealDeleteItemList() {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mRealDeleteItemList.size(); i++) {
            builder.append(mRealDeleteItemList.get(i));
            builder.append(",");
        }

        return builder.toString().length() == 0 ? "" : builder.toString().substring(0, builder.toString().length() - 1);
    }

    /**
     * 프로그레스바 노출 설정
     *
     * @param isStart (boolean) 프로그래스바 노출시작 / 종료 설정
     */
    private void setProgressBar(boolean isStart) {

        if (isStart)
            mProgressBar.setVisibility(View.VISIBLE);
        else
            mProgressBar.setVisibility(View.GONE);
    }

    /**
     * 디바이스 연락처 리스트 인덱스 Map 생성
     */
    private void setDeviceContactsListIndexMap() {

        // Cleared first so numbers from a previous load do not keep old positions.
        mDeviceContactsListIndexMap.clear();

        for (int i = 0; i < mDeviceContactsList.size(); i++) {
            mDeviceContactsListIndexMap.put(mDeviceContactsList.get(i).mMobile, i);
        }
    }

    /**
     * 연락처 리스트 인덱스 Map 생성
     */
    private void setItemListIndexMap() {

        // If two items share a number, the later position overwrites the earlier one.
        mItemListIndexMap.clear();

        for (int i = 0; i < mItemList.size(); i++) {
            mItemListIndexMap.put(mItemList.get(i).mMobile, i);
        }
    }

    /**
     * 연락처 동기화 완료 여부 preference에 셋팅
     */
    private void setSyncContactsToPreferences() {

        // apply writes the flag asynchronously; the handler calls this only while
        // Common.checkSyncContacts reports no earlier sync.
        SharedPreferences preference = mContext.getSharedPreferences(Constants.PREFS_SYNC_CONTACTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(Constants.KEY_SYNC_CONTACTS, true);
        editor.apply();
    }

    private void confirmAddConnection(int position) {

        // Saved so performAddConnection, run when the dialog is confirmed, can take the same item
        // from the shown list.
        mSelectedItemPosition = position;

        String notice = getString(R.string.dialog_connect_message);
        String name = "";

        if (mListMode == MODE_NORMAL) {

            name = mItemList.get(position).mName;

        } else if (mListMode == MODE_SEARCH) {

            name = mSearchItemList.get(position).mName;
        }

        // The contact's name is put in front of the connect message.
        StringBuilder builder = new StringBuilder(name);
        builder.append(notice);
        showNoticeDialog(builder.toString(), DIALOG_NOTICE_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
    }

    /**
     * 연락처 리스트 새로고침
     */
    private void refreshItemList() {

        // In search mode the search is rerun so the subset reflects changes to mItemList;
        // otherwise the adapter is refilled from mItemList.
        if (mListMode == MODE_SEARCH) {
            performSoundSearch();

        } else {
            mListAdapter.clear();
            mListAdapter.addAll(mItemList);
            mListAdapter.notifyDataSetChanged();
        }
    }

    public void performEditContacts() {

        // The result returns to onActivityResult under REQUEST_CODE_CONTACTS with the edit option.
        mGlobalState.mContactsFragmentItemList = mItemList;
        Intent intent = new Intent(mContext, ContactsManageActivity.class);
        intent.putExtra("optionType", Constants.OPTION_EDIT);
        startActivityForResult(intent, Constants.REQUEST_CODE_CONTACTS);
    }

    public void performManageContacts() {

        // The manage option's result restarts the loader and so reruns the whole sync.
        Intent intent = new Intent(mContext, ContactsManageActivity.class);
        intent.putExtra("optionType", Constants.OPTION_MANAGE);
        startActivityForResult(intent, Constants.REQUEST_CODE_CONTACTS);
    }

    /** 소리 검색 시작 */
    private void performSoundSearch() {

        // The search always starts from the whole of mItemList, so the results hold the same item
        // objects as mItemList.
        mSearchItemList.clear();
        mSearchRemove.setVisibility(View.VISIBLE);

        for (int i = 0; i < mItemList.size(); i++) {

            ContactsItem item = mItemList.get(i);

            // A name shorter than the query is skipped without calling the matcher.
            if (item.mName.length() < mSearchEdit.length())
                continue;

            if (SoundSearcher.matchString(item.mName, mSearchEdit.getText().toString())) {  // 매칭 되는 아이템만 가려낸다.
                mSearchItemList.add(item);
            }
        }

        mListAdapter.clear();
        mListAdapter.addAll(mSearchItemList);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * 검색필터 텍스트 리셋
     */
    private void performSearchRemove() {

        // Setting empty text triggers onTextChanged, which switches to normal mode and restores
        // the full list.
        mSearchEdit.setText("");
        Common.showKeyboard(mContext, mSearchEdit);
    }

    /** 연결 추가 요청 */
    private void performAddConnection() {

        // Runs once the connect dialog is confirmed, using the position saved by
        // confirmAddConnection; the server's success reply leads to performSetConnectManTel.
        ContactsItem item = null;

        if (mListMode == MODE_NORMAL) {

            item = mItemList.get(mSelectedItemPosition);

        } else if (mListMode == MODE_SEARCH) {

            item = mSearchItemList.get(mSelectedItemPosition);
        }

        requestToBackEnd(getString(R.string.packet_set_connect_man_tel), makeSetConnectManTel(item.mMobile));
    }

    /**
     * 연결 추가 성공 처리
     */
    private void performSetConnectManTel() {

        // The item is taken from the shown list and removed from mItemList as an object; search
        // results hold the same objects, so this works in either mode, where positions differ.
        mItemList.remove((mListMode == MODE_SEARCH ? mSearchItemList : mItemList).get(mSelectedItemPosition));
        refreshItemList();
        setItemListIndexMap();

        showNoticeDialog(getString(R.string.contacts_fragment_add_connection_success), DIALOG_NOTICE_ADD_CONNECTION_SUCCESS, Constants.DIALOG_NOTICE_BUTTON_OK);

        // 1 level 연락처 리스트 갱신 브로드캐스트
        Intent intent = new Intent();
        intent.setAction(Constants.ACTION_UPDATE_FIRST_LEVEL_LIST);
        mContext.sendBroadcast(intent);
    }

    /** 초대 요청 */
    private void performInvite(int position) {

        // Saved so performSendApp can mark the same item once the server accepts the invite.
        mSelectedItemPosition = position;

        ContactsItem item = null;

        if (mListMode == MODE_NORMAL) {

            item = mItemList.get(position);

        } else if (mListMode == MODE_SEARCH) {

            item = mSearchItemList.get(position);
        }

        requestToBackEnd(getString(R.string.packet_send_app), makeSendAppData(item.mMobile));
    }

    /**
     * 메시지 전송
     */
    private void performSendApp() {

        // Runs on the invite reply: it marks the saved item as invited and opens a message to its
        // number.
        ContactsItem item = null;
        String[] items = new String[1];

        if (mListMode == MODE_NORMAL) {

            item = mItemList.get(mSelectedItemPosition);
            items[0] = item.mMobile;

        } else if (mListMode == MODE_SEARCH) {

            item = mSearchItemList.get(mSelectedItemPosition);
            items[0] = item.mMobile;
        }

        // The item is changed in place, so the mark also shows in mItemList when it came from the
        // search results.
        item.mInvite = Constants.CONTACTS_INVITE;
        refreshItemList();

        Common.performMultipleMessage(mContext, items, "\n" + getString(R.string.sms_body_make_relation));
    }

    /**
     * 연락처 수정하기 다이얼로그 선택에 따른 처리
     *
     * @param position (int) 다이얼로그 리스트 position
     */
    private void performSelectEditContacts(int position) {

        // The chosen entry is matched by its text against the delete and block strings, not by its
        // index; any other entry does nothing.
        String[] items = getResources().getStringArray(R.array.contacts_fragment_edit_contacts_array);

        if (items[position].equals(getString(R.string.contacts_fragment_delete))) {              // 항목 삭제

            showNoticeDialog(getString(R.string.contacts_fragment_notice_delete), DIALOG_NOTICE_CONFIRM_DELETE, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);

        } else if (items[position].equals(getString(R.string.contacts_fragment_block))) {        // 사람 차단

            showNoticeDialog(getString(R.string.contacts_fragment_notice_block), DIALOG_NOTICE_CONFIRM_BLOCK, Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL);
        }
    }

    /** 연락처 리스트 항목 삭제 */
    private void performDelete() {

        // Sends a single row with delete set and block off; mDeleteItemList keeps it so the reply
        // handler knows which number to remove.
        ContactsItem deleteItem = new ContactsItem();
        ContactsItem sourceItem = null;

        mDeleteItemList.clear();

        if (mListMode == MODE_NORMAL) {

            sourceItem = mItemList.get(mLongClickPosition);

        } else if (mListMode == MODE_SEARCH) {

            sourceItem = mSearchItemList.get(mLongClickPosition);
        }

        deleteItem.mMobile = sourceItem.mMobile;
        deleteItem.mDelete = Constants.YES;
        deleteItem.mBlock = Constants.NO;

        mDeleteItemList.add(deleteItem);

        requestToBackEnd(getString(R.string.packet_set_human_tel), makePartialSetHumanTelNo(mDeleteItemList));
        // The mode is set after the request is queued, which is in time because the reply is
        // handled later on the main thread.
        mSetContactsMode = MODE_SET_PARTIAL_CONTACTS_DELETE;
    }

    /** 연락처 리스트 항목 차단 처리 */
    private void performBlock() {

        // Mirrors performDelete with block set and delete off, keeping the row in mBlockItemList
        // for the reply.
        ContactsItem blockItem = new ContactsItem();
        ContactsItem sourceItem = null;

        mBlockItemList.clear();

        if (mListMode == MODE_NORMAL) {

            sourceItem = mItemList.get(mLongClickPosition);

        } else if (mListMode == MODE_SEARCH) {

            sourceItem = mSearchItemList.get(mLongClickPosition);
        }

        blockItem.mMobile = sourceItem.mMobile;
        blockItem.mDelete = Constants.NO;
        blockItem.mBlock = Constants.YES;

        mBlockItemList.add(blockItem);

        requestToBackEnd(getString(R.string.packet_set_human_tel), makePartialSetHumanTelNo(mBlockItemList));
        mSetContactsMode = MODE_SET_PARTIAL_CONTACTS_BLOCK;
    }

    /**
     * 연락처 삭제 결과 처리
     */
    private void performContactsDeleteResponse() {

        // Each sent number's row is removed from mItemList at its mapped position; the list is
        // then redisplayed and the map rebuilt.
        for (int i = 0; i < mDeleteItemList.size(); i++) {

            if (mItemListIndexMap.get(mDeleteItemList.get(i).mMobile) != null) {

                int index = mItemListIndexMap.get(mDeleteItemList.get(i).mMobile);
                mItemList.remove(index);
            }
        }

        refreshItemList();
        setItemListIndexMap();
    }

    /**
     * 연락처 차단 결과 처리
     */
    private void performContactsBlockResponse() {

        // Removes the blocked number's row from mItemList at its mapped position, then redisplays
        // the list and rebuilds the map.
        for (int i = 0; i < mBlockItemList.size(); i++) {

            if (mItemListIndexMap.get(mBlockItemList.get(i).mMobile) != null) {

                int index = mItemListIndexMap.get(mBlockItemList.get(i).mMobile);
                mItemList.remove(index);
            }
        }

        refreshItemList();
        setItemListIndexMap();
    }

    /**
     * 서버에서 내려오는 전체 연락처 목록 파싱
     *
     * @param responseData (String) 서버에서 내려오는 전체 연락처 문자열
     */
    private void parseHumanTelNoData(String responseData) {

        String[] responseArray = responseData.split("\u0019");
        Log.i(TAG, "Response array size: " + responseArray.length);

        setProgressBar(false);
        mResponseContactsList.clear();

        for (int i = 0; i < responseArray.length; i++) {

            String[] data = responseArray[i].split("\u0018", -1);

            // A record with an empty first field, such as the empty text after a trailing record
            // separator, is skipped.
            if (data.length == 0 || data[0].isEmpty())
                continue;

            ResponseContacts item = new ResponseContacts();
            item.mReceiveTelNo = data[0];
            item.mMemberGbn = data[1];
            item.mInvite = data[2];

            mResponseContactsList.add(item);
        }

        // Sync runs only after the server rows are parsed, because it reads mResponseContactsList.
        new SyncContactsTask().execute();
    }

    private String makeAllSetHumanTelNo() {

        return "1" + "\u0018" +                              // 등록 플래그
                "" + "\u0018" +
                getAllContactsNumber() + "\u0018" +
                "" + "\u0018" +
                "" + "\u0018" +
                System.currentTimeMillis();
    }

    private String makePartialSetHumanTelNo(ArrayList<ContactsItem> itemList) {

        // The same six-field layout, with the block and delete lists filled in so that they align
        // with the numbers.
        return "1" + "\u0018" +                              // 등록 플래그
                "" + "\u0018" +
                getPartialContactsNumber(itemList) + "\u0018" +
                getPartialBlockValue(itemList) + "\u0018" +
                getPartialDeleteValue(itemList) + "\u0018" +
                System.currentTimeMillis();
    }

    private String makeGetHumanTelNo() {

        StringBuilder builder = new StringBuilder("3");
        builder.append("\u0018")
                .append("")
                .append("\u0018")
                .append("")
                .append("\u0018")
                .append("%")
                .append("\u0018")
                .append("%");

        return builder.toString();
    }

    private String makeSetConnectManTel(String number) {

        // Two fields: "1" and the number to connect.
        return "1" + "\u0018" + number;
    }

    private String makeSendAppData(String number) {

        // The trailing separator adds an empty third field after the number.
        return "1" + "\u0018" + number + "\u0018";
    }

    private String makeSetHumanTelDeleteData() {

        // Three fields: "1", the comma-joined server-only numbers and the current time.
        return "1" + "\u0018" +                              // 등록 플래그
                getRealDeleteItemList() + "\u0018" +
                System.currentTimeMillis();
    }

    /** 서버와 통신하는 Request Packet을 만든다, Data는 패킷 타입별로 다른 값을 입력해야 한다.*/
    private void requestToBackEnd(String packetType, String data) {

        // The packet type, the device's line number as UID and the data string are wrapped as
        // {"request": {...}} and queued on the shared Volley queue; replies go to
        // mJSONObjectListener and errors to mErrorListener.
        Log.i(TAG, "Packet Type: " + packetType + ",  Request Data: " + data);

        mRequestPacket = packetType;

        try {
            JSONObject packet = new JSONObject();
            packet.put("packetType", packetType);
            packet.put("UID", Common.getLine1Number(mContext));
            packet.put("Data", data);

            JSONObject request = new JSONObject();
            request.put("request", packet);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(StreamUtils.getRequestUrl(), request,
                    mJSONObjectListener, mErrorListener);
            VolleySingleton.getInstance(mContext).addToRequestQueue(jsonObjectRequest);

        } catch (JSONException e) {
            // If building the JSON fails, the error is only printed and nothing is sent.
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {

            // Replies arriving after the fragment was detached are dropped; the rest are parsed
            // with Gson in PerformResponseTask.
            if (!isAdded()) {

                Log.i(TAG, "Fragment not attached to Activity");
            } else {

                if (response != null) {
                    Log.i(TAG, "Response String: " + response.toString());
                    new PerformResponseTask().execute(response);
                } else {
                    Log.i(TAG, "Response is NULL!!");
                }
            }
        }
    };

    /** 에러 발생 처리  */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            // Errors arriving after detachment are dropped, since getString and the dialog need an
            // attached fragment.
            if (!isAdded()) {

                Log.i(TAG, "Fragment not attached to Activity");
            } else {

                Log.i(TAG, "Error Response Message: " + error.getMessage());

                setProgressBar(false);

                // Only a failure while the last request sent was the server-list fetch marks the
                // sync for a retry.
                if (getString(R.string.packet_get_human_tel).equals(mRequestPacket)) {
                    mIsNetworkError = true;
                }

                // The dialog text depends on whether the device has any network connection at all.
                if (NetworkUtils.getConnectivityStatus(mContext) == NetworkUtils.TYPE_NOT_CONNECTED) {
                    showNoticeDialog(getString(R.string.dialog_network_not_connect), Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT, Constants.DIALOG_NOTICE_BUTTON_OK);

                } else {
                    showNoticeDialog(getString(R.string.dialog_network_error_response), Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE, Constants.DIALOG_NOTICE_BUTTON_OK);
                }
            }
        }
    };

    /**
     * Created on the main thread, so these messages run there; each async step uses it to start
     * the next.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {

            Log.i(TAG, "Received Handler Message - " + message.what);

            switch (message.what) {

                case MESSAGE_CONTACTS_SYNC_COMPLETE:

                    new SortContactsTask().execute();
                    break;

                case MESSAGE_CONTACTS_SORT_COMPLETE:

                    setProgressBar(false);
                    refreshItemList();

                    if (!Common.checkSyncContacts(mContext)) {              // 최초 동기화라면 preference에 동기화 완료 저장
                        setSyncContactsToPreferences();
                    }
                    break;
            }
        }
    };

    /** 디바이스 연락처와 서버 연락처를 1차적으로 sync한다. */
    private class SyncContactsTask extends AsyncTask<String, Void, ArrayList<ContactsItem>> {

        /** The rebuilt list; it replaces mItemList on the main thread, where the list screen reads it. */
        private ArrayList<ContactsItem> mSyncItemList = new ArrayList<>();

        @Override
        protected ArrayList<ContactsItem> doInBackground(String... params) {

            // Collects device numbers changed since the stored sync time; they are returned and
            // sent as a partial add in onPostExecute.
            ArrayList<ContactsItem> updateList = new ArrayList<ContactsItem>();

            // 아이템 리스트는 동기화 중에 다시 만든다.

            for (int i = 0; i < mResponseContactsList.size(); i++) {

                // Each server row either updates its matching device item or, if the device lacks
                // the number, queues that number for deletion on the server.
                ResponseContacts responseContacts = mResponseContactsList.get(i);

                if (mDeviceContactsListIndexMap.get(responseContacts.mReceiveTelNo) != null) {       // 디바이스 연락처 리스트에 있을경우

                    int deviceItemIndex = mDeviceContactsListIndexMap.get(responseContacts.mReceiveTelNo);
                    ContactsItem deviceItem = mDeviceContactsList.get(deviceItemIndex);
                    // The device item is changed in place; the set call stores the same object
                    // back at its position.
                    deviceItem.mMemberGbn = responseContacts.mMemberGbn;
                    deviceItem.mInvite = responseContacts.mInvite;

                    mDeviceContactsList.set(deviceItemIndex, deviceItem);

                } else {                                                                            // 디바이스 연락처 리스트에 없을경우 실제 삭제 목록에 저장

                    // A number the server has but the device no longer has is queued for removal
                    // on the server, once. onPostExecute sends these in a separate delete packet.
                    if (!mRealDeleteItemList.contains(responseContacts.mReceiveTelNo))
                        mRealDeleteItemList.add(responseContacts.mReceiveTelNo);
                }
            }

            for (int i = 0; i < mDeviceContactsList.size(); i++) {

                ContactsItem deviceItem = mDeviceContactsList.get(i);

                // The timestamp text is parsed as a long: a device value of 1500 against a stored
                // 1000 sends the number again as an add with block and delete both off.
                if (Long.parseLong(deviceItem.mLastUpdatedTimeStamp) > mGlobalState.mContactsTimeStamp) {       // 저장된 타임스탬프 이후에 업데이트된 연락처는 전송

                    ContactsItem updateItem = new ContactsItem();
                    updateItem.mMobile = deviceItem.mMobile;
                    updateItem.mDelete = Constants.NO;
                    updateItem.mBlock = Constants.NO;

                    updateList.add(updateItem);
                    mSetContactsMode = MODE_SET_PARTIAL_CONTACTS_ADD;
                }

                if (!"3".equals(deviceItem.mMemberGbn)                                      // MemberGbn 값이 3, 4, 5 인 사람은 리스트에 추가하지 않는다
                        && !"4".equals(deviceItem.mMemberGbn)
                        && !"5".equals(deviceItem.mMemberGbn)) {

                    // A field-by-field copy goes into the new list, so the shown items are
                    // separate objects from the device items.
                    ContactsItem item = new ContactsItem();
                    item.mName = deviceItem.mName;
                    item.mMobile = deviceItem.mMobile;
                    item.mBlock = deviceItem.mBlock;
                    item.mDelete = deviceItem.mDelete;
                    item.mMemberGbn = deviceItem.mMemberGbn;
                    item.mInvite = deviceItem.mInvite;
                    item.mLastUpdatedTimeStamp = deviceItem.mLastUpdatedTimeStamp;

                    mSyncItemList.add(item);
                }
            }

            // The rebuilt display list is kept in mSyncItemList; only the numbers to send are
            // returned.
            return updateList;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactsItem> result) {

            super.onPostExecute(result);

            Log.i(TAG, "Contacts Sync complete...");
            // The contents are replaced rather than the reference, so any holder of mItemList,
            // such as GlobalState after an edit, still sees the current list.
            mItemList.clear();
            mItemList.addAll(mSyncItemList);

            Message message = mHandler.obtainMessage();
            message.what = MESSAGE_CONTACTS_SYNC_COMPLETE;
            mHandler.sendMessage(message);

            // The add and delete requests can be sent back to back; mRequestPacket then holds the
            // last one sent.
            if (result.size() > 0) {

                requestToBackEnd(getString(R.string.packet_set_human_tel), makePartialSetHumanTelNo(result));
                mSetContactsMode = MODE_SET_PARTIAL_CONTACTS_ADD;
            }

            if (mRealDeleteItemList.size() > 0) {

                requestToBackEnd(getString(R.string.packet_set_human_tel_delete), makeSetHumanTelDeleteData());
            }
        }
    }

    /** 실제 연락처 정렬 처리 */
    private class SortContactsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Member types are compared as integers in ascending order, so "1" sorts before "7"; every
         * item must hold a numeric member type or parsing throws.
         */
        private Comparator<ContactsItem> mMemberGbnComparator = new Comparator<ContactsItem>() {

            @Override
            public int compare(ContactsItem lhs, ContactsItem rhs) {

                int memberGbn1 = Integer.parseInt(lhs.mMemberGbn);
                int memberGbn2 = Integer.parseInt(rhs.mMemberGbn);

                return memberGbn1 - memberGbn2;
            }
        };

        @Override
        protected Boolean doInBackground(String... params) {

            // Nothing runs off the main thread; all the work is in onPostExecute.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);

            // The list and its map are sorted here on the main thread, where the list screen reads
            // them. Collections.sort is stable, so contacts with the same member type keep the
            // localized name order from the loader query.
            Collections.sort(mItemList, mMemberGbnComparator);
            // Sorting moves items, so the number map is rebuilt before anything looks up
            // positions.
            setItemListIndexMap();

            Log.i(TAG, "Contacts Sort complete...");

            Message message = mHandler.obtainMessage();
            message.what = MESSAGE_CONTACTS_SORT_COMPLETE;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 서버에서 오는 메시지 비동기 파싱 처리
     */
    private class PerformResponseTask extends AsyncTask<JSONObject, Void, com.dorsavan.relation.deserialization.Response> {

        @Override
        protected com.dorsavan.relation.deserialization.Response doInBackground(JSONObject... params) {

            Gson gson = new Gson();
            // The JSONObject is turned back into text and parsed by Gson into the response type
            // off the main thread.
            return gson.fromJson(params[0].toString(), com.dorsavan.relation.deserialization.Response.class);
        }

        @Override
        protected void onPostExecute(com.dorsavan.relation.deserialization.Response result) {

            super.onPostExecute(result);

            // As in the listeners, a reply parsed after the fragment was detached is dropped.
            if (!isAdded()) {
                return;
            }

            com.dorsavan.relation.deserialization.Response responseData = result;

            // Replies are told apart by the packet type the server returns, not by the order of
            // requests.
            if (responseData.packetType.equals(getString(R.string.packet_set_human_tel))) {             // 서버에 연락처 항목 전송 결과

                if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {

                    // All or add: the stored time moves to now and the server list is fetched
                    // again, so the next sync sends only device rows with later timestamps. Delete
                    // or block: the affected rows are removed locally.
                    if (mSetContactsMode == MODE_SET_ALL_CONTACTS || mSetContactsMode == MODE_SET_PARTIAL_CONTACTS_ADD) {

                        mGlobalState.mContactsTimeStamp = System.currentTimeMillis();
                        requestToBackEnd(getString(R.string.packet_get_human_tel), makeGetHumanTelNo());

                    } else if (mSetContactsMode == MODE_SET_PARTIAL_CONTACTS_DELETE) {

                        performContactsDeleteResponse();

                    } else if (mSetContactsMode == MODE_SET_PARTIAL_CONTACTS_BLOCK) {

                        performContactsBlockResponse();
                    }

                } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                    showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                }

            } else if (responseData.packetType.equals(getString(R.string.packet_get_human_tel))) {       // 서버로 부터 모든 연락처 리스트 내려 받고, 이 부분에서 1차적으로 디바이스 연락처와 sync 맞춤

                if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {

                    parseHumanTelNoData(responseData.Data);

                } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_EMPTY_MEMBER_GBN)) {

                    setProgressBar(false);
                    mListAdapter.clear();
                    // This result code shows the raw device contacts without any server member
                    // types applied; they become the list the row buttons index.
                    mItemList.clear();
                    mItemList.addAll(mDeviceContactsList);
                    setItemListIndexMap();
                    mListAdapter.addAll(mItemList);
                    mListAdapter.notifyDataSetChanged();

                } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_EMPTY_CONTACTS)) {

                    // 서버로 전체 연락처 전송 요청하기
                    requestToBackEnd(getString(R.string.packet_set_human_tel), makeAllSetHumanTelNo());
                    // The mode is set after the request is queued; the reply is handled later on
                    // the main thread.
                    mSetContactsMode = MODE_SET_ALL_CONTACTS;

                } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {

                    showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                }

            } else if (responseData.packetType.equals(getString(R.string.packet_set_connect_man_tel))) {    // 연결 추가

                if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {

                    performSetConnectManTel();

                } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {

                    showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                }

            } else if (responseData.packetType.equals(getString(R.string.packet_send_app))) {             // 메시지 전송

                if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {

                    performSendApp();

                } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {

                    showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                }

            } else if(responseData.packetType.equals(getString(R.string.packet_set_human_tel_delete))) {

                if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {

                    Log.i(TAG, "Success to delete row from server DB. Delete size - " + mRealDeleteItemList.size());
                    // Cleared only on success, so numbers from a failed delete are sent again
                    // after the next sync, and the contains check keeps each of them once.
                    mRealDeleteItemList.clear();

                } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {

                    showNoticeDialog(responseData.Result_Msg, Constants.DIALOG_NOTICE_REQUEST_ERROR, Constants.DIALOG_NOTICE_BUTTON_OK);
                }
            }
        }
    }
}
