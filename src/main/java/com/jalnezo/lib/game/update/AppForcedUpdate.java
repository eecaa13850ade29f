/*
 * Downloads an update package to an external file while a cancelable progress dialog is showing,
 * then starts its install. Beginning shows the dialog on the UI thread and runs download on a
 * worker thread. The worker posts progress and the outcome back through runOnUiThread. The
 * volatile canceled flag, set by the dialog's cancel listener, stops the worker's read loop
 * between chunks.
 */
package com.jalnezo.lib.game.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;

import cn.pelletia.nanive.crossplatform.GameUtil;
import cn.pelletia.nanive.crossplatform.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 强制更新: downloads the new apk with a progress dialog, then installs it; cancelling tells the listener
 */
public class AppForcedUpdate {
	private static final String TAG = "AppForcedUpdate";

	public interface AppForcedUpdateListener {
		void downLoadCancel();
	}

	private Activity activity;
	private AppForcedUpdateListener listener;
	private ProgressDialog dialog;
	private volatile boolean canceled;

	/** @return null without an activity */
	public static AppForcedUpdate getInstance(Activity activity, AppForcedUpdateListener listener) {
		return activity == null ? null : new AppForcedUpdate(activity, listener);
	}

	private AppForcedUpdate(Activity activity, AppForcedUpdateListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void Beginning(final String url, final String fileName) {
		dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				canceled = true;
				if (listener != null) {
					listener.downLoadCancel();
				}
			}
		});
		dialog.show();
		new Thread(new Runnable() {
			public void run() {
				download(url, fileName);
			}
		}, TAG).start();
	}

	private void download(String url, String fileName) {
		final File file = GameUtil.getExternalFile(fileName);
		boolean done = false;
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			final int total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count = 0;
			// Cancellation is checked before each read, so a chunk that is being read when the
			// user cancels is still written.
			for (int len; !canceled && (len = in.read(buffer)) != -1;) {
				out.write(buffer, 0, len);
				count += len;
				// The percentage is computed in long arithmetic so that count*100 cannot overflow
				// an int on large files: 250 of 1000 bytes gives 25. A length that is unknown or
				// not positive keeps the bar at 0.
				final int progress = total > 0 ? (int) (count * 100L / total) : 0;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.setProgress(progress);
					}
				});
			}
			out.close();
			in.close();
			conn.disconnect();
			// Only a complete download that was not cancelled counts; an exception leaves done
			// false.
			done = !canceled;
		} catch (Exception e) {
			LogUtil.log(e);
		} finally {
			closeQuietly(out);
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
		final boolean installable = done;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// After a cancel the dialog is already gone and the listener has already been
				// told, so nothing more happens.
				if (canceled) {
					return;
				}
				dialog.dismiss();
				if (installable) {
					GameUtil.installApk(activity, Uri.fromFile(file).toString());
				} else if (listener != null) {
					listener.downLoadCancel();
				}
			}
		});
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				LogUtil.log(e);
			}
		}
	}
}
