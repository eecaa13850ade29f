/*
 * Shows download progress for an update package and installs it when the download finishes.
 * onCreate reads the url, save path and mandatory flag from the intent extras. startDownload then
 * either reattaches to the static updateTask left by an earlier instance or replaces it with a new
 * task. The task reports back through downloadStateNotify, which moves progress updates onto the
 * UI thread and, on completion, installs the package and closes the screen. For a mandatory
 * update, back opens an exit confirmation instead of leaving.
 */
package com.nortator.game.client.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortator.R;
import com.nortator.core.util.AndroidFileUtil;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.activity.BaseActivity;
import com.nortator.game.download.DownloadManager;
import com.nortator.game.util.Utils;

import java.io.File;

public class AppUpdateActivity extends BaseActivity implements DownloadManager.DownloadListener
{
	private static final int DIALOGID_CANCEL_DOWNLOAD = 10;											// 取消下载对话框
	/**
	 * Static so a task outlives a recreated activity; startDownload reuses it only once it has
	 * received data.
	 */
	protected static DownloadManager.DownloadTask updateTask = null;											// 下载任务对象
	private boolean forceUpdate = false;																// 是否为强制更新
	private ProgressBar progressBar;
	private TextView precentText;
	private String url, savePath;																		// 更新包的地址，及保存路径

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getIntent() != null)
		{
			Bundle bundle = getIntent().getExtras();
			url = bundle.getString("url");
			savePath = bundle.getString("path");
			forceUpdate = bundle.getBoolean("mandatory", false);
		}
		setContentView(R.layout.splash);
		precentText = (TextView) findViewById(R.id.persent);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setMax(100);
		startDownload();
	}

	/**
	 * 启动下载包
	 */
	private void startDownload()
	{
		// 设置Progressbar与TextView为可见
		precentText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		if (updateTask != null && updateTask.getReceivedLength() > 0)// 已经有下载任务，不能对它进行取消
		{																				// 否则无法继续在另外一个Activity中进行该操作
			// 将Listener改为自己;
			updateTask.downloadListener = this;
			// 设置当前进度（根据已经下载的计算）
			progressBar.setProgress((int) ((updateTask.getReceivedLength() * 100) / updateTask.getFileSize()));
		}
		else
		{// 否则创建一个新的下载任务
			if (updateTask != null)
			{
				// A task that exists but has received nothing is cancelled and replaced rather
				// than resumed.
				updateTask.cancel();
			}
			if (!AndroidFileUtil.isSDCardMounted())// 没有SD卡
			{
				Toast t = Toast.makeText(this, R.string.alert_nosdcard, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
			else
			{
				// 删除已存在的旧文件
				File f = new File(savePath);
				// Removes a leftover file so the new task writes to an empty path.
				if (f.exists())
					f.delete();
				updateTask = new DownloadManager.DownloadTask(url, savePath, this);
				DownloadManager.getInstance().addDownloadTask(updateTask);
			}
		}
	};

	/**
	 * 当下载状态改变时，会回调此方法
	 * @param source - 通知来源，一般都是某一个DownloadTask对象
	 * @param code - 编码，如下载异常、下载完成、下载进度改变等
	 * @param value - 对code进行的附加说明
	 */
	@Override
	public void downloadStateNotify(DownloadManager.DownloadTask source, int code, final int value)
	{
		switch (code)
		{
		case 4:// 下载进度改变
			// The callback may arrive off the UI thread, so widget updates are posted to it.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressBar.setProgress(value);
					precentText.setText(value + "%");
				}
			});
			break;
		case 5:// 下载完成
			try
			{
				// The exit dialog may never have been shown; the exception that dismissing it can
				// raise is only logged, so installation still goes ahead.
				dismissDialog(DIALOGID_CANCEL_DOWNLOAD);
			}
			catch (Exception e)
			{
				RuntimeData.log(e);
			}
			Utils.installApk(this, savePath);
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		if (forceUpdate)// 如果强制更新，提示用户是否取消
		{
			showDialog(DIALOGID_CANCEL_DOWNLOAD);
		}
		else
		{ // 非强制更新
			super.onBackPressed();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog result = null;
		switch (id)
		{
		case DIALOGID_CANCEL_DOWNLOAD:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.info_appupdate_cancel);
			builder.setPositiveButton(R.string.btn_exit, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (updateTask != null)
					{
						updateTask.cancel();
					}
					// Ends the whole process rather than just this activity.
					System.exit(0);
				}
			});
			// A null listener makes this button simply close the dialog while the download keeps
			// running.
			builder.setNegativeButton(R.string.back, null);
			result = builder.create();
			result.setCanceledOnTouchOutside(false);
			break;
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

}
