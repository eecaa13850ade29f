/*
 * Stand-in for the Alipay demo's UI helper (com.alipay.android.appDemo4.BaseHelper): the progress and
 * message dialogs and the "key=value" splitter this program calls.
 */
package com.alipay.android.appDemo4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHelper {

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	public static AlertDialog showDialog(Activity activity, String title, String message, int icon) {
		return new AlertDialog.Builder(activity).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** "a=1;b=2" split by sep into {"a":"1","b":"2"}; a part without '=' is skipped */
	public static JSONObject string2JSON(String str, String sep) throws JSONException {
		JSONObject json = new JSONObject();
		for (String part : str.split(sep)) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				json.put(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		return json;
	}
}
