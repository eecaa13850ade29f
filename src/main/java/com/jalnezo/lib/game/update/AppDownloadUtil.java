/*
 * Downloads game APKs through the system DownloadManager and tracks them in TableApkDownload so a
 * finished file can be installed later. scheduleApkDownloadTask picks and clears a file on
 * external storage and enqueues the request. It then either records the task at once or shows
 * DownloadProgress, which records it only when the user sends it to the background.
 * DownloadProgress follows the download through a content observer and installs the APK itself on
 * success. AppDownloadReceiver, checkApkInstall and checkApkInstallByGame handle records whose
 * downloads finish or break when no dialog is watching.
 */
package com.jalnezo.lib.game.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelletia.nanive.crossplatform.LogUtil;
import cn.pelletia.nanive.crossplatform.AndroidFileUtil;
import cn.pelletia.nanive.crossplatform.GameUtil;

import com.nortator.game.client.mah.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public final class AppDownloadUtil {

    private AppDownloadUtil() {
    }

    /**
     * Appends .apk when missing ("game" becomes "game.apk"), returns false when no local file can
     * be had, and otherwise stores the DownloadManager id in task.taskId before any progress
     * dialog reads it.
     */
    public static boolean scheduleApkDownloadTask(Context ctx, ApkDownloadTask task) {
        if (!task.apkName.endsWith(".apk")) {
            task.apkName += ".apk";
        }

        File f = getLoaclFile(ctx, task.apkName);
        if (f == null) {
            return false;
        }

        task.taskId = addTask(ctx, f, task);

        if (task.showProgressUi) {
            DownloadProgress.show(ctx, f, task);
        }
        return true;
    }

    public static void checkApkInstall(Context ctx) {
        final AppDbHelper db = new AppDbHelper(ctx);
        final TableApkDownload bean = TableApkDownload.queryUninstallTask(db);
        if (bean != null) {
            String apkFile = bean.getLoaclUri();
            if (TextUtils.isEmpty(apkFile) || !AndroidFileUtil.isFileExists(apkFile)) {
                LogUtil.log("delete install apk");
                TableApkDownload.delByReferenceId(db, bean.getReferenceId());
            } else {
                final Context dialogContext = ctx;
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                builder.setTitle("提示");
                builder.setMessage("您有已可安装的游戏，是否安装？");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("安装", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TableApkDownload.delByReferenceId(db, bean.getReferenceId());
                        GameUtil.installApk(dialogContext, "file://" + bean.getLoaclUri());
                    }
                });

                builder.create().show();
            }
        }
        db.close();
    }

    /**
     * Returns true when the caller may go on: either no record exists for the game's package, or a
     * stale record was just deleted. Returns false when this method took over by showing the
     * redownload dialog or starting the install.
     */
    public static boolean checkApkInstallByGame(final Context ctx, final GameBean game) {
        boolean ret = true;
        final AppDbHelper db = new AppDbHelper(ctx);
        final TableApkDownload bean = TableApkDownload.queryByPackageName(db, game.getPackageName());
        if (bean != null) {
            String apkFile = bean.getLoaclUri();
            // A status other than 1 means the download was not marked finished; a record whose id
            // DownloadManager no longer knows is dropped, and a live one leads to the redownload
            // prompt.
            if (bean.getStatus() != 1) {
                DownloadManager manager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(bean.getReferenceId());
                Cursor c = manager.query(query);
                if (c == null || !c.moveToFirst()) {
                    bean.del(db);
                } else {
                    ret = false;
                    alertRedownload(ctx, bean, game);
                }
                if (c != null) {
                    c.close();
                }
            } else {
                // For a finished record the row is deleted in every case, and the install starts
                // only when the stored file still exists.
                if (TextUtils.isEmpty(apkFile)) {
                    bean.del(db);
                } else if (!AndroidFileUtil.isFileExists(apkFile)) {
                    bean.del(db);
                } else {
                    ret = false;
                    bean.del(db);
                    GameUtil.installApk(ctx, "file://" + apkFile);
                }
            }
        }
        db.close();
        return ret;
    }

    /**
     * Shows a non-cancelable prompt. On confirm it deletes the old record, removes the old
     * download from DownloadManager, and schedules a fresh task built from the game's fields, with
     * the progress dialog turned on.
     */
    private static void alertRedownload(final Context ctx, final TableApkDownload bean, final GameBean game) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("下载提示");
        builder.setMessage("该游戏上次下载还未完成，是否重新下载？");
        builder.setPositiveButton("重新下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppDbHelper db = new AppDbHelper(ctx);
                bean.del(db);
                db.close();
                DownloadManager manager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.remove(bean.getReferenceId());
                ApkDownloadTask task = new ApkDownloadTask();
                task.appName = game.getName();
                task.apkName = game.getNameAlias();
                task.downloadUrl = game.getApkUrl();
                task.gamePackage = game.getPackageName();
                task.showProgressUi = true;
                scheduleApkDownloadTask(ctx, task);
            }
        });
        builder.setNegativeButton(R.string.btn_back, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Enqueues the request with the local file as its destination. Only tasks without the progress
     * dialog are written to the table here; dialog tasks are written by its background-download
     * button.
     */
    private static long addTask(Context ctx, File localFile, ApkDownloadTask task) {
        DownloadManager manager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(task.downloadUrl));
        request.setTitle(task.appName);
        request.setDescription(task.apkName);
        request.setDestinationUri(Uri.fromFile(localFile));
        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        long refId = manager.enqueue(request);

        if (!task.showProgressUi) {
            Toast.makeText(ctx, R.string.info_app_downloading, Toast.LENGTH_LONG).show();
            AppDbHelper dbHelper = new AppDbHelper(ctx);
            TableApkDownload.addTask(dbHelper, refId, localFile.getAbsolutePath(), task.gamePackage);
            dbHelper.close();
        }
        return refId;
    }

    /**
     * Returns null and shows a toast when the SD card is not mounted or no external file is
     * available. Otherwise it deletes any earlier file at that path before the download starts.
     */
    private static File getLoaclFile(Context ctx, String fileName) {
        if (!AndroidFileUtil.isSDCardMounted()) {
            Toast.makeText(ctx, R.string.error_unmount_sdcard, Toast.LENGTH_LONG).show();
            return null;
        } else {
            File f = GameUtil.getExternalFile(fileName);
            if (f == null) {
                Toast.makeText(ctx, R.string.error_file_exception, Toast.LENGTH_LONG).show();
                return null;
            } else {
                f.delete();
            }
            return f;
        }
    }

    /**
     * Public fields are filled in by callers. taskId is package-private and set by
     * scheduleApkDownloadTask. forceDownload removes the cancel button and makes the background
     * button exit the app.
     */
    public static class ApkDownloadTask {
        public String appName;
        public String gamePackage;
        public String apkName;
        public String downloadUrl;
        public boolean showProgressUi;
        public DownloadTaskListener listener;
        public boolean forceDownload;

        long taskId;

        public long getTaskId() {
            return taskId;
        }
    }

    /**
     * onTaskCanceld is called from the cancel button and onTaskBackground from the
     * background-download button of the progress dialog.
     */
    public interface DownloadTaskListener {
        void onTaskCanceld();

        void onTaskBackground();
    }

    /**
     * Built with a null handler, so onChange may run on any thread. Progress therefore goes
     * through the Handler made in the constructor, which binds to the constructing thread's
     * looper, so show must be called on a looper thread. onChange and release are synchronized so
     * they do not interleave.
     */
    private static class DownloadProgress extends ContentObserver {
        private Context context;
        private Dialog dialog;
        private Handler handler;
        private String localUri;
        private DownloadManager downloadManager;
        private long referenceId;

        private TextView text;
        private ProgressBar progress;

        private ApkDownloadTask task;

        /**
         * Set on the first successful status so that further change callbacks cannot start a
         * second install.
         */
        private boolean installing;

        private DownloadProgress(Context context) {
            super(null);
            this.context = context;

            this.handler = new Handler() {
                public void handleMessage(Message msg) {
                    updateProgress(msg);
                }
            };
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        /**
         * Drops every reference after dismissal; a later onChange then exits on the null
         * downloadManager, and updateProgress exits on the null dialog.
         */
        private synchronized void release() {
            context = null;
            handler = null;
            dialog = null;
            text = null;
            progress = null;
            downloadManager = null;
            localUri = null;
            task.listener = null;
            task = null;
        }

        private static void show(Context context, File f, ApkDownloadTask task) {
            DownloadProgress d = new DownloadProgress(context);
            d.localUri = f.getAbsolutePath();
            d.referenceId = task.taskId;
            d.task = task;
            d.showDialog();
        }

        /**
         * The observer is registered on the downloads URI with descendants included, right after
         * the dialog is shown, and it is unregistered only from onDismiss.
         */
        private void showDialog() {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.layout_download, null);
            text = (TextView) view.findViewById(R.id.download_text);
            progress = (ProgressBar) view.findViewById(R.id.download_progress);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);
            builder.setPositiveButton("后台下载", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int arg1) {
                    AppDbHelper dbHelper = new AppDbHelper(context);
                    // Recording the task here is what lets AppDownloadReceiver and the check
                    // methods act on this download after the dialog is gone.
                    TableApkDownload.addTask(dbHelper, referenceId, localUri, DownloadProgress.this.task.gamePackage);
                    dbHelper.close();

                    if (DownloadProgress.this.task.listener != null) {
                        DownloadProgress.this.task.listener.onTaskBackground();
                    }

                    // In forced mode the activity is finished, a toast is shown, and the process
                    // exits one second later.
                    if (DownloadProgress.this.task.forceDownload) {
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                        Toast.makeText(context, "下载已进入后台运行，游戏将退出。。。", Toast.LENGTH_LONG).show();
                        exitAppDelay();
                    }
                }
            });

            if (!task.forceDownload) {
                builder.setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        // Removes the download from DownloadManager; no record exists for it yet,
                        // because only the background button writes one.
                        manager.remove(referenceId);
                        if (task.listener != null) {
                            task.listener.onTaskCanceld();
                        }
                    }
                });
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // Every dismissal, whether from a button or after a successful install, stops
            // observation and releases the fields.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    context.getContentResolver().unregisterContentObserver(DownloadProgress.this);
                    release();
                }
            });
            dialog.show();

            Uri uri = Uri.parse("content://downloads/my_downloads");
            context.getContentResolver().registerContentObserver(uri, true, this);
        }

        /**
         * Example: cur 512 and total 2048 give 512*100/2048 = 25, shown as 25%. The long cast
         * keeps cur*100 from overflowing an int for files over about 21 MB. total is never 0 here,
         * because onChange does not post when it is 0.
         */
        private void updateProgress(Message msg) {
            if (dialog == null || context == null) {
                return;
            }

            int cur = msg.arg1;
            int total = msg.arg2;
            int percent = (int) ((long) cur * 100 / total);
            String info = String.format("下载进度%d%%", percent);
            progress.setProgress(msg.arg1);
            progress.setMax(msg.arg2);
            text.setText(info);
        }

        @Override
        public synchronized void onChange(boolean selfChange) {
            if (downloadManager == null || installing) {
                return;
            }
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(referenceId);
            Cursor c = downloadManager.query(query);
            if (c != null) {
                if (!c.moveToFirst()) {
                    c.close();
                    return;
                }

                int colIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int bytesDownloaded = 0;
                if (colIndex > -1) {
                    bytesDownloaded = c.getInt(colIndex);
                }

                colIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int bytesTotal = 0;
                if (colIndex > -1) {
                    bytesTotal = c.getInt(colIndex);
                }

                colIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(colIndex);
                // On success the record (if any) is marked finished, the APK is installed from the
                // URI reported by DownloadManager, and the dialog is dismissed.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    installing = true;
                    AppDbHelper db = new AppDbHelper(context);
                    TableApkDownload.updateStatusByReferenceId(db, referenceId, true);
                    db.close();

                    colIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    String fileUri = c.getString(colIndex);
                    c.close();
                    GameUtil.installApk(context, fileUri);
                    dialog.dismiss();
                } else {
                    c.close();
                    // No progress is posted until both counts are known, which also keeps
                    // updateProgress from dividing by zero.
                    if (bytesDownloaded == 0 || bytesTotal == 0) {
                        return;
                    }
                    Message msg = handler.obtainMessage(0, bytesDownloaded, bytesTotal);
                    msg.sendToTarget();
                }
            }
        }

        /**
         * Runs System.exit(0) on a Timer thread after 1000 ms, after finish and the toast.
         */
        private void exitAppDelay() {
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 1000);
        }
    }

    /**
     * Plain data holder for one game entry; the PUBLISH constants are the named publish values and
     * nothing here checks them.
     */
    public static class GameBean {
        public static final String PUBLISH_DEBUG = "debug";
        public static final String PUBLISH_DEVELOP = "develop";
        public static final String PUBLISH_ALPHA = "alpha";
        public static final String PUBLISH_BETA = "beta";
        public static final String PUBLISH_RELEASE = "release";

        private String name;
        private String packageName;
        private String iconUrl;
        private String apkUrl;
        private String publish;
        private String iconAlias;
        private String topAlias;
        private String topUrl;
        private String nameAlias;

        public String getName() {
            return name;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getApkUrl() {
            return apkUrl;
        }

        public String getPublish() {
            return publish;
        }

        public String getIconAlias() {
            return iconAlias;
        }

        public String getTopUrl() {
            return topUrl;
        }

        public String getTopAlias() {
            return topAlias;
        }

        public String getNameAlias() {
            return nameAlias;
        }

        /**
         * Two beans are equal when their package names match, and beans with null package names
         * count as equal to each other through TextUtils.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof GameBean) {
                GameBean bean = (GameBean) o;
                if (TextUtils.equals(bean.packageName, this.packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
