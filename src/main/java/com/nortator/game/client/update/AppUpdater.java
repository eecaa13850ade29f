/*
 * Asks an update server whether a newer client build exists and offers it to the user. updateApp
 * optionally shows a cancellable progress dialog, then runs _updateApp on a new thread. _updateApp
 * sends a GET carrying the game ID, current version code and source, and hands a successful body
 * to prease. prease stores the JSON fields, then shows the update dialog if the url parses, or
 * otherwise, in foreground mode, shows the note as an alert. Choosing update starts
 * AppUpdateActivity. The canceled flag is written on the UI thread and read on the worker, and
 * stops later dialogs once the user cancels.
 */
package com.nortator.game.client.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.nortator.R;
import com.nortator.core.util.JSONGetUtil;
import com.nortator.game.GameListManager;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.activity.ActivityUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 检查客户端更新，并提示用户下载新版本
 */
public class AppUpdater
{
	private static final String TAG = "AppUpdater";
	/**
	 * When true, no progress dialog, failure toast or note alert appears; the update dialog can
	 * still show.
	 */
	private boolean background = false;														// 是否在后台更新
	private boolean isMandatory;																// 是否为强制更新
	private int version, gid;																// 更新的版本号，应用ID
	private String updateUrl, updateNote;														// 更新包地址，更新说明
	private ProgressDialog dialog;																// 对话框
	private boolean canceled = false;															// 是否已取消
	private static final String KEY_MANDATORY = "mandatory";									// JSON中，是否为强制更新的标记
	private static final String KEY_APP = "app";												// 应用ID
	private static final String KEY_VERSION = "version";										// 更新的版本号
	private static final String KEY_URL = "url";												// 更新包地址（HTTP）
	private static final String KEY_NOTE = "note";												// 更新说明
	/**
	 * Sent in the request, while gid holds the app ID the server returns and is used to build the
	 * save path.
	 */
	private int gameId;																		// 检查更新请求中的应用ID
	private String source;

	/**
	 * @param gameId - 检查更新时，请求中的应用ID
	 * @param source - 请求中的来源标识
	 * @param background - 是否静默更新
	 */
	public AppUpdater(int gameId, String source, boolean background)
	{
		this.gameId = gameId;
		this.source = source;
		this.background = background;
	}

	/**
	 * 开始检查升级
	 */
	public void updateApp()
	{
		// Only foreground checks get a progress dialog, and only if an Activity exists; otherwise
		// dialog stays null and later dismiss calls skip it.
		if (!background)
		{
			Activity activity = getActivity();
			if (activity != null)
			{
				String title = activity.getString(R.string.app_name);
				String message = activity.getString(R.string.requesting);
				dialog = ProgressDialog.show(activity, title, message, false, true, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						canceled = true;
					}
				});
			}
		}
		// Cleared for each new check, so a cancel from an earlier check does not suppress this
		// one.
		canceled = false;
		// The request blocks, so it runs on its own thread; the dialogs and toast it triggers are
		// posted back with runOnUiThread.
		new Thread(new Runnable()
		{
			public void run()
			{
				_updateApp();
			}
		}).start();
	}

	/***
	 * 客户端发起的更新请求
	 */
	private void _updateApp()
	{
		// url已固定，注意版本号
		String url = "https://" + (RuntimeData.HTTP_TEST ?
				"update-test.example" :
				"www.update-host.example");
		// Example query for game ID 7 and version code 120: app=7&version=120&source= followed by
		// the source string.
		url += String.format("/client/android/checkupdate.php?app=%d&version=%d&source=%s", gameId,
				RuntimeData.VERSION_CODE, source);
		RuntimeData.log(TAG, url);
		HttpClient client = null;
		byte[] result = null;
		// The same 30-second limit applies to connecting and to waiting for data.
		int timeOut = 30 * 1000;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeOut);
		HttpConnectionParams.setSoTimeout(params, timeOut);
		client = new DefaultHttpClient(params);
		try
		{
			try
			{
				HttpResponse response = client.execute(new HttpGet(url));
				// A non-200 status or any exception leaves result null, which is handled below as
				// a failed check.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					result = EntityUtils.toByteArray(response.getEntity());
				else
					RuntimeData.log(TAG, "Response Code=%d", response.getStatusLine().getStatusCode());
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			try
			{
				// Releases the client's connections whether or not the request succeeded; errors
				// here are ignored.
				client.getConnectionManager().shutdown();
			}
			catch (Exception e)
			{
				;
			}
		}
		if (result != null)
		{
			// Marked as checked as soon as a body arrives, even if the user cancelled and it is
			// never parsed.
			RuntimeData.isCheckedAppUpdate = true;
			if (!canceled)
			{
				prease(new String(result));
			}
		}
		else if (!background)
		{
			if (dialog != null)
				dialog.dismiss();
			final Activity activity = getActivity();
			// No toast after a cancel, since the user has already dismissed the check.
			if (activity != null && !canceled)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(activity, "检查更新失败，请稍后重试", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * 解析服务器返回的JSON信息
	 * @param json - 服务器返回的字符串
	 */
	private void prease(String json)
	{
		RuntimeData.log(TAG, "json=%s", json);
		JSONObject jsonObj = JSONGetUtil.creatJSONObject(json);
		// Each field is assigned only when its key is present, so a missing key keeps the value
		// from an earlier check on this instance or the field default.
		if (jsonObj.has(KEY_MANDATORY))
		{
			isMandatory = jsonObj.optBoolean(KEY_MANDATORY);
		}
		if (jsonObj.has(KEY_NOTE))
		{
			updateNote = jsonObj.optString(KEY_NOTE);
		}
		if (jsonObj.has(KEY_URL))
		{
			updateUrl = jsonObj.optString(KEY_URL);
		}
		if (jsonObj.has(KEY_VERSION))
		{
			version = jsonObj.optInt(KEY_VERSION);
		}
		if (jsonObj.has(KEY_APP))
		{
			gid = jsonObj.optInt(KEY_APP);
		}
		if (!background && dialog != null)
			dialog.dismiss();
		try
		{
			// An absent or malformed url makes this constructor throw, which leads to the catch
			// branch instead of the update dialog.
			URL url = new URL(updateUrl);
			if (url != null && !canceled)
				showUpdateDialog();
		}
		catch (MalformedURLException e)
		{
			if (!background)
				alert();
		}
		RuntimeData.isCheckedAppUpdate = true;
	}

	/**
	 * 弹出通知
	 */
	private void alert()
	{
		// An empty or null note shows nothing.
		if (!TextUtils.isEmpty(updateNote))
		{
			final Activity activity = getActivity();
			if (activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.tip_title);
						builder.setMessage(updateNote);
						builder.setNegativeButton(R.string.btn_close, null);
						builder.show();
					}
				});
			}
		}
	}

	/**
	 * 弹出更新会话框
	 */
	private void showUpdateDialog()
	{
		final Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.alert_update);// 标题
					// A mandatory update cannot be dismissed with back; touching outside is
					// blocked in both cases below.
					builder.setCancelable(!isMandatory);
					builder.setMessage(updateNote);// 提示，更新说明
					builder.setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The version returned by the server is formatted into the apk_name
							// resource to name the saved file.
							String apkName = activity.getString(R.string.apk_name, version);// 下载后保存的名字。
							Intent intent = new Intent(activity, AppUpdateActivity.class);
							intent.putExtra("url", updateUrl);
							intent.putExtra("path", GameListManager.getApkPath(gid, apkName));
							intent.putExtra("mandatory", isMandatory);
							ActivityUtil.startActivity(activity, intent);
						}
					});
					builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Cancelling an optional update just closes the dialog; cancelling a
							// mandatory one shows a notice and exits.
							if (isMandatory)
							{// 退出游戏
								Toast.makeText(activity, "请更新客户端后继续游戏，给您带来的不便深表歉意！",
										Toast.LENGTH_LONG).show();
								delayExit();
							}
						}
					});
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			});
		}
	}

	private void delayExit()
	{
		// Created inside a click handler, so the Handler runs on the UI thread's looper and exits
		// after 2000 ms, leaving time for the toast to appear first.
		new Handler()
		{
			public void handleMessage(Message msg)
			{
				System.exit(0);
			}
		}.sendEmptyMessageDelayed(0, 2000);
	}

	/**
	 * @return 当前游戏界面所在的Activity，没有时返回null
	 */
	private Activity getActivity()
	{
		// Returns null when there is no controller or no context; otherwise casts the controller's
		// context to Activity.
		GameController con = GameController.getInstance();
		if (con == null)
			return null;
		Context context = con.getContext();
		if (context == null)
			return null;
		return (Activity) context;
	}
}
