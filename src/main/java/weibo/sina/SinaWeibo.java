/*
 * Posts text and an optional image to Sina Weibo through the Wyx SDK. sendFeed checks for a
 * session key: without one it opens the SDK login web view, and a Handler posts the feed only when
 * the login message code is 1; with one it posts at once. The activity is finished on either path.
 * sendFeedOnly parses the JSON reply and either reports the share to GameController with the uid
 * and session key, or shows the failure toast.
 */
package weibo.sina;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.nortator.R;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.weiyouxi.android.sdk.Wyx;
import com.weiyouxi.android.sdk.util.WyxAsyncRunner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博
 */
public class SinaWeibo {

	private static final String TAG = "SinaWeibo";

	public static void login(Handler handler) {
		Wyx.getInstance().openLoginWebView(handler);
	}

	/**
	 * 发送微博
	 * 
	 * @param activity
	 * @param content
	 * @param image
	 */
	public static void sendFeed(final Activity activity, final String content, final byte[] image) {
		// Read here, while the activity is still alive, because the activity is finished before
		// the reply arrives.
		String error = activity.getString(R.string.share_weibo_fail);
		String session = Wyx.getInstance().getSessionKey();
		if (TextUtils.isEmpty(session)) {
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					String errMsg = error;
					// Only code 1 leads to posting; any other code shows the failure toast.
					switch (msg.what) {
					case 1:
						// 微博登陆成功，开始发送微博
						sendFeedOnly(content, image, errMsg);
						break;
					default:
						// 登陆失败
						GameController.getInstance().showToast(errMsg);
						break;
					}
					activity.finish();
				}
			};

			login(handler);
		} else {
			// Finished before posting, since the reply handler never uses the activity.
			activity.finish();
			// 已经登陆，不用再登陆
			sendFeedOnly(content, image, error);
		}

	}

	private static void sendFeedOnly(final String content, final byte[] image, final String error) {
		Wyx.getInstance().sendFeed(content, image, 0, new WyxAsyncRunner.RequestListener() {

			@Override
			public void onComplete(String json) {
				if (RuntimeData.LOG_ENABLE) {
					Log.d(TAG, "sendFeed response:" + json);
				}
				// Stays false when the reply has neither key or is not valid JSON, so both count
				// as failure.
				boolean succ = false;
				try {
					JSONObject obj = new JSONObject(json);
					if (obj.has("error_code")) {
						succ = false;
					} else if (obj.has("id")) {
						succ = true;
					}

				} catch (JSONException e) {
					succ = false;
				}

				if (succ) {
					String wtype = "sina";
					String wname = getUid();
					String wtoken = getSessionKey();
					GameController.getInstance().requestShareWeibo(wtype, wname, wtoken);
				} else {
					GameController.getInstance().showToast(error);
				}

			}

		});

	}

	public static String getSessionKey() {
		return Wyx.getInstance().getSessionKey();
	}

	public static String getUid() {
		return Wyx.getInstance().getCurrentUserId();
	}

}
