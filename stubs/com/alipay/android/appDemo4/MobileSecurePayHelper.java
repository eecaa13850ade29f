/*
 * Stand-in for the Alipay demo's plugin helper (com.alipay.android.appDemo4.MobileSecurePayHelper), which
 * checks that Alipay's secure-pay plugin is installed. The plugin is MobileSecurePayer's stand-in, always here.
 */
package com.alipay.android.appDemo4;

import android.app.Activity;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Activity activity) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
