/*
 * Turns an update message in JSON into a pending update and opens the update screen for it.
 * receiveData parses and checks the message, stores the result in the private bean together with
 * the context, and calls update. update posts to the main thread, where showUpdateActivity copies
 * the bean into intent extras under the KEY_ constants that AppUpdateActivity reads back.
 * isInBackground answers separately from the download table, by looking up the row for this app's
 * own package.
 */
package com.jalnezo.lib.game.update;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.pelletia.nanive.crossplatform.UnitedPlatform;

import java.io.File;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**强更类*/
public class AppUpdate {
    /**
     * These keys are also the extra names AppUpdateActivity reads, and KEY_URL and KEY_FORCE
     * double as JSON field names in receiveData, so renaming one changes both formats.
     */
    protected static final String KEY_FILE = "file";
    protected static final String KEY_URL = "url";
    protected static final String KEY_FORCE = "force";
    protected static final String KEY_MSG = "msg";

    /**
     * Written by receiveData and read later, on the main thread, by showUpdateActivity; it holds
     * whichever context the most recent message came with.
     */
    private Context appContext;
    // 强更Bean
    private AppUpdateBean bean;

    public static void checkAppUpdate(UpdateListener listener) {
	}

    public interface UpdateListener{
		void onUpdateApp(String fileName, String url, boolean forceUpdate );
		void onUpdateError(String errorMessage);
	}

    /** 检查是否处于后台状态 **/
    public static boolean isInBackground(Context context) {
        // The helper is opened only for this one lookup and is closed before the result is
        // examined.
        AppDbHelper dbHelper = new AppDbHelper(context);
        TableApkDownload download = TableApkDownload.queryByPackageName(dbHelper, context.getPackageName());
        dbHelper.close();
        if (download != null) {
            // Only a running or finished download counts; any other status, or no row for the
            // package, gives false.
            switch (download.getStatus()) {
                case TableApkDownload.STATUS_RUNNING:
                case TableApkDownload.STATUS_FINISH:
                    return true;
            }
        }
        return false;
    }

    /**
     * 接收到强更数据
     */
    public void receiveData(String updateContenJsont, Context context) {
        if (updateContenJsont == null || updateContenJsont.length() == 0) {
            return;
        }
        Log.d("test", "receiveData" + updateContenJsont);
        appContext = context;

        try {
            // Bad JSON, or a missing url, checksum or force field, throws JSONException, which is
            // caught below, so no screen is shown.
            JSONObject jsonObject = new JSONObject(updateContenJsont);
            if (jsonObject.length() == 0) {
                return;
            }
            String downloadUrl = jsonObject.getString(KEY_URL);
            if (checkUrl(downloadUrl)) {
                // The file name comes from the checksum, so a checksum of "ab12" gives "ab12.apk".
                String fileName = jsonObject.getString("checksum") + ".apk";
                // A name with a path part is rejected: for "../x.apk", getName returns "x.apk",
                // which differs from the full string.
                if (!checkFileName(fileName)) {
                    return;
                }
                bean = new AppUpdateBean();
                bean.forceUpdate = jsonObject.getBoolean(KEY_FORCE);
                bean.fileName = fileName;
                bean.downloadUrl = downloadUrl;
                bean.message = jsonObject.optString("comment");

                // The bean must be assigned first, because update does nothing while it is null.
                update();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean checkFileName(String fileName) {
        return fileName.equals(new File(fileName).getName());
    }

    /**
     * Only the URL syntax is checked; building a URL opens no connection, and any exception, such
     * as an unknown protocol, makes it false.
     */
    private boolean checkUrl(String url) {
        boolean urlEnable = false;
        try {
            new URL(url);
            urlEnable = true;
        } catch (Exception e) {
            urlEnable = false;
        }
        return urlEnable;
    }

    /** 开始启动强更 **/
    private void update() {
        if (bean != null) {
            // The activity is started from a task posted to the main thread's handler, whatever
            // thread receiveData was called on.
            UnitedPlatform.getInstance().getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    showUpdateActivity();
                }
            });
        }
    }

    /** 展示强更的Activity **/
    private void showUpdateActivity() {
        if (appContext != null) {
            Intent intent = new Intent(appContext, AppUpdateActivity.class);
            // NEW_TASK is required when startActivity is called on a context that is not an
            // Activity, such as the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(KEY_FILE, bean.fileName);
            intent.putExtra(KEY_URL, bean.downloadUrl);
            intent.putExtra(KEY_FORCE, bean.forceUpdate);
            // The message is added only when it is non-empty; otherwise the screen keeps the text
            // from its layout.
            if (!TextUtils.isEmpty(bean.message)) {
                intent.putExtra(KEY_MSG, bean.message);
            }
            appContext.startActivity(intent);
        }
    }

    /** 存储App信息的Bean **/
    private class AppUpdateBean {
        private boolean forceUpdate;
        private String fileName;
        private String downloadUrl;
        private String message;
    }
}
