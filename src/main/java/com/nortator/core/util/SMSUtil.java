/*
 * Sends SMS either through the system compose screen or directly through SmsManager, and shows an
 * error dialog when that fails. bindTel and resetPwd build fixed messages for the number in the
 * "bdsms" online config, or DEFAULT_ADDRESS when it is empty. Both first check a shared one-minute
 * throttle and the SIM state, then report the result with a toast and record an event through
 * RuntimeData.onEvent.
 */
package com.nortator.core.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.nortator.R;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.config.OnlineConfig;

import java.text.MessageFormat;

/**
 * 发送短信类
 */
public class SMSUtil {

	/**
	 * Fallback recipient used when the "bdsms" config value is empty.
	 */
	private static final String DEFAULT_ADDRESS = "012345678900";
	
	/**
	 * Shared by bindTel and resetPwd, so a submit in either blocks both for 60 seconds. It starts
	 * at 0, so the first call always passes.
	 */
	private static long lastSubmitTime;

	/**
	 * 发送短信，调用系统界面
	 * 
	 * @param context
	 * @param phoneNumber
	 * @param message
	 * @return
	 */
	public static boolean sendSms(Context context, String phoneNumber, String message) {
		Intent intent;
		boolean result;

		result = false;

		try {
			intent = new Intent(Intent.ACTION_SENDTO);

			if (TextUtils.isEmpty(phoneNumber)) {
				intent.setData(Uri.parse("smsto:"));
			} else {
				intent.setData(Uri.parse("smsto:" + phoneNumber));
				intent.putExtra("address", phoneNumber);// 目标号码
			}

			intent.putExtra("sms_body", message);

			// true only means the compose activity started; the user still decides whether to
			// send.
			context.startActivity(intent);

			result = true;
		} catch (ActivityNotFoundException e) {
			showSmsErrorDailog(context, phoneNumber, message);

			result = false;
		}

		return result;
	}

	/**
	 * 发送短信，后台发送
	 * 
	 * @param context
	 * @param phoneNumber
	 * @param message
	 * @return
	 */
	public static boolean sendSmsBackground(Context context, String phoneNumber, String message) {
		SmsManager smsManager;
		boolean result;

		result = false;

		try {
			smsManager = SmsManager.getDefault();

			// No sent or delivery intents are passed, so true only means the hand-off raised no
			// exception. Any exception, such as a missing SMS permission, leads to the dialog and
			// false.
			smsManager.sendTextMessage(phoneNumber, null, message, null, null);

			result = true;
		} catch (Exception e) {
			showSmsErrorDailog(context, phoneNumber, message);

			result = false;
		}

		return result;
	}

	private static void showSmsErrorDailog(Context context, String phoneNumber, String message) {
		String tipFormat;
		String tipMsg;
		AlertDialog.Builder builder;
		AlertDialog ad;

		tipFormat = context.getString(R.string.sms_bind_error);

		// In the string resource, {0} is the message text and {1} is the phone number.
		tipMsg = MessageFormat.format(tipFormat, message, phoneNumber);

		builder = new AlertDialog.Builder(context);
		builder.setMessage(tipMsg);
		builder.setNegativeButton(R.string.btn_close, null);

		ad = builder.create();

		ad.show();
	}

	public static boolean checkSimState(Context context) {
		boolean result;

		result = false;

		try {
			TelephonyManager telMgr;

			telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// Every state except SIM_STATE_ABSENT counts as usable, including unknown or locked
			// states.
			if (TelephonyManager.SIM_STATE_ABSENT != telMgr.getSimState()) {
				result = true;
			}
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * 绑定手机
	 * 
	 * @param context
	 */
	public static void bindTel(Context context) {
		String uid;
		
		// Example: a last submit 10000 ms ago gives 10000 < 60000, so the repeat tip is shown and
		// nothing is sent.
		if ((System.currentTimeMillis() - lastSubmitTime) < 60000) {
			//1分钟之内不能重复提交
			Toast.makeText(context, R.string.bind_repeat_tip, Toast.LENGTH_LONG).show();
			return;
		}
		
		// The time is set before the uid and SIM checks, so a rejected attempt also starts the
		// one-minute window.
		lastSubmitTime = System.currentTimeMillis();

		uid = UserInfo.getInstance().getUid();

		if (TextUtils.isEmpty(uid)) {
			// uid 无效
			Toast.makeText(context, R.string.bind_invalid, Toast.LENGTH_LONG).show();

			return;
		}
		
		if (!checkSimState(context)) {
			//没有SIM卡
			Toast.makeText(context, R.string.sms_invalid, Toast.LENGTH_LONG).show();
			
			return;
		}
		
		String serverNumber;
		String message;
		String autobddef;
		
		serverNumber = OnlineConfig.getString("bdsms");

		if (TextUtils.isEmpty(serverNumber)) {
			serverNumber = DEFAULT_ADDRESS;
		}

		// For example, uid "123" gives the message "bd123".
		message = "bd" + uid;
		
		autobddef = OnlineConfig.getString("autobd");
		boolean autobd;
		
		// Background sending is the default when "autobd" is absent. Any non-null value other than
		// "on", in any case, switches to the compose screen.
		autobd = true;
		
		if(null != autobddef) {
			autobd = "on".equalsIgnoreCase(autobddef);
		}
		
		boolean sendSuccess;
		
		if(autobd) {
			sendSuccess = sendSmsBackground(context, serverNumber, message);
		} else {
			sendSuccess = sendSms(context, serverNumber, message);
		}
		
		if(sendSuccess) {
			//可能成功发送
			Toast.makeText(context, R.string.bind_tip, Toast.LENGTH_LONG).show();
		}
		
		// The event is recorded once the checks pass, whether or not sending succeeded.
		RuntimeData.onEvent(context, "bind_mobile");
	}
	
	public static void resetPwd(Context context) {
		String serverNumber;
		String message;
		
		if ((System.currentTimeMillis() - lastSubmitTime) < 60000) {
			//1分钟之内不能重复提交
			Toast.makeText(context, R.string.bind_repeat_tip, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!checkSimState(context)) {
			//没有SIM卡
			Toast.makeText(context, R.string.sms_invalid, Toast.LENGTH_LONG).show();
			
			return;
		}
		
		serverNumber = OnlineConfig.getString("bdsms");

		if (TextUtils.isEmpty(serverNumber)) {
			serverNumber = DEFAULT_ADDRESS;
		}

		// Reset always sends the fixed text "m" in the background and needs no uid. Unlike
		// bindTel, the throttle time is set only after a successful hand-off.
		message = "m";
		
		if(sendSmsBackground(context, serverNumber, message)) {
			//可能成功发送
			lastSubmitTime = System.currentTimeMillis();
			
			Toast.makeText(context, R.string.resetpwd_tip, Toast.LENGTH_LONG).show();
		} else {
			String tipTemplate;
			String tip;
			
			tipTemplate = context.getString(R.string.resetpwd_fail_tip);
			// This template uses String.format placeholders, not MessageFormat, and takes the
			// recipient number.
			tip = String.format(tipTemplate, serverNumber);
			
			Toast.makeText(context, tip, Toast.LENGTH_LONG).show();
		}
		
		RuntimeData.onEvent(context, "reset_pwd");
	}
}
