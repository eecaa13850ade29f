/*
 * Launches the app's screens from static helpers: a few open a dedicated activity, and most build
 * a URL from the current user's uid and hand it to showWebViewActivity. showWebViewActivity checks
 * the URL, packs it into an intent and registers GameController as a one-shot background listener
 * before launching. That listener lives in one static slot, and onHandle fires and clears it;
 * BaseActivity.finish reaches onHandle through onFinish. Every launch goes through startActivity,
 * which first clears RuntimeData.recordLifeCycle, and BaseActivity sets the flag back to true in
 * finish and onStop.
 */
package com.nortator.game.client.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.resource.OnlineResource;
import com.nortator.game.client.web.WebInterface;

import java.net.MalformedURLException;
import java.net.URL;

public class ActivityUtil {

	/**
	 * Single static slot: a new registration replaces any pending one, and onHandle clears it, so
	 * each registration fires at most once.
	 */
	private static OnActivityBackground listener;

	public static void setOnActivityBackground(OnActivityBackground l) {
		listener = l;
	}

	/**
	 * Reached from BaseActivity.onFinish each time such an activity finishes; with no registration
	 * since the last call this does nothing.
	 */
	public static void onHandle() {
		if (listener != null) {
			listener.onActivityBackground();
			listener = null;
		}
	}

	public static void showAppAllianceActivity(Context context) {
		Intent intent = new Intent(context, UmengAppAllianceActivity.class);
		startActivity(context, intent);
	}

	public static void showMoreAppActivity(Context context) {
		Intent intent = new Intent(context, GameListActivity.class);
		startActivity(context, intent);
	}

	public static void showHelpCenterActivity(Context context) {
		// Same pattern in each web helper below: the current uid fills the %s of the path, and the
		// formatted result goes to the web view.
		String uid = UserInfo.getInstance().getUid();
		String url = WebInterface.getFormatUrl("/help?uid=%s", uid);
		showWebViewActivity(context, url);
	}

	public static void showUserCenterActivity(Context context) {
		String uid = UserInfo.getInstance().getUid();
		String url = WebInterface.getFormatUrl("/hall/grzx_index.php?uid=%s",
				uid);
		showWebViewActivity(context, url);
	}

	public static void showFeedbackActivity(Context context) {
		String uid = UserInfo.getInstance().getUid();
		String url = WebInterface
				.getFormatUrl("/hall/yhfk_index.php?uid=%s", uid);
		showWebViewActivity(context, url);
	}

	public static void showExchangeActivity(Context context) {
		String uid = UserInfo.getInstance().getUid();
		String url = WebInterface
				.getFormatUrl("/hall/gift_index.php?uid=%s", uid);
		showWebViewActivity(context, url);
	}

	public static void showTaskActivity(Context context) {
		String uid = UserInfo.getInstance().getUid();
		String url = WebInterface.getFormatUrl(
				"/hall/task_ermj_index.php?act=tasks&uid=%s", uid);
		showWebViewActivity(context, url);
	}

	public static void showChargeActivity(Context context) {
		Intent intent = new Intent(context, ChargeActivity.class);
		startActivity(context, intent);
	}

	public static void showWebChargeActivity(Context context) {
		String uid = UserInfo.getInstance().getUid();
		String url = WebInterface.getFormatUrl("/98pay/portal.php?uid=%s", uid);
		showWebViewActivity(context, url);
	}

	public static void showHonorActivity(Context context) {
		String uid = UserInfo.getInstance().getUid();
		String url = WebInterface.getFormatUrl(
				"/hall/jchd_index.php?act=show&type=myhonor&uid=%s", uid);
		// Extra text sent alongside the URL; if the lookup yields null or an empty string,
		// showWebViewActivity leaves it out of the intent.
		String weibo = OnlineResource.getInstance().getString(
				2, "rongyu");
		showWebViewActivity(context, url, weibo);
	}

	public static void showMarketActivity(Context context) {
		String uid = UserInfo.getInstance().getUid();
		String url = WebInterface.getFormatUrl(
				"/hall/market_index.php?act=items&uid=%s", uid);
		showWebViewActivity(context, url);
	}

	public static void showHuodongActivity(Context context) {
		Intent intent = new Intent(context, HuodongActivity.class);
		startActivity(context, intent);
	}

	public static void showFreeGoldActivity(Context context) {
		String uid = UserInfo.getInstance().getUid();
		String url = WebInterface.getFormatUrl(
				"/hall/freeChip.php?uid=%s", uid);
		showWebViewActivity(context, url);
	}

	public static void showWebViewActivity(Context context, String url) {
		// A null extra means no extra is added to the intent.
		showWebViewActivity(context, url, null);
	}

	public static void showWebViewActivity(Context context, String url,
			String weibo) {
		// Logged before validation, so URLs that are then rejected still show up in the log.
		RuntimeData.log("WebView", url);

		// Constructing a java.net.URL only checks the form, such as a known protocol; a malformed
		// URL returns quietly without starting anything or registering the listener.
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			return;
		}

		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		// TextUtils.isEmpty is true for both null and "", so the extra is either present and
		// non-empty or absent.
		if (!TextUtils.isEmpty(weibo)) {
			intent.putExtra("weibo", weibo);
		}
		// Registered right before launch, so the next onHandle call, made when a BaseActivity
		// finishes, notifies GameController.
		setOnActivityBackground(GameController.getInstance());
		startActivity(context, intent);
	}

	public static void startActivity(Context context, Intent intent) {
		// Cleared before every launch; BaseActivity puts it back to true in finish and in onStop.
		RuntimeData.recordLifeCycle = false;
		context.startActivity(intent);
	}

	/**
	 * Callback that onHandle runs once and then drops.
	 */
	public interface OnActivityBackground {
		void onActivityBackground();
	}
}
