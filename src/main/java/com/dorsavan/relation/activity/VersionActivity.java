/*
 * Shows the installed version and, when the app-wide state holds a newer version name, enables a
 * button that downloads the new package. A tap hides the button, starts a rotating loading image
 * and enqueues a DownloadItem through DownloadManagerUtils. That helper's receiver is registered
 * in onCreate and unregistered in finish, or in onDestroy when the screen is not finishing. When a
 * download completes, its id is matched against the kept item list to find the file name, and the
 * file is opened with ACTION_VIEW before the screen closes. Launched with updateMode set to
 * UPDATE_MODE_AUTO, the screen first shows a notice dialog whose button sends the user to Google
 * Play instead.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.fragment.CommonDialogFragment;
import com.dorsavan.relation.model.DownloadItem;
import com.dorsavan.relation.model.Version;
import com.dorsavan.relation.util.AnimationManager;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.DownloadManagerUtils;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.util.MimeType;
import com.dorsavan.relation.util.StreamUtils;

import java.io.File;
import java.util.ArrayList;

public class VersionActivity extends AppCompatActivity implements View.OnClickListener, DownloadManagerUtils.OnDownloadCompleteListener,
        CommonDialogFragment.OnDialogClickListener {

    private static final String TAG = "VersionActivity";

    /**
     * Notice type given to the dialog in showNoticeDialog and handed back to
     * onDialogClickListener, where it leads to goToGooglePlay.
     */
    public static final int DIALOG_NOTICE_VERSION_UPDATE                = 1;

    private GlobalState mGlobalState;

    private DownloadManagerUtils mDownloadManagerUtils;
    /**
     * Every download this screen has enqueued; onDownloadComplete searches it by download id to
     * recover the saved file name.
     */
    private ArrayList<DownloadItem> mDownloadItemList;
    private AnimationManager mAnimUtils;

    private Button mUpdateButton;
    private LinearLayout mUpdatingLayout;
    private ImageView mLoadingImage;

    /**
     * Taken from the "updateMode" extra, defaulting to UPDATE_MODE_MANUAL when the extra is
     * absent.
     */
    private int mUpdateMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        mGlobalState = (GlobalState) getApplicationContext();
        mDownloadManagerUtils = new DownloadManagerUtils(this, this);
        // The receiver registered here must be released exactly once, by finish or by onDestroy.
        mDownloadManagerUtils.registerReceiver();
        mAnimUtils = new AnimationManager(this);
        mDownloadItemList = new ArrayList<>();

        setupToolbar();
        initLayout();
        initData();
    }

    @Override
    public void finish() {
        // Cleanup lives in finish because the home button, a completed download and the Google
        // Play path all close the screen through it.
        animStop(mLoadingImage);
        mDownloadManagerUtils.unregisterReceiver();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // finish() has unregistered the receiver already, unless the system recreates this screen.
        if (!isFinishing()) {
            mDownloadManagerUtils.unregisterReceiver();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // The home case still falls through to the superclass, so the return value comes from it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_button:
                performUpdate();
                break;
        }
    }

    @Override
    public void onDownloadComplete(long downloadId) {
        Log.i(TAG, "Download Complete - Download ID: " + downloadId);
        animStop(mLoadingImage);

        // Blanks the stored registration ID in the PREFS_GCM preferences before the downloaded
        // file is handed off.
        SharedPreferences preference = getSharedPreferences(Constants.PREFS_GCM, MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(Constants.KEY_GCM_REGISTRATION_ID, "");
        editor.apply();

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The path is relative to the external storage root, e.g. DIRECTORY + DIRECTORY_DOWNLOAD +
        // "/" + the file name taken from the download URL.
        String directory = Constants.DIRECTORY + Constants.DIRECTORY_DOWNLOAD;
        // If the id matches none of this screen's items, nothing is opened and the screen stays.
        if (getFileName(downloadId) != null) {
            String fileName = "/" + getFileName(downloadId);
            File file = new File(Environment.getExternalStorageDirectory(), directory + fileName);
            intent.setDataAndType(Uri.fromFile(file), MimeType.getMimeType(fileName));
            // The viewer starts in its own task, so it keeps running after finish() closes this
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onDialogClickListener(String tag, int type) {
        switch (type) {
            case DIALOG_NOTICE_VERSION_UPDATE:
                goToGooglePlay();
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
        TextView currentVersion = (TextView) findViewById(R.id.current_version);
        mUpdateButton = (Button) findViewById(R.id.update_button);
        mUpdateButton.setOnClickListener(this);
        mUpdatingLayout = (LinearLayout)findViewById(R.id.updating_layout);
        mLoadingImage = (ImageView) findViewById(R.id.loading);

        Version version = Common.getVersion(this);

        currentVersion.setText(version.mVersionName);
        // The button is enabled and relabelled only when the version in GlobalState is newer than
        // the installed one; otherwise the layout's own state is kept.
        if (Common.isNewerVersion(mGlobalState.mVersionName, version.mVersionName)) {
            mUpdateButton.setBackgroundResource(R.drawable.button_selector_01);
            mUpdateButton.setEnabled(true);

            mUpdateButton.setText(getString(R.string.version_notice_update));
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mUpdateMode = intent.getIntExtra("updateMode", Constants.UPDATE_MODE_MANUAL);
            if (mUpdateMode == Constants.UPDATE_MODE_AUTO) {
                showNoticeDialog(getString(R.string.version_update_notice), DIALOG_NOTICE_VERSION_UPDATE);
            }
        }
    }

    private void showNoticeDialog(String notice, int noticeType) {
        CommonDialogFragment dialog = new CommonDialogFragment();
        dialog.setNotice(notice);
        dialog.setNoticeType(noticeType, Constants.DIALOG_NOTICE_BUTTON_OK);
        dialog.setOnDialogClickListener(this);
        dialog.show(getFragmentManager(), Constants.DIALOG_TAG_NOTICE);
    }

    private void animStart(ImageView view) {
        mAnimUtils.startRotate(view);
    }

    private void animStop(ImageView view) {
        mAnimUtils.stopRotate(view);
    }

    private String getFileName(long downloadId) {
        String fileName = null;
        // A linear scan where the first matching id wins; the result is null when no item matches.
        for (int i=0; i<mDownloadItemList.size(); i++) {
            DownloadItem downloadItem = mDownloadItemList.get(i);
            if (downloadItem.mDownloadId == downloadId) {
                fileName = downloadItem.mFileName;
                break;
            }
        }
        return fileName;
    }

    private void performUpdate() {
        // Swapping the button for the progress layout keeps it from being tapped again while the
        // download runs.
        mUpdateButton.setVisibility(View.GONE);
        mUpdatingLayout.setVisibility(View.VISIBLE);
        animStart(mLoadingImage);

        DownloadItem item = new DownloadItem();
        item.mUrl = StreamUtils.getDownloadApkUrl();
        // This file name is later used to rebuild the on-disk path in onDownloadComplete.
        item.mFileName = Common.getFileName(item.mUrl);
        mDownloadItemList.add(item);
        // The whole list is passed, not only the new item.
        mDownloadManagerUtils.enqueueNewDownload(mDownloadItemList);
    }

    private void goToGooglePlay() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.GOOGLE_PLAY_URI));
        startActivity(intent);
        // This screen closes once the store link has been launched.
        finish();
    }
}
