/*
 * Implements a charge screen around an inflated root view. On inflate it draws the user's VIP
 * ring, badge and tips toward the next level, wires the close, history, other-channel and
 * union-pay buttons, and attaches a UnionPayView whose item clicks launch UnionPayActivity with
 * the chosen fee. The history and other-channel buttons open web pages built from the user's uid,
 * but only after checkUid accepts it. When a data handler with CONTEXTID_USERINFO arrives, the VIP
 * area is redrawn through post. A ChargePopup is inflated from a ViewStub on first use, and when
 * it is dismissed after its charge button was pressed, its fee goes to the overridable onCharge
 * hook.
 */
package com.nortator.game.client.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nortator.R;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.VipLevel;
import com.nortator.game.client.bean.VipLevelBean;
import com.nortator.game.client.ui.ChargePopup;
import com.nortator.game.client.ui.CircleProgressBar;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;

import java.text.MessageFormat;

public class ChargeView extends BaseViewObject implements DataListener, View.OnClickListener, PayItemClickListener, PopupWindow.OnDismissListener {

	/**
	 * Context id that receiveData matches; handlers with any other id are ignored.
	 */
	private static final int CONTEXTID_USERINFO = 1;
	protected RadioButton btnChargeHistroy;
	protected RadioButton btnChargeMore;
	protected RadioButton btnChargeUnion;
	protected Button btnClose;
	protected ViewFlipper payFlipper;

	protected UnionPayView unionPayView;
	protected ChargePopup chargePopup;

	public ChargeView(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		// Runs before the buttons are looked up; updateVipLevelUI finds its own views and skips
		// any the layout lacks.
		updateVipLevelUI();
		payFlipper = (ViewFlipper) findViewById(R.id.charge_body);

		btnClose = (Button) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(this);

		btnChargeHistroy = (RadioButton) findViewById(R.id.btnChargeHis);
		btnChargeHistroy.setOnClickListener(this);

		btnChargeMore = (RadioButton) findViewById(R.id.btnChargeMore);
		btnChargeMore.setOnClickListener(this);

		btnChargeUnion = (RadioButton) findViewById(R.id.btnChargeUnion);
		btnChargeUnion.setOnClickListener(this);
		View view = findViewById(R.id.charge_union);
		// The union-pay section is optional in the layout; without it unionPayView stays null, so
		// no parent in onItemClick matches it.
		if (view != null) {
			unionPayView = new UnionPayView(view);
			unionPayView.setOnItemClickListener(this);
		}
	}

	/**
	 * Rebuilds the badge, level text, progress ring and two tip lines from the current vip value.
	 * Each view group is null-checked, so a layout without them is left alone.
	 */
	protected void updateVipLevelUI() {
		int vip = UserInfo.getInstance().getVip();
		VipLevelBean currentLevel = VipLevel.getVipLevelInfo(vip);

		CircleProgressBar circleProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressBar);
		TextView tvVipLevel = (TextView) findViewById(R.id.tv_vip_my);
		if (circleProgressBar != null && tvVipLevel != null) {
			// A null currentLevel, meaning vip has no level entry, takes the same fallback as vip
			// 0.
			if (vip > 0 && currentLevel != null) {
				ImageView circleBg = (ImageView) findViewById(R.id.circleBg);
				ImageView ivVipFlag = (ImageView) findViewById(R.id.iv_vip_my);
				int vipType = currentLevel.type;
				int vipLevel = currentLevel.level;
				// Type 3 shows only its crown icon and no level number.
				if (vipType != 3) {
					tvVipLevel.setText("" + vipLevel);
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
				// The ring runs from 0 to end + 1. For example, with end 99 and vip 99 it shows 99
				// of 100.
				circleProgressBar.setProgressMax(currentLevel.end + 1);
				circleProgressBar.setProgress(vip);
			} else {
				// With no level, the ring is a fixed 300 of 360 and the text reads 0.
				tvVipLevel.setText("0");
				circleProgressBar.setProgressMax(360);
				circleProgressBar.setProgress(300);
			}
		}

		TextView tvVipLevelTip1 = (TextView) findViewById(R.id.vip_tip1);
		TextView tvVipLevelTip2 = (TextView) findViewById(R.id.vip_tip2);
		if (tvVipLevelTip1 != null && tvVipLevelTip2 != null) {
			String tip1 = "";
			String tip2 = "";
			VipLevelBean nextLevel = VipLevel.getNextLevelInfo(vip);
			if (nextLevel != null) {
				// The first tip gives the points still needed and the next level's name. For
				// example, start 500 and vip 320 give 180.
				tip1 = MessageFormat.format(getResources().getString(R.string.vipLevelTip1), (nextLevel.start - vip), nextLevel.name);
				// Each bonus line is added only when the next level grants that bonus, and it
				// shows the gain over the current level (zero when there is none). For example,
				// next score 50 against current 20 adds a line with 30.
				if (nextLevel.score > 0) {
					tip2 += MessageFormat.format(getResources().getString(R.string.vipLevelTip2), (nextLevel.score - (currentLevel != null ? currentLevel.score : 0)));
				}
				if (nextLevel.salary > 0) {
					tip2 += MessageFormat.format(getResources().getString(R.string.vipLevelTip3), (nextLevel.salary - (currentLevel != null ? currentLevel.salary : 0)));
				}
				if (nextLevel.gift > 0) {
					tip2 += MessageFormat.format(getResources().getString(R.string.vipLevelTip4), (nextLevel.gift - (currentLevel != null ? currentLevel.gift : 0)));
				}
			}
			tvVipLevelTip1.setText(tip1);
			tvVipLevelTip2.setText(tip2);
		}
	}

	@Override
	public void receiveData(DataHandler dataHandler) {
		// The redraw is posted so it runs on the view's UI thread, whatever thread delivers the
		// data.
		if (dataHandler != null && dataHandler.getContextId() == CONTEXTID_USERINFO) {
			post(new Runnable() {
				public void run() {
					updateVipLevelUI();
				}
			});
		}
	}

	public void onClick(View v) {
		if (v == btnClose) {
			finish();
		} else if (v == btnChargeHistroy) {
			// These radio buttons act as one-shot actions, so they are unchecked at once instead
			// of staying selected.
			btnChargeHistroy.setChecked(false);
			showWeb("/98pay/index.php?act=history&uid=%s");
			RuntimeData.onEvent(getContext(), "ChargeActivity", "Histroy");
		} else if (v == btnChargeMore) {
			btnChargeMore.setChecked(false);
			showWeb("/98pay/portal.php?uid=%s");
			RuntimeData.onEvent(getContext(), "ChargeActivity", "Other");
		} else if (v == btnChargeUnion) {
			// Child 0 of the flipper is the union-pay body. It is switched in and its button
			// rechecked only when another child is showing.
			if (payFlipper.getDisplayedChild() != 0) {
				payFlipper.setDisplayedChild(0);
				btnChargeUnion.setChecked(true);
			}
			RuntimeData.onEvent(getContext(), "ChargeActivity", "Union");
		}
	}

	@Override
	public void onItemClick(BaseViewObject parent, View view, int fee) {
		// Fees below 1 are ignored.
		if (fee < 1) {
			return;
		}
		if (parent == unionPayView) {
			Intent intent = new Intent(getContext(), UnionPayActivity.class);
			intent.putExtra("fee", fee);
			intent.putExtra("from", "98pk");
			ActivityUtil.startActivity(getContext(), intent);
		}
	}

	@Override
	public void onDismiss() {
		// A charge happens only when the popup closed through its charge button; any other
		// dismissal does nothing.
		if (chargePopup.isPressedCharge()) {
			onCharge(chargePopup.getChargeFee());
		}
	}

	/**
	 * Empty hook that subclasses override to perform the charge.
	 */
	protected void onCharge(int fee) {

	}

	/**
	 * Only hides this view; no activity is finished.
	 */
	protected void finish() {
		setVisibility(View.INVISIBLE);
	}

	protected void showChargePopup(int fee) {
		// A ViewStub can inflate only once, so the popup is built on first use and then reused
		// with each new fee.
		if (chargePopup == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.chargePopup);
			View root = stub.inflate();
			root.findViewById(R.id.btn_notice).setVisibility(View.GONE);
			chargePopup = new ChargePopup(root);
			chargePopup.setOnDismissListener(this);
		}
		chargePopup.setChargeFee(fee);
		chargePopup.show();
	}

	/**
	 * baseUrl holds a %s placeholder and is passed with the uid to WebInterface.getFormatUrl.
	 */
	private void showWeb(String baseUrl) {
		String uid = UserInfo.getInstance().getUid();
		if (checkUid(uid)) {
			String url = WebInterface.getFormatUrl(baseUrl, uid);
			ActivityUtil.showWebViewActivity(getContext(), url);
		}
	}

	private boolean checkUid(String uid) {
		boolean valid = true;
		// Rejects a null or empty uid, "0", and any uid with non-digits, showing a toast. isEmpty
		// catches null before isDigitsOnly runs.
		if ("0".equals(uid) || TextUtils.isEmpty(uid) || !TextUtils.isDigitsOnly(uid)) {
			Toast.makeText(getContext(), R.string.uid_error, Toast.LENGTH_LONG).show();
			valid = false;
		}
		return valid;
	}

}
