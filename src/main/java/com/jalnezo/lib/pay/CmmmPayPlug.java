/*
 * Reads an app id, app key and an ordered list of pay codes from an XML resource, then after a
 * one-second delay registers them with the purchase SDK and starts its initialization. Callers
 * look up a pay code by index and pass it with an order id to launchSdkOrder, which posts the
 * order to the handler. The SDK reports the outcome to onBillingFinish, which maps result codes to
 * success, cancel or error on the CmmmPayListener, or to toasts when no listener is set. The
 * handler, context and progress dialog are shared by these paths.
 */
package com.jalnezo.lib.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cn.pelletia.nanive.crossplatform.LogUtil;

import com.nortator.game.client.mah.R;

import java.util.ArrayList;
import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.xmlpull.v1.XmlPullParser;

public class CmmmPayPlug implements OnPurchaseListener {
	private static final String TAG = "CmmmPayPlug";
	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that
	 * builds this object; construction must happen on a thread that has one, normally the main
	 * thread.
	 */
	private Handler handler = new Handler();
	private String appId;
	private String appKey;
	private Context context;
	/**
	 * Stays null when the config has no paycode element; positions in this list are the pay point
	 * numbers used by AchiveMMPaycode and payFee.
	 */
	private ArrayList<String> paycodeList;
	private ProgressDialog dialog;
	private CmmmPayListener listener;
	
	public interface CmmmPayListener{
		public void onPaySuccess();
		public void onPayCancel();
		public void onPayError(String errMsg);
	}
	
	public CmmmPayPlug(Context context, CmmmPayListener cmmmListener){
		listener = cmmmListener;
		this.context = context;
		// Parsing happens synchronously here, but SDK setup is deferred through the handler, so
		// the SDK is not ready when the constructor returns.
		initAppInfo();
	}
	
	public void close(){
		// Tasks posted earlier to the handler still run afterwards and read these fields.
		dialog = null;
		context = null;
	}
	
	private void initAppInfo(){
		
		try {
			// Each paycode element starts a new list, and each code element after it appends one
			// entry in document order; a code before any paycode hits the null list, and that
			// exception lands in the catch below.
			XmlResourceParser xrp = context.getResources().getXml(R.xml.pay_config_cmmm);
			int event = xrp.getEventType();
			while (event!=XmlPullParser.END_DOCUMENT) {
				switch (event) {
				
				case XmlPullParser.START_TAG:  
					String tagName = xrp.getName();
					if("appid".equals(tagName)){
						appId = xrp.nextText();
					}else if("appkey".equals(tagName)){
						appKey = xrp.nextText();
					}else if("paycode".equals(tagName)){
						paycodeList = new ArrayList<String>();
					}else if("code".equals(tagName)){
						paycodeList.add(xrp.nextText());
					}
					break;
				}
				event = xrp.next();
			}
			xrp.close();
		} catch (Exception e) {
			Toast.makeText(context, "配置异常(cmmm)", Toast.LENGTH_SHORT).show();
			LogUtil.log(e);
			// Returning here skips SDK setup entirely, so a malformed config leaves the SDK
			// uninitialized.
			return;
		}
		
		// With no pay codes there is nothing to order, so SDK setup is skipped.
		if(paycodeList==null || paycodeList.isEmpty()){
			Toast.makeText(context, "没有支付点配置", Toast.LENGTH_SHORT).show();
		}else{
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					initSDK();					
				}
			}, 1000);
		}
				
	}
	
	private void initSDK(){
		// The two calls are guarded separately so init is still attempted even when setAppInfo
		// throws.
		try {
			Purchase.getInstance().setAppInfo(appId, appKey);
		} catch (Exception e) {
			e.printStackTrace();
			toastOnUiThread("系统异常");
		}
		
		try {
			// Passes this object as the listener, so onInitFinish and the download and apply
			// callbacks below arrive here.
			Purchase.getInstance().init(context, this);
		} catch (Exception e) {
			e.printStackTrace();
			toastOnUiThread("系统初始化异常");
			dismissProgressDialog();
		}
	}
	
	
	
	private void showProgressDialog(int resId){
		String content = context.getString(resId);
		// The first call creates a non-cancelable dialog titled with the app name; later calls
		// reuse it, only swapping the message and showing it again.
		if(dialog==null){
			String title = context.getString(R.string.app_name);
			dialog = ProgressDialog.show(context, title, content,false,false);
		}else{
			dialog.setMessage(content);
			dialog.show();
		}
	}
	
	private void dismissProgressDialog(){
		if(dialog!=null){
			// Dismissal is posted so it runs on the handler thread even when called from an SDK
			// callback; the catch also absorbs the case where close cleared the dialog before the
			// post ran.
			handler.post(new Runnable() {
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						LogUtil.log(e);
					}
				}
			});
		}
	}
	
	private void toastOnUiThread(final String message){
		if(!TextUtils.isEmpty(message)){
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	public String AchiveMMPaycode(int code){
		// Out-of-range indexes, including negatives, give an empty string instead of throwing;
		// with three codes, index 3 returns an empty string.
		if(code>=0 && code<paycodeList.size())
			return paycodeList.get(code);
		else
			return "";
		
	}
	
	public void payFee(int code){
		if(paycodeList == null){
			toastOnUiThread("系统异常(1)");
		}else if(code<0 || code>=paycodeList.size()){
			toastOnUiThread("该支付点不支持");
		}
	}
		
	
	
	
	// 下载版权声明文件之前
	@Override
	public void onBeforeDownload() {
		LogUtil.log(TAG, "下载版权声明文件之前");
	}
	


	// 下载版权声明文件完成
	@Override
	public void onAfterDownload() {
		LogUtil.log(TAG, "下载版权声明文件完成之后");
	}

	// 申请安全凭证之前
	@Override
	public void onBeforeApply() {
		LogUtil.log(TAG, "申请安全凭证之前");
	}

	// 申请安全凭证完成
	@Override
	public void onAfterApply() {
		LogUtil.log(TAG, "申请安全凭证之后");
	}
	
	/**
	 * The order is posted to the handler with quantity 1 and isAsyn false; exceptions are only
	 * printed, so a failure here produces no listener callback.
	 */
	public void launchSdkOrder(final String payCode, final String orderId) {
		LogUtil.log(TAG, "统一平台订单号=%s", orderId);
		
		handler.post(new Runnable() {
			public void run() {
				boolean isAsyn = false;
				try {
					Purchase.getInstance().order(context, payCode, 1, orderId, isAsyn, CmmmPayPlug.this);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});
		
	}

	// 计费结果返回
	@Override
	public void onBillingFinish(String code, HashMap<String, Object> arg1) {
		LogUtil.log(TAG, "订购结果，code=%s", code);
		// Dismissed before branching so every result code closes the dialog.
		dismissProgressDialog();
		
		// Codes are compared as strings; anything other than the cancel code and the three success
		// codes falls to the error branch.
		if ("1030008".equals(code)) {
			if(listener!=null)listener.onPayCancel();
		}else if ("1030000".equals(code) || "1020000".equals(code)|| "1090003".equals(code) ) {
			//计费中和计费成功都按成功处理
			if(listener!=null){
				listener.onPaySuccess();
			}else{				
				// Without a listener, success becomes a long toast after 2000 ms and the dialog is
				// dismissed directly; the catch covers a null or already dismissed dialog.
				handler.postDelayed(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(context, R.string.info_pay_success, Toast.LENGTH_LONG).show();						
						try {
							dialog.dismiss();
						} catch (Exception e) {
							LogUtil.log(e);
						}
						LogUtil.log(TAG, "queryUserGift");					
					}
				}, 2000);
			}
		} else {
			// Purchase.getReason turns the result code into the message passed on.
			String errInfo = Purchase.getReason(code);
			
			if(listener!=null){
				listener.onPayError(errInfo);
			}else{
				toastOnUiThread(errInfo);				
			}
		}
	}

	// SDK初始化结果返回
	@Override
	public void onInitFinish(String code) {
		LogUtil.log(TAG, "SDK初始化结束");
		// Only closes the dialog; the init result code is not inspected.
		dismissProgressDialog();

	}

	@Override
	public void onQueryFinish(String code, HashMap<String, Object> arg1) {

	}

	@Override
	public void onUnsubscribeFinish(String code) {

	}

}
