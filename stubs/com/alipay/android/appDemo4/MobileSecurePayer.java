/*
 * Stand-in for the Alipay demo's payer (com.alipay.android.appDemo4.MobileSecurePayer), which hands an order
 * to Alipay's secure-pay plugin. Billing is not rebuilt: every order answers unpaid (resultStatus {6001}),
 * sent to the handler with the given what.
 */
package com.alipay.android.appDemo4;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	static final String UNPAID = "resultStatus={6001};memo={未支付};result={}";

	public boolean pay(String info, Handler handler, int what, Activity activity) {
		handler.obtainMessage(what, UNPAID).sendToTarget();
		return true;
	}
}
