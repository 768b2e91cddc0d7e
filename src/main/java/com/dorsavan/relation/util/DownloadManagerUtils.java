/*
 * Hands a list of files to the system DownloadManager and reports finished downloads to one
 * listener. registerReceiver must run before completions can be seen, and unregisterReceiver must
 * balance it, since both use the same receiver field. enqueueNewDownload empties the download
 * folder, queues each item and writes the returned id into it. On a completion broadcast the
 * receiver queries that id and calls the listener only on success, so callers match the ids
 * against their list. A click on a download notification opens the system downloads screen.
 */
package com.dorsavan.relation.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.model.DownloadItem;
import com.dorsavan.relation.model.DownloadQueryItem;

import java.io.File;
import java.util.ArrayList;

public class DownloadManagerUtils {
    private static final String TAG = "DownloadManagerUtils";
    private Context mContext = null;
    private DownloadManager mDownloadManager = null;
    private OnDownloadCompleteListener mCompleteListener;

    public interface OnDownloadCompleteListener {
        void onDownloadComplete(long downId);
    }

    /**
     * The receiver calls the listener with no null check, so it must be non-null whenever
     * completions can arrive.
     */
    public DownloadManagerUtils(Context context, OnDownloadCompleteListener listener) {
        this.mContext = context;
        this.mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        this.mCompleteListener = listener;
    }

    /** receiver register **/
    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /** receiver unregister **/
    public void unregisterReceiver() {
        Log.i(TAG, "mBroadcastReceiver: " + mBroadcastReceiver);
        // Calling this without an earlier registerReceiver makes Context.unregisterReceiver throw
        // IllegalArgumentException.
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    public void enqueueNewDownload(ArrayList<DownloadItem> downloadItemList) {
        Log.i(TAG, "Download item count: " + downloadItemList.size());

        // An empty list does nothing, including the folder clearing.
        for (int i = 0; i < downloadItemList.size(); i++) {
            DownloadItem downloadItem = downloadItemList.get(i);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadItem.mUrl));
            request.setTitle(downloadItem.mFileName);
            // The system notification is hidden, while the file is still listed in the Downloads
            // app.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setMimeType(MimeType.getMimeType(downloadItem.mFileName));
            request.setVisibleInDownloadsUi(true);
            request.allowScanningByMediaScanner();

            File downloadDirectory = new File(Environment.getExternalStorageDirectory(), Constants.DIRECTORY + Constants.DIRECTORY_DOWNLOAD);

            if(!downloadDirectory.exists()) {
                downloadDirectory.mkdirs();
            }

            /** remove all files in folder, once for the whole list **/
            if (i == 0) {
                Common.removeFiles(downloadDirectory.getAbsolutePath());
            }

            // Saved under Relation/Download in external storage, the folder emptied before the
            // first item.
            request.setDestinationInExternalPublicDir(Constants.DIRECTORY + Constants.DIRECTORY_DOWNLOAD, downloadItem.mFileName);
            // enqueue returns the id that the completion broadcast carries. Writing it into the
            // item changes the caller's list in place.
            downloadItem.mDownloadId = mDownloadManager.enqueue(request);
            downloadItemList.set(i, downloadItem);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            Log.i(TAG, "Received action: " + receivedAction);

            if(receivedAction.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // A broadcast without the id extra yields 0.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                performDownloadComplete(downloadId);

            } else if(receivedAction.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                performDownloadClick(downloadIds);
            }
        }
    };

    private DownloadQueryItem getDownloadQueryItem(long downloadId) {
        DownloadQueryItem downloadQueryItem = new DownloadQueryItem();

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = mDownloadManager.query(query);
        // With no row for the id, the item keeps its default fields, so the status check in
        // performDownloadComplete fails and the listener is not called.
        if(cursor.moveToFirst()) {
            int fileNameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
            downloadQueryItem.mFileName = cursor.getString(fileNameIndex);

            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            downloadQueryItem.mStatus = cursor.getInt(statusIndex);
        }
        cursor.close();
        return downloadQueryItem;
    }

    private void performDownloadComplete(long downloadId) {
        DownloadQueryItem downloadQueryItem = getDownloadQueryItem(downloadId);
        Log.i(TAG, "Completed Download ID: " + downloadId + " File name: " + downloadQueryItem.mFileName + " Status: " + downloadQueryItem.mStatus);

        if(downloadQueryItem.mStatus == DownloadManager.STATUS_SUCCESSFUL) {
            mCompleteListener.onDownloadComplete(downloadId);
        }
    }

    private void performDownloadClick(long[] downloadIds) {
        Log.i(TAG, "Download ID count: " + downloadIds.length);

        // The ids are only logged, and the downloads list opens whichever item was clicked.
        // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity.
        Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
