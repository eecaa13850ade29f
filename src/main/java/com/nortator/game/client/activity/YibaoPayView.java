/*
 * Fills the four Yibao charge options from the "fee_yibao" online config and reports taps on them.
 * It works like the UnionPay view but adds an optional tip per option. onFinishInflate wires the
 * buttons and calls updateFromOnlineConfig once. Each fee1..fee4 entry either shows gold, bonus
 * and a tagged cost button, or, when it has a "tip", shows only that tip and hides the rest.
 * onClick parses the button tag into the amount passed to the PayItemClickListener.
 */
package com.nortator.game.client.activity;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.core.util.JSONGetUtil;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.config.OnlineConfig;
import com.nortator.game.client.font.FontManager;

import org.json.JSONObject;

class YibaoPayView extends BaseViewObject implements View.OnClickListener {

    private Button charge1;
    private Button charge2;
    private Button charge3;
    private Button charge4;
    private PayItemClickListener listener;

    protected YibaoPayView(View root) {
        super(root);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Typeface coopblNum = FontManager.getInstance().getCoopblNum();
        charge1 = (Button) findViewById(R.id.chargeButton1);
        charge2 = (Button) findViewById(R.id.chargeButton2);
        charge3 = (Button) findViewById(R.id.chargeButton3);
        charge4 = (Button) findViewById(R.id.chargeButton4);
        charge1.setOnClickListener(this);
        charge2.setOnClickListener(this);
        charge3.setOnClickListener(this);
        charge4.setOnClickListener(this);
        charge1.setTypeface(coopblNum);
        charge2.setTypeface(coopblNum);
        charge3.setTypeface(coopblNum);
        charge4.setTypeface(coopblNum);
        updateFromOnlineConfig(coopblNum);
    }

    private void updateFromOnlineConfig(Typeface typeface) {
        // { "fee": "on", //是否使用在线配置
        // "fee1" ... "fee4": { "gold": 金币额度, "coast": 消费额度, "add": 额外赠送, "tip": 提示文字 }
        // }
        boolean usingConfig = false;
        JSONObject jsonObject = OnlineConfig.getJsonObject("fee_yibao");
        // The same switch rule applies: the config is used only when "fee" equals "on", ignoring
        // case; otherwise only the bonus labels are hidden.
        if (jsonObject != null && jsonObject.length() > 0) {
            String feeSwitch = JSONGetUtil.getStringValue(jsonObject, "fee");
            usingConfig = "on".equalsIgnoreCase(feeSwitch);
        }
        Resources res = getResources();
        Button[] buttons = {charge1, charge2, charge3, charge4};
        int[] resIds = {R.id.fee1, R.id.fee2, R.id.fee3, R.id.fee4};
        for (int i = 0; i < resIds.length; i++) {
            View container = findViewById(resIds[i]);
            TextView tipText, goldAdd;
            ImageView goldImage;
            TextView goldNum;
            // Only the bonus label is null-checked. gold_num, gold_img and fee_tip are used
            // directly, so every container must hold them when the config is on.
            goldAdd = (TextView) container.findViewById(R.id.gold_add);
            if (usingConfig) {
                goldNum = (TextView) container.findViewById(R.id.gold_num);
                goldImage = (ImageView) container.findViewById(R.id.gold_img);
                tipText = (TextView) container.findViewById(R.id.fee_tip);

                JSONObject feeObject = JSONGetUtil.getJSONObject(jsonObject, "fee" + (i + 1));
                if (feeObject != null && feeObject.length() > 0) {
                    String tipString = JSONGetUtil.getStringValue(feeObject, "tip");
                    // With no tip, this is a normal option. Gold, image, button and bonus are set
                    // VISIBLE explicitly, so the slot is shown whatever visibility the layout
                    // gives those views.
                    if (TextUtils.isEmpty(tipString)) {
                        tipText.setText(""); // reset at first.
                        String gold = JSONGetUtil.getStringValue(feeObject, "gold");
                        goldNum.setText(res.getString(R.string.gold_ch, gold));
                        goldNum.setVisibility(View.VISIBLE);
                        goldImage.setVisibility(View.VISIBLE);
                        if (goldAdd != null) {
                            String add = JSONGetUtil.getStringValue(feeObject, "add");
                            // isDigitsOnly accepts an empty string, so emptiness is checked first;
                            // "200" shows the bonus, while "0" hides it.
                            if (!TextUtils.isEmpty(add) && TextUtils.isDigitsOnly(add)
                                    && Integer.parseInt(add) > 0) {
                                goldAdd.setText(add);
                                goldAdd.setTypeface(typeface);
                                goldAdd.setVisibility(View.VISIBLE);
                            } else {
                                goldAdd.setVisibility(View.GONE);
                            }
                        }
                        String coast = JSONGetUtil.getStringValue(feeObject, "coast");
                        buttons[i].setText(res.getString(R.string.gold_rmb, coast));
                        // The cost string becomes the tag that onClick parses; e.g. "50" makes a
                        // tap report 50.
                        buttons[i].setTag(coast);
                        buttons[i].setVisibility(View.VISIBLE);
                    } else {
                        // With a tip, the option shows only that text. INVISIBLE keeps the space
                        // of the gold and the button in the layout, while GONE removes the bonus
                        // label. This code sets no tag on the hidden button.
                        tipText.setText(tipString);
                        if (goldAdd != null) {
                            goldAdd.setVisibility(View.GONE);
                        }
                        goldImage.setVisibility(View.INVISIBLE);
                        goldNum.setVisibility(View.INVISIBLE);
                        buttons[i].setVisibility(View.INVISIBLE);
                    }
                } else {
                    // A missing or empty feeN entry keeps the layout's defaults and only hides the
                    // bonus label.
                    if (goldAdd != null) {
                        goldAdd.setVisibility(View.GONE);
                    }
                }
            } else {
                if (goldAdd != null) {
                    goldAdd.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void setOnItemClickListener(PayItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            Object tag = v.getTag();
            if (tag != null) {
                String text = tag.toString();
                // Only non-empty, all-digit tags reach the listener; untagged buttons do nothing.
                if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
                    listener.onItemClick(this, v, Integer.parseInt(text));
                }
            }
        }
    }
}
