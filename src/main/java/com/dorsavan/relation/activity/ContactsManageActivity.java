/*
 * Lets the user pick contacts and send the picked numbers to the back end, in one of two modes
 * read from the intent's "optionType" extra. In edit mode the rows are the list shared through
 * GlobalState, and picking marks them for deletion. In manage mode the device's phone contacts are
 * loaded by a CursorLoader, a search request is sent, and the server rows whose numbers are on the
 * device are shown for restoring. Text in the adapter's header filters rows by SoundSearcher, and
 * taps collect rows in mOptionItemList. A confirmed send that succeeds removes those rows and sets
 * RESULT_OK, which finish() returns.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.ContactsManageRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.client.VolleySingleton;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.ContactsItem;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.NetworkUtils;
import com.dorsavan.relation.util.SoundSearcher;
import com.dorsavan.relation.util.StreamUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsManageActivity extends AppCompatActivity implements
        ContactsManageRecyclerAdapter.OnRecyclerItemClickListener,
        CommonDialogFragment.OnDialogClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        ContactsManageRecyclerAdapter.OnTextChangedListener {
    
    private static final String TAG = "ContactsManageActivity";

    /**
     * Notice types given to CommonDialogFragment. Only the confirm type leads to a request in
     * onDialogClickListener; the empty-item notice just informs.
     */
    private static final int DIALOG_NOTICE_CONFIRM_OPTION = 1;
    private static final int DIALOG_NOTICE_EMPTY_ITEM = 2;

    /**
     * Decides which list a tapped position indexes: mItemList in normal mode, mSearchItemList
     * while search text is present.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SEARCH = 1;

    private GlobalState mGlobalState;

    private Menu mMenu;
    private ContactsManageRecyclerAdapter mRecyclerAdapter;

    private LinearLayout mEmptyLayout;
    private LinearLayout mContentLayout;
    private ProgressBar mProgressBar;

    /**
     * Device phone rows after de-duplication by number, in the loader's name order. Used only as a
     * lookup source for names of server rows.
     */
    private ArrayList<ContactsItem> mDeviceContactsList;
    /**
     * Maps a dash-free mobile number to its index in mDeviceContactsList, so a server row can be
     * matched and named in one lookup.
     */
    private HashMap<String,Integer> mDeviceContactsListIndexMap;

    /**
     * Rows on screen. In edit mode this is the same list object as
     * GlobalState.mContactsFragmentItemList, so selection flags and removals made here are seen
     * wherever that list is used.
     */
    private ArrayList<ContactsItem> mItemList;
    /**
     * Filtered view of mItemList holding the same item objects, so toggling a row here also
     * toggles it in mItemList.
     */
    private ArrayList<ContactsItem> mSearchItemList;
    /**
     * Rows picked for the next request, in tap order. The three getPartial builders read it in
     * that order, so their comma lists line up position by position.
     */
    private ArrayList<ContactsItem> mOptionItemList;

    /**
     * Stays RESULT_CANCELED until a set request succeeds; finish() reads it to decide whether to
     * clear selections.
     */
    private int mResultCode = RESULT_CANCELED;
    private int mOptionType;

    private int mListMode = MODE_NORMAL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lists are created before initLayout and initData, and initData already adds to
        // mOptionItemList. initLayout must run first because initData uses mContentLayout and the
        // adapter. setupToolbar runs last because it reads mOptionType, which initData sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_manage);

        mDeviceContactsList = new ArrayList<>();

        mSearchItemList = new ArrayList<>();
        mOptionItemList = new ArrayList<>();

        mDeviceContactsListIndexMap = new HashMap<>();

        mGlobalState = (GlobalState)getApplicationContext();

        initLayout();
        initData();
        setupToolbar();
    }

    @Override
    public void finish() {
        // The edit-mode rows are shared with GlobalState. Leaving without a successful send clears
        // their flags so no row stays marked. After a success the selected rows were already
        // removed.
        if (mOptionType == Constants.OPTION_EDIT) {
            if (mResultCode != RESULT_OK) {
                initSelectedItem();
            }
        }

        Intent intent = new Intent();
        // The caller gets the mode back with the result code, so it can tell which kind of change
        // (if any) happened.
        intent.putExtra("optionType", mOptionType);
        setResult(mResultCode, intent);

        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contacts_manage, menu);
        mMenu = menu;

        // Only one of delete and restore applies per mode. Manage mode starts with restore
        // visible; parseHumanTelMgmSearchData shows or hides it once the server answers.
        if (mOptionType == Constants.OPTION_EDIT) {
            menu.findItem(R.id.action_restore).setVisible(false);
        } else if (mOptionType == Constants.OPTION_MANAGE) {
            menu.findItem(R.id.action_delete).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both actions go through performOption, which picks the dialog text by mode.
            case R.id.action_delete:
            case R.id.action_restore:
                performOption();
                break;

            case android.R.id.home:
                // The search field lives in the list header, so the keyboard is hidden only while
                // the content layout is on screen.
                if (mContentLayout.isShown()) {
                    Common.hideKeyboard(this, mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
                }

                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTextChanged() {
        // Any text switches to search mode and refilters on each change. Clearing the field
        // returns to mode normal, hides the clear button and puts the full mItemList back in the
        // adapter.
        if (mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length() > 0) {
            mListMode = MODE_SEARCH;
            performSoundSearch();
        } else {
            mListMode = MODE_NORMAL;
            mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.GONE);
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRecyclerItemClick(View view, int position) {
        // Adapter positions are one ahead of list indexes: a tap at position 3 selects list index
        // 2.
        Log.i(TAG, "Recycler Item Click -- Position: " + (position-1));

        switch (view.getId()) {
            case R.id.search_remove:
                performSearchRemove();
                break;

            case R.id.option_layout:
                performSelect(position-1);
                break;
        }
    }

    @Override
    public void onDialogClickListener(String tag, int type) {
        // Only the confirmation sends anything: all rows in mOptionItemList go out in one set
        // request. Other notice types and the tag are ignored.
        switch (type) {
            case DIALOG_NOTICE_CONFIRM_OPTION:
                requestToBackEnd(getString(R.string.packet_set_human_tel), makePartialSetHumanTelNo(mOptionItemList));
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "Start Loading Device Contacts List");

        // Each result row is one phone number, so a contact with two numbers yields two rows. The
        // timestamp column is copied into each item.
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_STATUS_TIMESTAMP
        };

        // Sorting by localized name decides which row survives when a number repeats, because
        // onLoadFinished keeps the first one it sees.
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +" COLLATE LOCALIZED ASC";

        // Rows need a non-null, non-empty display name and HAS_PHONE_NUMBER of at least the bound
        // argument "1".
        String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " NOTNULL AND " +
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " >= ? AND " +
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " != ''";

        String[] selectionArgs = {"1"};

        return new CursorLoader(
                this,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );
    }

    /**
     * Builds mDeviceContactsList from the cursor, rebuilds the index map, then asks the server for
     * its rows. A CursorLoader delivers again when the contacts data changes, and each delivery
     * repeats the whole path.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Seen numbers, used only as a duplicate check; the stored name is never read.
        HashMap<String,String> itemMap = new HashMap<>();

        if (data.moveToFirst()) {
            // The old device list is cleared only when the cursor has rows. An empty cursor leaves
            // the list as it was and still sends the search request.
            mDeviceContactsList.clear();

            for (int i=0; i<data.getCount(); i++) {
                ContactsItem item = new ContactsItem();

                data.moveToPosition(i);

                item.mName = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // Dashes are removed so the same number compares equal however it was typed:
                // "010-1234-5678" becomes "01012345678". This form is the key into itemMap and the
                // index map, and must match what the server sends back.
                item.mMobile = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "");
                item.mLastUpdatedTimeStamp = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_STATUS_TIMESTAMP));

                item.mBlock = Constants.NO;
                item.mDelete = Constants.NO;

                item.mMemberGbn = "7";  // Default

                // A row is kept only if its number was not seen before, is not the user's own
                // mobile from GlobalState, and is accepted by Common.isCellPhone.
                if (!itemMap.containsKey(item.mMobile) &&
                        !mGlobalState.mMyProfile.mMobile.equals(item.mMobile) &&
                        Common.isCellPhone(item.mMobile)) {

                    itemMap.put(item.mMobile, item.mName);
                    mDeviceContactsList.add(item);
                }
            }
        }

        Log.i(TAG, "Device Contacts List SIZE -------- " + mDeviceContactsList.size());

        // The index map must be rebuilt before the request, since the response is matched against
        // it.
        setDeviceContactsListIndexMap();
        requestToBackEnd(getString(R.string.packet_get_human_telno_mgm_search), makeGetHumanTelNoMgmSearch());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);

            // Edit mode keeps the toolbar's default title.
            if (mOptionType == Constants.OPTION_MANAGE) {
                actionbar.setTitle(getString(R.string.contacts_manage_title_manage));
            }
        }
    }

    private void initLayout() {
        mContentLayout = (LinearLayout)findViewById(R.id.content_layout);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_spinner);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The activity is passed as both the click listener and the text-change listener for the
        // adapter.
        mRecyclerAdapter = new ContactsManageRecyclerAdapter(this, this);
        recyclerView.setAdapter(mRecyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        initCommonListEmptyLayout();
    }

    private void initCommonListEmptyLayout() {
        mEmptyLayout = (LinearLayout)findViewById(R.id.empty_layout);

        TextView emptyText = (TextView)findViewById(R.id.empty_text);
        emptyText.setText(getString(R.string.contacts_manage_empty_notice));
    }

    private void initData() {
        Intent intent = getIntent();

        if (intent != null) {
            // A missing extra means edit mode. If no intent were present, mOptionType would stay 0
            // and neither branch would run.
            mOptionType = intent.getIntExtra("optionType", Constants.OPTION_EDIT);

            if (mOptionType == Constants.OPTION_EDIT) {
                mItemList = mGlobalState.mContactsFragmentItemList;
                // A screen made again (the phone turned) takes the rows still selected there.
                for (ContactsItem item : mItemList) {
                    if (item.mIsSelected) {
                        mOptionItemList.add(item);
                    }
                }

                // Edit mode shows its list at once from memory. Manage mode leaves the content
                // hidden until the server answer is parsed.
                mContentLayout.setVisibility(View.VISIBLE);
                mRecyclerAdapter.setOptionType(mOptionType);
                mRecyclerAdapter.setItem(mItemList);
                mRecyclerAdapter.notifyDataSetChanged();
            } else if (mOptionType == Constants.OPTION_MANAGE) {
                mItemList = new ArrayList<>();
                // Loader id 0 with this activity as callbacks starts onCreateLoader and later
                // onLoadFinished.
                getSupportLoaderManager().initLoader(0, null, this);
            }
        }
    }

    /**
     * Clears every selection flag on mItemList. mOptionItemList is not touched because finish()
     * follows.
     */
    private void initSelectedItem() {
        for (int i=0; i<mItemList.size(); i++) {
            ContactsItem item = mItemList.get(i);

            if (item.mIsSelected) {
                item.mIsSelected = false;
            }
        }
    }

    /**
     * Shows a CommonDialogFragment with this activity as its click listener, so button presses
     * come back to onDialogClickListener.
     */
    private void showNoticeDialog(String notice, int noticeType, int buttonType) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, buttonType);
        dialog.setOnDialogClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    /**
     * Joins the rows' mobiles with commas and drops the trailing comma: mobiles "0101" and "0102"
     * give "0101,0102", and an empty list gives an empty string.
     */
    private String getPartialContactsNumber(ArrayList<ContactsItem> itemList) {
        StringBuilder builder = new StringBuilder();

        for (int i=0; i<itemList.size(); i++) {
            builder.append(itemList.get(i).mMobile);
            builder.append(",");
        }

        int length = builder.toString().length();

        String result = "";
        if (length != 0) {
            result = builder.toString().substring(0, length - 1);
        }

        return result;
    }

    /**
     * Same joining as getPartialContactsNumber, over each row's block flag, so the n-th flag
     * belongs to the n-th number.
     */
    private String getPartialBlockValue(ArrayList<ContactsItem> itemList) {
        StringBuilder builder = new StringBuilder();

        for (int i=0; i<itemList.size(); i++) {
            builder.append(itemList.get(i).mBlock);
            builder.append(",");
        }

        int length = builder.toString().length();

        String result = "";
        if (length != 0) {
            result = builder.toString().substring(0, length - 1);
        }

        return result;
    }

    /**
     * Same joining over each row's delete flag, in the same order as the numbers.
     */
    private String getPartialDeleteValue(ArrayList<ContactsItem> itemList) {
        StringBuilder builder = new StringBuilder();

        for (int i=0; i<itemList.size(); i++) {
            builder.append(itemList.get(i).mDelete);
            builder.append(",");
        }

        int length = builder.toString().length();

        String result = "";
        if (length != 0) {
            result = builder.toString().substring(0, length - 1);
        }

        return result;
    }

    private void setProgressBar(boolean isVisible) {
        if (isVisible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Later numbers overwrite earlier ones, but onLoadFinished already dropped duplicates, so each
     * number maps to a single index.
     */
    private void setDeviceContactsListIndexMap() {
        mDeviceContactsListIndexMap.clear();

        for (int i=0; i<mDeviceContactsList.size(); i++) {
            mDeviceContactsListIndexMap.put(mDeviceContactsList.get(i).mMobile, i);
        }
    }

    /**
     * Rebuilds mSearchItemList from mItemList on each call. Names shorter than the query are
     * skipped before SoundSearcher.matchString runs; for example, a 2-letter name is never tested
     * against a 3-letter query.
     */
    private void performSoundSearch() {
        mSearchItemList.clear();

        mRecyclerAdapter.mViewHolderHeader.mSearchRemove.setVisibility(View.VISIBLE);

        for (int i=0; i<mItemList.size(); i++) {
            ContactsItem item = mItemList.get(i);

            if (item.mName.length() >= mRecyclerAdapter.mViewHolderHeader.mSearchEdit.length()) {
                if (SoundSearcher.matchString(
                        item.mName, mRecyclerAdapter.mViewHolderHeader.mSearchEdit.getText().toString())) {

                    mSearchItemList.add(item);
                }
            }
        }

        mRecyclerAdapter.setItem(mSearchItemList);
        mRecyclerAdapter.notifyDataSetChanged();
    }

    private void performSearchRemove() {
        // Empties the search field and keeps the keyboard up for a new query.
        mRecyclerAdapter.mViewHolderHeader.mSearchEdit.setText("");
        Common.showKeyboard(this, mRecyclerAdapter.mViewHolderHeader.mSearchEdit);
    }

    private void performSelect(int position) {
        ContactsItem item = null;

        // The position must index the list the adapter shows, which mListMode tracks.
        if (mListMode == MODE_NORMAL) {
            item = mItemList.get(position);
        } else if (mListMode == MODE_SEARCH) {
            item = mSearchItemList.get(position);
        }

        // The adapter is refreshed right away, so the row's look follows the flipped flag.
        item.mIsSelected = !item.mIsSelected;

        mRecyclerAdapter.notifyDataSetChanged();

        if (item.mIsSelected) {
            // A newly picked row gets its flags for the request: delete "YES" in edit mode, and
            // delete and block both "NO" in manage mode. The contains check keeps a row from being
            // added twice.
            if (!mOptionItemList.contains(item)) {
                if (mOptionType == Constants.OPTION_EDIT) {
                    item.mDelete = Constants.YES; item.mBlock = Constants.NO;
                } else if (mOptionType == Constants.OPTION_MANAGE) {
                    item.mDelete = Constants.NO; item.mBlock = Constants.NO;
                }

                mOptionItemList.add(item);
            }
        } else {
            // Unpicking removes the row from the send list. Its flags are left as set and are
            // rewritten if it is picked again.
            if (mOptionItemList.contains(item)) {
                mOptionItemList.remove(item);
            }
        }
    }

    private void performOption() {
        // With rows picked, a confirm dialog with OK and Cancel is shown. With none, an OK-only
        // notice is shown, which onDialogClickListener ignores.
        if (mOptionItemList.size() > 0) {
            if (mOptionType == Constants.OPTION_EDIT) {
                showNoticeDialog(
                        getString(R.string.contacts_fragment_notice_delete),
                        DIALOG_NOTICE_CONFIRM_OPTION,
                        Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL
                );
            } else if (mOptionType == Constants.OPTION_MANAGE) {
                showNoticeDialog(
                        getString(R.string.contacts_manage_notice_restore),
                        DIALOG_NOTICE_CONFIRM_OPTION,
                        Constants.DIALOG_NOTICE_BUTTON_OK_CANCEL
                );
            }
        } else {
            if (mOptionType == Constants.OPTION_EDIT) {
                showNoticeDialog(
                        getString(R.string.contacts_manage_empty_delete_item),
                        DIALOG_NOTICE_EMPTY_ITEM,
                        Constants.DIALOG_NOTICE_BUTTON_OK
                );
            } else if (mOptionType == Constants.OPTION_MANAGE) {
                showNoticeDialog(
                        getString(R.string.contacts_manage_empty_restore_item),
                        DIALOG_NOTICE_EMPTY_ITEM,
                        Constants.DIALOG_NOTICE_BUTTON_OK
                );
            }
        }
    }

    private void parseHumanTelMgmSearchData(String responseData) {
        // The response is split into records by one separator, and each record into fields by
        // another. With limit -1 the field split keeps empty trailing fields.
        String[] responseArray = responseData.split("\u0019");

        Log.i(TAG, "Response array size: " + responseArray.length);

        // A new delivery of the device contacts lists the server's answer afresh, and the selection
        // made on the earlier rows goes with them.
        mItemList.clear();
        mOptionItemList.clear();

        for (int i=0; i<responseArray.length; i++) {
            String[] data = responseArray[i].split("\u0018", -1);

            if (data.length != 0) {
                // Records with an empty first field are skipped; an empty response splits into one
                // empty record and so adds nothing.
                if (data[0].isEmpty()) { continue; }

                // Only server numbers found among the device contacts are listed. Fields 0, 1 and
                // 2 give number, delete flag and block flag, and the name comes from the device
                // row.
                if (mDeviceContactsListIndexMap.get(data[0]) != null) {
                    ContactsItem item = new ContactsItem();

                    item.mMobile = data[0];
                    item.mDelete = data[1];
                    item.mBlock = data[2];
                    item.mName = mDeviceContactsList.get(mDeviceContactsListIndexMap.get(data[0])).mName;

                    mItemList.add(item);
                }
            }
        }

        // mMenu must have been set by onCreateOptionsMenu before this runs, since restore
        // visibility follows whether any row is listed.
        if (mItemList.size() > 0) {
            mContentLayout.setVisibility(View.VISIBLE);
            mMenu.findItem(R.id.action_restore).setVisible(true);
            mRecyclerAdapter.setOptionType(mOptionType);
            mRecyclerAdapter.setItem(mItemList);
            mRecyclerAdapter.notifyDataSetChanged();
        } else {
            mContentLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mMenu.findItem(R.id.action_restore).setVisible(false);
        }
    }

    private void performContactsOptionResponse() {
        // Removes every selected row; the index steps back after each removal so the next row,
        // shifted into place, is not skipped. In search mode the selected rows are the same
        // objects, so they leave mItemList too.
        for (int i=0; i<mItemList.size(); i++) {
            if (mItemList.get(i).mIsSelected) {
                mItemList.remove(i); i--;
            }
        }
        mOptionItemList.clear();

        // In search mode the filter is rerun to drop removed rows from mSearchItemList.
        if (mListMode == MODE_SEARCH) {
            performSoundSearch();
        } else {
            mRecyclerAdapter.notifyDataSetChanged();

            // The empty layout is shown when the last row is gone. In search mode this check does
            // not run.
            if (mItemList.size() == 0) {
                mContentLayout.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
                mMenu.findItem(R.id.action_restore).setVisible(false);
            }
        }

        // Marks that a change reached the server, so finish() keeps the state and the caller gets
        // RESULT_OK.
        mResultCode = RESULT_OK;
    }

    private String makeGetHumanTelNoMgmSearch() {
        // Search request data is four fields joined by the field separator: "1", two empty fields,
        // and "Y".
        StringBuilder builder = new StringBuilder("1");

        builder.append("\u0018"); builder.append("");
        builder.append("\u0018"); builder.append("");
        builder.append("\u0018"); builder.append("Y");

        return builder.toString();
    }

    private String makePartialSetHumanTelNo(ArrayList<ContactsItem> itemList) {
        // Set request data is five fields joined by the field separator: "1", an empty field, then
        // the comma lists of numbers, block flags and delete flags, all in mOptionItemList order.
        return "1" + "\u0018" +
                "\u0018" + getPartialContactsNumber(itemList) + "\u0018" +
                getPartialBlockValue(itemList) + "\u0018" + getPartialDeleteValue(itemList);
    }

    /**
     * Wraps the fields as {"request": {"packetType", "UID", "Data"}}, with UID taken from
     * Common.getLine1Number, and queues a POST to StreamUtils.getRequestUrl(). Both answers reach
     * the two listeners below. A JSONException only prints its stack trace, and nothing is sent.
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

            VolleySingleton.getInstance(ContactsManageActivity.this).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the whole JSON with Gson into the Response model and dispatches by packetType.
     * Success leads to parsing the search rows or applying the set result. Fail shows Result_Msg
     * in a notice. Other result codes do nothing.
     */
    private Response.Listener<JSONObject> mJSONObjectListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                Log.i(TAG, "Response String: " + response.toString());

                Gson gson = new Gson();
                com.dorsavan.relation.deserialization.Response responseData =
                        gson.fromJson(response.toString(), com.dorsavan.relation.deserialization.Response.class);

                if (responseData.packetType.equals(getString(R.string.packet_get_human_telno_mgm_search))) {

                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        parseHumanTelMgmSearchData(responseData.Data);
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(
                                responseData.Result_Msg,
                                Constants.DIALOG_NOTICE_REQUEST_ERROR,
                                Constants.DIALOG_NOTICE_BUTTON_OK
                        );
                    }
                } else if (responseData.packetType.equals(getString(R.string.packet_set_human_tel))) {

                    if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_SUCCESS)) {
                        performContactsOptionResponse();
                    } else if (responseData.Result_Code.equals(Constants.RESPONSE_CODE_FAIL)) {
                        showNoticeDialog(
                                responseData.Result_Msg,
                                Constants.DIALOG_NOTICE_REQUEST_ERROR,
                                Constants.DIALOG_NOTICE_BUTTON_OK
                        );
                    }
                }
            } else {
                Log.i(TAG, "Response is NULL!!");
            }

            if (mOptionType == Constants.OPTION_MANAGE) {
            }
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A lost connection gets its own notice. Any other error shows a generic notice.
            Log.i(TAG, "Error Response Message: " + error.getMessage());

            // Either notice is shown only when the activity is not finishing.
            if(!isFinishing() && NetworkUtils.getConnectivityStatus(ContactsManageActivity.this) == NetworkUtils.TYPE_NOT_CONNECTED){
                showNoticeDialog(
                        getString(R.string.dialog_network_not_connect),
                        Constants.DIALOG_NOTICE_NETWORK_NOT_CONNECT,
                        Constants.DIALOG_NOTICE_BUTTON_OK
                );
            }else if(!isFinishing()){
                showNoticeDialog(
                        getString(R.string.dialog_network_error_response),
                        Constants.DIALOG_NOTICE_NETWORK_ERROR_RESPONSE,
                        Constants.DIALOG_NOTICE_BUTTON_OK
                );
            }
        }
    };
}
