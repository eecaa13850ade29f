/*
 * Handles the system download-complete broadcast for downloads recorded in TableApkDownload. It
 * looks up the record by download id and reads the status from DownloadManager. On success it
 * either deletes the record and installs the APK, or marks the record finished for a later install
 * prompt. On failure it deletes the record.
 */
package com.jalnezo.lib.game.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import cn.pelletia.nanive.crossplatform.LogUtil;
import cn.pelletia.nanive.crossplatform.GameUtil;

public class AppDownloadReceiver extends BroadcastReceiver {
    private final static String TAG = "AppDownloadReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.log(TAG, "action=%s", action);

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A missing extra yields -1, which the check below rejects.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            LogUtil.log(TAG, "referenceId=%d", referenceId);

            if (referenceId >= 0) {
                AppDbHelper db = new AppDbHelper(context);
                TableApkDownload bean = TableApkDownload.queryByReferenceId(db, referenceId);
                // Downloads with no record are left alone; with the progress dialog, a record
                // exists only after the user chooses background download.
                if (bean == null) {
                    db.close();
                    return;
                }

                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(referenceId);
                Cursor c = manager.query(query);
                if (c != null) {
                    String fileUri = null;
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        LogUtil.log(TAG, "status=%d", status);

                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // With an install flag of 1, the record is removed and the local
                                // URI is kept for the install call below; otherwise the record
                                // stays, marked finished, for checkApkInstall to offer later.
                                if (bean.getInstall() == 1) {
                                    bean.del(db);
                                    fileUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                } else {
                                    LogUtil.log(TAG, "updateStatus finish");
                                    bean.updateStatus(db, true);
                                }
                                break;
                            // Falls through into default, which only breaks, so a failed download
                            // just loses its record.
                            case DownloadManager.STATUS_FAILED:
                                bean.del(db);
                            default:
                                break;
                        }
                    }
                    c.close();
                    db.close();
                    // fileUri stays null unless the successful install branch ran.
                    GameUtil.installApk(context, fileUri);
                }
            }
        }
    }
}
