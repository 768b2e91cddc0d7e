/*
 * Lets the user tick device contacts that have a phone number and send them all one group text
 * message. onCreate starts a CursorLoader over the phone data table, and onLoadFinished hands the
 * resulting cursor to CustomCursorAdapter. Each tap on a list row reads the name and number from
 * that row and passes them to the adapter's checked list. The toolbar's next action reads the
 * checked list in performSendSms, builds the message body from resource text and the user's own
 * code in GlobalState, hands everything to the SMS app and finishes.
 */
package com.dorsavan.relation.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.CustomCursorAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.MakeRelationItem;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;

import java.util.ArrayList;

/**
 * Picks several device contacts and hands their numbers with the share text to the SMS app. Its
 * one entry (entryType 1, from the wedding lists) shares the wedding list with the same text as
 * the KakaoTalk share.
 */
public class ContactsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ContactsActivity";

    /**
     * Application object, read only in performSendSms for the user's own profile code.
     */
    private GlobalState mGlobalState;
    /**
     * Created in initLayout with no cursor, so the list is empty until the loader delivers rows.
     * It also owns the checked contacts that performSendSms reads.
     */
    private CustomCursorAdapter mCursorAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        mGlobalState = (GlobalState) getApplicationContext();

        setupToolbar();
        initLayout();

        // Loader id 0 and the null args are both ignored by onCreateLoader. initLoader reuses a
        // loader that already exists, so after a configuration change the last cursor is delivered
        // again and the query is not run a second time.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_next:
                performSendSms();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's shared cursor is moved to the tapped row so the column reads below come
        // from it. The cursor is left on that row afterwards.
        Cursor cursor = mCursorAdapter.getCursor();
        cursor.moveToPosition(position);

        MakeRelationItem item = new MakeRelationItem();
        item.mName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        // Only dashes are stripped, so "010-1234-5678" becomes "01012345678". Spaces, brackets or
        // a leading + are kept as stored.
        item.mMobile = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "");

        // Toggles the contact in the adapter's checked list.
        mCursorAdapter.setCheckedItem(item);
        // Redraws the rows so the check state shown matches the new checked list.
        mCursorAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "Start Loading Device Contacts List");

        // The _ID column is needed because a CursorAdapter requires a column named "_id".
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // COLLATE LOCALIZED sorts names by the device locale's rules instead of raw character
        // order.
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        // Drops rows whose display name is NULL or an empty string, and keeps only contacts whose
        // HAS_PHONE_NUMBER value is at least the bound argument.
        String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " NOTNULL AND " +
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " >= ? AND " +
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " != ''";

        // Binds the single ? placeholder in the selection, giving HAS_PHONE_NUMBER >= 1.
        String[] selectionArgs = {"1"};

        return new CursorLoader(this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter counts rows on the cursor it was given and binds them from setCursor's.
        mCursorAdapter.swapCursor(data);
        mCursorAdapter.setCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The old cursor is about to be closed, so both the adapter's references are cleared
        // before it can be read again.
        mCursorAdapter.swapCursor(null);
        mCursorAdapter.setCursor(null);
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
        ListView listView = (ListView) findViewById(R.id.contacts_list);
        // Flags 0 turn off automatic requery. Only the display name is mapped, into R.id.name.
        mCursorAdapter = new CustomCursorAdapter(this, R.layout.make_relation_list_item, null,
                new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, new int[] {R.id.name}, 0);
        listView.setAdapter(mCursorAdapter);
        listView.setOnItemClickListener(this);
    }

    private void showNoticeDialog(String notice) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(0, Constants.DIALOG_NOTICE_BUTTON_OK);
        // No listener, so the OK button only dismisses the notice.
        dialog.setOnDialogClickListener(null);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    private void performSendSms() {
        ArrayList<MakeRelationItem> checkedItem = mCursorAdapter.getCheckedItem();
        // With nothing ticked, a notice is shown and the screen stays open.
        if (checkedItem.isEmpty()) {
            showNoticeDialog(getString(R.string.contacts_empty_select));
            return;
        }

        // Numbers are placed in the order the checked list holds them.
        String[] numbers = new String[checkedItem.size()];
        for (int i = 0; i < checkedItem.size(); i++) {
            numbers[i] = checkedItem.get(i).mMobile;
        }

        // Body layout: the first resource text, DELIMITER_QUESTION, DELIMITER_MAN_CODE and the
        // user's own code, then a blank line, then the second resource text.
        StringBuilder body = new StringBuilder();
        body.append(getString(R.string.sms_body_view_wedding_all));
        body.append(Constants.DELIMITER_QUESTION);
        body.append(Constants.DELIMITER_MAN_CODE);
        body.append(mGlobalState.mMyProfile.mCode);
        body.append("\n");
        body.append("\n");
        body.append(getString(R.string.sms_body_make_relation));

        // The activity closes right after the hand-off, whether or not the message is then sent.
        Common.performMultipleMessage(this, numbers, body.toString());
        finish();
    }
}
