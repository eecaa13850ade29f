/*
 * Stand-in for the UnionPay UPOMP plugin's base activity (com.unionpay.upomp.tbow.utils.MyBaseActivity):
 * only the package-name setting this program calls; paymain returns to that package.
 */
package com.unionpay.upomp.tbow.utils;

import android.app.Activity;

public class MyBaseActivity extends Activity {
	protected static String packageName;

	public static void setPackageName(String name) {
		packageName = name;
	}
}
