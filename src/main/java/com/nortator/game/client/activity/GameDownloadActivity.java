/*
 * Downloads an APK whose url and save path come from the launching intent, shows a percentage bar,
 * and installs the file when the download completes. The task is kept in a static field, so a new
 * instance of this activity attaches to a download already under way instead of restarting it.
 * Listener callbacks update the bar on the UI thread, and on completion they clear the task, start
 * the install and close the activity.
 */
package com.nortator.game.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortator.R;
import com.nortator.core.util.AndroidFileUtil;
import com.nortator.game.download.DownloadManager;
import com.nortator.game.util.Utils;

import java.io.File;

public class GameDownloadActivity extends BaseActivity implements DownloadManager.DownloadListener, DialogInterface.OnClickListener {

	/**
	 * Static, so it outlives any one activity instance. It is cleared when the download completes
	 * or the user cancels.
	 */
	private static DownloadManager.DownloadTask downloadTask;
	private String savePath;
	private String url;
	private TextView precentText;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("url");
			savePath = intent.getStringExtra("path");
		}
		onFinishInflate();
		startDownload();
	}

	private void onFinishInflate() {
		precentText = (TextView) findViewById(R.id.persent);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		precentText.setVisibility(View.VISIBLE);
	}

	private void startDownload() {
		// A task that has already received bytes is resumed by rebinding its listener; one with
		// none is cancelled and started again.
		if (downloadTask != null && downloadTask.getReceivedLength() > 0) {
			progressBar.setProgress(downloadTask.getDownloadPercent());
			downloadTask.downloadListener = this;
		} else {
			if (downloadTask != null) {
				downloadTask.cancel();
			}
			// Without a mounted SD card nothing is downloaded; only a toast is shown.
			if (!AndroidFileUtil.isSDCardMounted()) {
				Toast.makeText(this, R.string.alert_nosdcard, Toast.LENGTH_LONG).show();
			} else {
				File file = new File(savePath);
				// Any earlier file at savePath is deleted before the new download starts.
				if (file.exists()) {
					file.delete();
				}
				downloadTask = new DownloadManager.DownloadTask(url, savePath, this);
				DownloadManager.getInstance().addDownloadTask(downloadTask);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving during a download asks for confirmation. With no progress yet, or a finished
		// task, back works as usual.
		if (downloadTask != null && downloadTask.getDownloadPercent() > 0 && !downloadTask.isFinish()) {
			showDialog(1);
		} else {
			super.onBackPressed();
		}
	}

	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tip_title);
		builder.setMessage(R.string.alert_downloading);
		builder.setPositiveButton(R.string.btn_ok, this);
		builder.setNegativeButton(R.string.btn_cancel, null);
		return builder.create();
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The listener is detached before cancel, so no further callbacks reach the closing
			// activity.
			downloadTask.downloadListener = null;
			downloadTask.cancel();
			downloadTask = null;
			finish();
		}
	}

	@Override
	public void downloadStateNotify(DownloadManager.DownloadTask task, int state, final int percent) {
		switch (state) {
		// State 4 carries progress, and the views are updated through runOnUiThread. State 5
		// clears the task, installs from savePath and closes the activity.
		case 4:
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar.setProgress(percent);
					precentText.setText(percent + "%");
				}
			});
			break;
		case 5:
			downloadTask = null;
			Utils.installApk(this, savePath);
			finish();
			break;
		default:
			break;
		}
	}

}
