/*
 * Binds a layout with four charge buttons and four fee rows and fills them from the "fee_alipay"
 * online config. onFinishInflate finds the buttons, gives them the numeric typeface and then runs
 * updateFromOnlineConfig. A button gets its amount as a tag only when its slot is configured. Taps
 * are reported to a PayItemClickListener with that amount, so buttons without a tag do nothing.
 */
package com.nortator.game.client.activity;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.core.util.JSONGetUtil;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.config.OnlineConfig;
import com.nortator.game.client.font.FontManager;

import org.json.JSONObject;

class AliPayView extends BaseViewObject implements View.OnClickListener {

	/**
	 * Kept in slot order; position i lines up with row fee(i+1) and config key "fee"+(i+1).
	 */
	private Button charge1, charge2, charge3, charge4;
	private PayItemClickListener listener;

	protected AliPayView(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		Typeface typefaceNum = FontManager.getInstance().getCoopblNum();

		charge1 = (Button) findViewById(R.id.chargeButton1);
		charge2 = (Button) findViewById(R.id.chargeButton2);
		charge3 = (Button) findViewById(R.id.chargeButton3);
		charge4 = (Button) findViewById(R.id.chargeButton4);

		charge1.setOnClickListener(this);
		charge2.setOnClickListener(this);
		charge3.setOnClickListener(this);
		charge4.setOnClickListener(this);

		charge1.setTypeface(typefaceNum);
		charge2.setTypeface(typefaceNum);
		charge3.setTypeface(typefaceNum);
		charge4.setTypeface(typefaceNum);

		updateFromOnlineConfig(typefaceNum);
	}

	private void updateFromOnlineConfig(Typeface typefaceNum) {
		// Stays false unless the config object exists, is non-empty and its "fee" value equals
		// "on" ignoring case. While false, every bonus label is hidden and the buttons keep their
		// layout text and get no tag.
		boolean feeKey = false;

		JSONObject feeAlipay = OnlineConfig.getJsonObject("fee_alipay");
		if (feeAlipay != null && feeAlipay.length() > 0) {
			String fee = JSONGetUtil.getStringValue(feeAlipay, "fee");
			feeKey = "on".equalsIgnoreCase(fee);
		}

		Resources res = getResources();
		// These two arrays must stay aligned: index i pairs charge[i] with row feeRes[i] and JSON
		// key "fee"+(i+1), so i=0 reads "fee1".
		Button[] charge = new Button[] { charge1, charge2, charge3, charge4 };
		int[] feeRes = new int[] { R.id.fee1, R.id.fee2, R.id.fee3, R.id.fee4 };

		for (int i = 0; i < feeRes.length; i++) {
			View feeItem = findViewById(feeRes[i]);
			// May be null when a row has no gold_add view, so each use below checks it first.
			TextView textAdd = (TextView) feeItem.findViewById(R.id.gold_add);
			if (feeKey) {
				TextView textGold = (TextView) feeItem
						.findViewById(R.id.gold_num);
				// feeAlipay cannot be null here, because feeKey is only true after feeAlipay
				// passed its null check.
				JSONObject feeJson = JSONGetUtil.getJSONObject(feeAlipay, "fee"
						+ (i + 1));
				if (feeJson != null && feeJson.length() > 0) {
					String gold = JSONGetUtil.getStringValue(feeJson, "gold");
					textGold.setText(res.getString(R.string.gold_ch, gold));

					if (textAdd != null) {
						String add = JSONGetUtil.getStringValue(feeJson, "add");
						// The bonus shows only for a positive digit string: "500" shows 500, while
						// "", "0" or "abc" hide the label. isDigitsOnly runs before parseInt, so a
						// non-digit value never reaches the parse.
						if (TextUtils.isEmpty(add)
								|| !TextUtils.isDigitsOnly(add)
								|| Integer.parseInt(add) <= 0) {
							textAdd.setVisibility(View.GONE);
						} else {
							textAdd.setText(add);
							textAdd.setTypeface(typefaceNum);
						}
					}

					// The raw "coast" string becomes the tag; onClick parses it later, so a
					// non-digit value leaves the button inert.
					String coast = JSONGetUtil.getStringValue(feeJson, "coast");
					charge[i].setText(res.getString(R.string.gold_rmb, coast));
					charge[i].setTag(coast);
				} else {
					if (textAdd != null) {
						textAdd.setVisibility(View.GONE);
					}
				}
			} else {
				if (textAdd != null) {
					textAdd.setVisibility(View.GONE);
				}
			}

		}
	}

	protected void setOnItemClickListener(PayItemClickListener l) {
		this.listener = l;
	}

	@Override
	public void onClick(View v) {
		// Reports only when a listener is set and the tag is a non-empty digit string: a tag of
		// "30" gives onItemClick(this, v, 30).
		if (listener != null) {
			Object obj = v.getTag();
			if (obj != null) {
				String tag = obj.toString();
				if (!TextUtils.isEmpty(tag) && TextUtils.isDigitsOnly(tag)) {
					listener.onItemClick(this, v, Integer.parseInt(tag));
				}
			}
		}
	}

}
