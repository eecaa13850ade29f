/*
 * Runs a recharge screen that collects a fee in a ChargePopup and pays it through a secure-pay
 * plugin. Dismissing the popup with the charge button pressed and a positive fee validates the
 * user id; startPay then checks the plugin, shows a progress dialog and asks WebInterface for an
 * order string. receiveData decodes that string and hands it to pay on the UI thread, which
 * launches MobileSecurePayer with mHandler as callback. The result reaches handleMessage, which
 * checks the signature, maps the status code to a message, and on success finishes the activity
 * once the dialog is closed. mProgress is the one shared progress dialog, closed before a new one
 * is shown.
 */
package com.alipay.android.appDemo4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.nortator.R;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.activity.BaseActivity;
import com.nortator.game.client.ui.ChargePopup;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝充值Activity
 * 
 */
public class AlixDemo extends BaseActivity implements DataListener, Handler.Callback, PopupWindow.OnDismissListener {
	private ProgressDialog mProgress;
	/**
	 * Created in onCreate with this activity as callback, so payment results sent through it
	 * arrive in handleMessage.
	 */
	private Handler mHandler;
	private static final int CONTEXT_ID_ORDERINFO = 1;
	private static boolean checkPlugin = true;

	/**
	 * 构造支付订单参数信息
	 * 
	 * @return
	 */
	String getOrderInfo() {
		// Each field is written as key="value" and joined with &, e.g. partner="..."&seller="...",
		// ending with the notify URL.
		String strOrderInfo = "partner=" + "\"" + PartnerConfig.PARTNER + "\"";
		strOrderInfo += "&";
		strOrderInfo += "seller=" + "\"" + PartnerConfig.SELLER + "\"";
		strOrderInfo += "&";
		strOrderInfo += "out_trade_no=" + "\"" + getOutTradeNo() + "\"";
		strOrderInfo += "&";
		strOrderInfo += "subject=" + "\"" + "98" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "body=" + "\"" + "1" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "total_fee=" + "\"" + "10.0" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "notify_url=" + "\"" + "http://merchant.example/pay/notify_url.php" + "\"";
		return strOrderInfo;
	}

	String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		key = "20111221081208";
		return key;
	}

	/**
	 * sign the order info.
	 * 
	 * @param signType
	 * @param content
	 * @return
	 */
	String sign(String signType, String content) {
		return Rsa.sign(content, PartnerConfig.RSA_PRIVATE);
	}

	/**
	 * get the sign type we use.
	 * 
	 * @return
	 */
	String getSignType() {
		return "sign_type=\"RSA\"";
	}

	String getCharset() {
		return "charset=\"utf-8\"";
	}

	/**
	 * If the plugin check fails, the flow stops here with any progress dialog closed; otherwise
	 * this activity is passed as the listener for the order-info request, tagged
	 * CONTEXT_ID_ORDERINFO.
	 */
	public void startPay(String uid, int payType, String fee, String taoCan) {
		if (checkPlugin) {
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
			if (!mspHelper.detectMobile_sp()) {
				closeProgress();
				return;
			}
		}
		closeProgress();
		mProgress = BaseHelper.showProgress(this, null, getString(R.string.pay_start), false, true);
		WebInterface.getInstance().requestAlipayOrderInfo(this, uid, payType, fee, taoCan, CONTEXT_ID_ORDERINFO);
	}

	public void pay(String info) {

		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		boolean isMobile_spExist = mspHelper.detectMobile_sp();

		if (!isMobile_spExist) {
			return;
		}

		if (!checkInfo()) {
			String str = "缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加";
			BaseHelper.showDialog(this, "提示", str, R.drawable.infoicon);
		} else {

			try {
				MobileSecurePayer msp = new MobileSecurePayer();
				// The what value 1 passed here is the only case handleMessage handles; on true the
				// progress dialog from startPay is replaced by a paying one.
				boolean bRet = msp.pay(info, mHandler, 1, this);

				if (bRet) {
					closeProgress();
					mProgress = BaseHelper.showProgress(this, null, "正在支付", false, true);
				}
			} catch (Exception ex) {
				Toast.makeText(AlixDemo.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 检查partner和seller是否已配置
	 *
	 */
	private boolean checkInfo() {
		String partner = PartnerConfig.PARTNER;
		String seller = PartnerConfig.SELLER;
		if (partner == null || partner.length() <= 0 || seller == null || seller.length() <= 0) {
			return false;
		}

		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			String strRet = (String) msg.obj;
			switch (msg.what) {
			case 1: {
				closeProgress();

				try {
					String memo = "memo=";
					// Worked example: for resultStatus={9000};memo={ok};result={...} the memo is
					// the text between memo= and ;result=, here {ok}; if ;result= is missing,
					// substring throws and the catch shows the raw string.
					int imemoStart = strRet.indexOf("memo=");
					imemoStart += memo.length();
					int imemoEnd = strRet.indexOf(";result=");
					memo = strRet.substring(imemoStart, imemoEnd);
					ResultChecker resultChecker = new ResultChecker(strRet);
					// Only a return of 1 is treated as a failed signature; any other value goes on
					// to status parsing.
					int retVal = resultChecker.checkSign();
					if (retVal == 1) {
						String strText = getResources().getString(R.string.check_sign_failed);

						BaseHelper.showDialog(AlixDemo.this, "提示", strText, android.R.drawable.ic_dialog_alert);
					} else {
						boolean success = false;
						String resultStatus = "";
						try {
							// The result is split on ; into a JSON object; if resultStatus is
							// missing it stays empty, no branch matches, and the extracted memo is
							// shown as is.
							JSONObject JsonObj = BaseHelper.string2JSON(strRet, ";");
							resultStatus = JsonObj.getString("resultStatus");
						} catch (JSONException e) {
						}

						// Codes are compared with their braces, e.g. {9000}, ignoring case; only
						// 9000 sets success.
						if (Constant.RESULT_STATUS_9000.equalsIgnoreCase(resultStatus)) {
							success = true;
							memo = this.getString(R.string.pay_status_9000);
						} else if (Constant.RESULT_STATUS_4000.equalsIgnoreCase(resultStatus)) {
							memo = this.getString(R.string.pay_status_4000);
						} else if (Constant.RESULT_STATUS_4001.equalsIgnoreCase(resultStatus)) {
							memo = this.getString(R.string.pay_status_4001);
						} else if (Constant.RESULT_STATUS_4003.equalsIgnoreCase(resultStatus)) {
							memo = this.getString(R.string.pay_status_4003);
						} else if (Constant.RESULT_STATUS_4004.equalsIgnoreCase(resultStatus)) {
							memo = this.getString(R.string.pay_status_4004);
						} else if (Constant.RESULT_STATUS_4005.equalsIgnoreCase(resultStatus)) {
							memo = this.getString(R.string.pay_status_4005);
						} else if (Constant.RESULT_STATUS_4006.equalsIgnoreCase(resultStatus)) {
							memo = this.getString(R.string.pay_status_4006);
						} else if (Constant.RESULT_STATUS_4010.equalsIgnoreCase(resultStatus)) {
							memo = this.getString(R.string.pay_status_4010);
						} else if (Constant.RESULT_STATUS_6000.equalsIgnoreCase(resultStatus)) {
							memo = this.getString(R.string.pay_status_6000);
						} else if (Constant.RESULT_STATUS_6001.equalsIgnoreCase(resultStatus)) {
							memo = this.getString(R.string.pay_status_6001);
						} else if (Constant.RESULT_STATUS_6002.equalsIgnoreCase(resultStatus)) {
							memo = this.getString(R.string.pay_status_6002);
						}

						AlertDialog dialog = BaseHelper.showDialog(AlixDemo.this, "提示", memo,
								R.drawable.infoicon);

						if (success) {
							onSuccess(dialog);
						}
					}
				} catch (Exception e) {
					BaseHelper.showDialog(AlixDemo.this, "提示", strRet, R.drawable.infoicon);
				}
			}
				break;
			}
		} catch (Exception e) {
		}

		return true;
	}

	void closeProgress() {
		// Exceptions from dismiss are swallowed, and then mProgress keeps its old reference
		// because the null assignment is skipped.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(this);
		View view = getContentView();
		// readParam uses chargePopup, which getContentView creates, so this order is required.
		readParam();
		chargePopup.show();
		setContentView(view);
	}
	
	private ChargePopup chargePopup;
	
	private View getContentView() {
		View view = this.getLayoutInflater().inflate(R.layout.charge_popup, null);
		view.findViewById(R.id.btn_notice).setVisibility(View.GONE);
		chargePopup = new ChargePopup(view);
		chargePopup.setOnDismissListener(this);
		return view;
	}
	
	private void readParam() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int fee = bundle.getInt("fee");
				chargePopup.setChargeFee(fee);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeProgress();
	}

	@Override
	public void onDismiss() {
		int fee = chargePopup.getChargeFee();
		// Closing without pressing charge, or with a fee of 0, ends the activity instead of
		// paying.
		if (chargePopup.isPressedCharge() && fee > 0) {
			callAlixPay(""+chargePopup.getChargeFee());
		} else {
			finish();
		}
	}
	
	private void callAlixPay(String name) {
		if (checkUid() && !TextUtils.isEmpty(name)) {
			String uid = UserInfo.getInstance().getUid();
			int account = 1;
			startPay(uid, account, name, name);
		}
	}
	
	private boolean checkUid() {
		boolean z = true;
		String uid = UserInfo.getInstance().getUid();
		// Rejects "0", null or empty, and any id with a non-digit such as "12a"; the emptiness
		// check comes first so null never reaches isDigitsOnly.
		if ("0".equals(uid) || TextUtils.isEmpty(uid) || !TextUtils.isDigitsOnly(uid)) {
			Toast.makeText(this, R.string.uid_error, Toast.LENGTH_LONG).show();
			z = false;
		}
		return z;
	}

	@Override
	protected void onFinish() {
	}
	


	static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
		Activity mcontext;

		AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	/**
	 * Defers finish until the user closes the result dialog, or finishes at once when there is no
	 * dialog.
	 */
	protected void onSuccess(AlertDialog dialog) {
			if (dialog != null) {
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						finish();
					};
				});
			} else {
				finish();
			}
	}

	@Override
	public void receiveData(DataHandler dataHandler) {
		if (dataHandler != null) {
			try {
				String msg = dataHandler.getSource();
				// Parsing starts at the first {, so any prefix is skipped; with no { the substring
				// call throws and the catch reports failure.
				JSONObject json = new JSONObject(msg.substring(msg.indexOf("{")));
				final String orderInfo = URLDecoder.decode(json.getString("msg"), "UTF-8");
				// Posted to the UI thread because pay shows dialogs, whatever thread delivered the
				// reply.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						pay(orderInfo);
					}
				});
			} catch (UnsupportedEncodingException e) {
				onOrderInfoFailed();
			} catch (JSONException e) {
				onOrderInfoFailed();
			} catch (RuntimeException e) {
				onOrderInfoFailed();
			}
		}
	}

	private void onOrderInfoFailed() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				closeProgress();
				Toast.makeText(AlixDemo.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
