/*
 * Previews what a pending charge would give the player in the VIP system and records whether the
 * charge button was pressed. The caller sets a tip and then the fee; the fee is added to the
 * user's current vip value, the level at that total is looked up, and the level badge, the
 * animated CircleProgressBar and a tip text are filled from the difference between the two levels.
 * Pressing charge sets a flag and dismisses the popup, and the caller reads that flag once through
 * isPressedCharge.
 */
package com.nortator.game.client.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.VipLevel;
import com.nortator.game.client.bean.VipLevelBean;
import com.nortator.game.client.font.FontManager;

import java.text.MessageFormat;

public class ChargePopup extends BasePopupView {
	
	private boolean isCharge;
	private Button btnCharge;
	private TextView tvChargePopupTip;
	private String chargeTip;
	private int chargeFee;
	
	/**进度*/
	private CircleProgressBar circleProgressBar;
	/**裁切的vip背景*/
	private ImageView circleBg;
	/**vip标志*/
	private ImageView ivVipFlag;
	/**vip等级*/
	private TextView tvVipLevel;
	
	public ChargePopup(View root) {
		super(root);
		// The root view is made invisible as soon as the popup is built.
		root.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		Typeface wending = FontManager.getInstance().getWending();
		
		// -1 marks that no fee has been set yet, so the first setChargeFee with any other value
		// always builds the UI.
		chargeFee = -1;
		
		btnCharge = (Button) findViewById(R.id.btn_charge);
		btnCharge.setOnClickListener(this);
		btnCharge.setTypeface(wending);
		
		TextView title = (TextView) findViewById(R.id.popupTitle);
		title.setTypeface(wending);
		
		circleBg = (ImageView) findViewById(R.id.circleBg);
		circleProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressBar);
		
		ivVipFlag = (ImageView) findViewById(R.id.iv_vip_my);
		tvVipLevel = (TextView) findViewById(R.id.tv_vip_my);
		tvChargePopupTip = (TextView) findViewById(R.id.chargePopupTip);
	}
	
	@Override
	protected void onShow () {
		// Each showing starts unpressed, so a press from an earlier showing is not reported again.
		isCharge = false;
	}
	
	public int getChargeFee () {
		return chargeFee;
	}
	
	/**
	 * The UI is rebuilt only when the fee changes; setting the same fee again, or a new tip alone,
	 * leaves the text unchanged, so setChargeTip must come before setChargeFee.
	 */
	public void setChargeFee (int fee) {
		if (this.chargeFee != fee) {
			this.chargeFee = fee;
			initUI();
		}
	}
	
	public void setChargeTip (String tip) {
		this.chargeTip = tip;
	}
	
	public boolean isPressedCharge () {
		// Read and reset: after one press, the first call returns true and any later call returns
		// false.
		boolean charge = isCharge;
		isCharge = false;
		return charge;
	}
	
	
	private void initUI () {
		int vip = UserInfo.getInstance().getVip();
		VipLevelBean currentLevel = VipLevel.getVipLevelInfo(vip);
		
		// vip now holds the total after charging; for example, 120 now plus a fee of 30 gives 150,
		// and nextLevel is the level looked up for 150.
		vip += chargeFee;
		VipLevelBean nextLevel = VipLevel.getVipLevelInfo(vip);
		if (vip > 0 && null != nextLevel) {
			int vipType = nextLevel.type;
			int vipLevel = nextLevel.level;
			// Type 3 shows no number; types 1, 2 and 3 each pick an icon and circle background,
			// and any other type keeps the previous images.
			if (vipType != 3) {
				tvVipLevel.setText(vipLevel + "");
			} else {
				tvVipLevel.setText("");
			}
			if (vipType == 1) {
				ivVipFlag.setImageResource(R.drawable.vip);
				circleBg.setImageResource(R.drawable.vip_level_bg_v);
			} else if (vipType == 2) {
				ivVipFlag.setImageResource(R.drawable.diamond);
				circleBg.setImageResource(R.drawable.vip_level_bg_d);
			} else if (vipType == 3) {
				ivVipFlag.setImageResource(R.drawable.crown);
				circleBg.setImageResource(R.drawable.vip_level_bg_c);
			}
			// The maximum is one past the level's end; for a level ending at 199 the max is 200,
			// so a total of 150 fills three quarters of the ring. CircleProgressBar ignores
			// progress above the max.
			circleProgressBar.setProgressMax(nextLevel.end + 1);
			circleProgressBar.setProgress(vip);
		} else {
			// When no level is found or the total is not above zero, level 0 is shown with a fixed
			// 300-of-360 arc.
			tvVipLevel.setText("0");
			circleProgressBar.setProgressMax(360);
			circleProgressBar.setProgress(300);
		}
		
		StringBuilder builder = new StringBuilder();
		// Only a move to a level with a higher start counts as a level-up; otherwise, including
		// when either lookup returned null, tip5 reports the fee and the new total.
		if (null != currentLevel && null != nextLevel && nextLevel.start > currentLevel.start) {
			String tip = MessageFormat.format(getContext().getString(R.string.vipLevelTip1), 
					chargeFee, nextLevel.name);
			builder.append(tip);
			if (nextLevel.score > 0) {
				// Each perk line shows the gain; for example, a score of 500 at the next level
				// against 200 now yields 300. A perk is left out when the next level's value is
				// zero or less.
				tip = MessageFormat.format(getContext().getString(R.string.vipLevelTip2), 
						nextLevel.score - currentLevel.score);
				builder.append(tip);
			}
			if (nextLevel.salary > 0) {
				tip = MessageFormat.format(getContext().getString(R.string.vipLevelTip3), 
						nextLevel.salary - currentLevel.salary);
				builder.append(tip);
			}
			if (nextLevel.gift > 0) {
				tip = MessageFormat.format(getContext().getString(R.string.vipLevelTip4), 
						nextLevel.gift - currentLevel.gift);
				builder.append(tip);
			}
		} else {
			String tip = MessageFormat.format(getContext().getString(R.string.vipLevelTip5), chargeFee, vip);
			builder.append(tip);
		}
		// chargeTip is appended after the computed text.
		if (!TextUtils.isEmpty(chargeTip)) {
			builder.append(chargeTip);
		}
		tvChargePopupTip.setText(builder.toString());
	}
	
	@Override
	public void onClick (View v) {
		if (v == btnCharge) {
			isCharge = true;
			dismiss();
		} else {
			// Any other click clears the flag before the base class handles it.
			isCharge = false;
			super.onClick(v);
		}
	}
}
