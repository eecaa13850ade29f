/*
 * Stand-in for the UnionPay UPOMP payment plugin's screen (com.unionpay.upomp.tbow.paymain). Billing is not
 * rebuilt: it shows the order it was given and answers unpaid. Its return button starts the caller's
 * activity (extra "packageName", in the package set with MyBaseActivity.setPackageName) with the extra "xml":
 * the result, an UpPay.Rsp whose respCode is not 0000.
 */
package com.unionpay.upomp.tbow;

import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unionpay.upomp.tbow.utils.MyBaseActivity;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class paymain extends MyBaseActivity {
	private static final String[] ORDER_KEYS = { "merchantId", "merchantOrderId", "merchantOrderTime",
			"merchantOrderAmt" };

	private String resultXml;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, String> order = parseOrder(getIntent().getStringExtra("xml"));
		String respCode = "9999";
		String respDesc = "未支付";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp>");
		xml.append("<application>UpPay.Rsp</application>");
		for (String key : ORDER_KEYS) {
			xml.append('<').append(key).append('>').append(order.containsKey(key) ? order.get(key) : "")
					.append("</").append(key).append('>');
		}
		xml.append("<respCode>").append(respCode).append("</respCode>");
		xml.append("<respDesc>").append(respDesc).append("</respDesc></upomp>");
		resultXml = xml.toString();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText("银联支付\n订单: " + order.get("merchantOrderId") + "\n金额: " + order.get("merchantOrderAmt")
				+ "\n" + respDesc);
		layout.addView(text);
		Button back = new Button(this);
		back.setText("返回");
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(back);
		setContentView(layout);
	}

	@Override
	public void finish() {
		String caller = getIntent().getStringExtra("packageName");
		if (caller != null && resultXml != null) {
			Intent intent = new Intent();
			intent.setClassName(packageName != null ? packageName : getPackageName(), caller);
			intent.putExtra("xml", resultXml);
			startActivity(intent);
			resultXml = null;
		}
		super.finish();
	}

	private static HashMap<String, String> parseOrder(String xml) {
		HashMap<String, String> order = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			String tag = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (event == XmlPullParser.TEXT && tag != null) {
					order.put(tag, parser.getText());
				} else {
					tag = null;
				}
			}
		} catch (Exception e) {
		}
		return order;
	}
}
