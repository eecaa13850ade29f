/*
 * Charge screen: shows VIP progress and next-level tips, a union-pay fee panel and buttons that
 * open web pages. onCreate inflates the layout and wires it. onResume either re-initialises
 * RuntimeData and closes, or requests user info; the reply to that request refreshes the VIP views
 * on the UI thread. A fee tap in the union panel starts UnionPayActivity with the amount. There is
 * also a popup path: showChargePopup lazily builds a ChargePopup, and dismissing it after a press
 * hands its fee to onCharge, which is empty here so subclasses can act on it.
 */
package com.nortator.game.client.activity;

import android.content.Intent;
import android.os.Bundle;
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

public class ChargeActivity extends BaseActivity implements DataListener, View.OnClickListener,
		 PayItemClickListener,PopupWindow.OnDismissListener {
	/**
	 * Tags the userinfo request so receiveData can tell its reply apart from other replies.
	 */
	private static final int CONTEXTID_USERINFO = 1;

	protected ViewFlipper payFlipper;
	protected RadioButton btnChargeHistroy, btnChargeMore, btnChargeUnion;
	
	/**
	 * Built lazily by showChargePopup, which also makes this activity its dismiss listener, so
	 * onDismiss only runs once the popup exists.
	 */
	protected ChargePopup chargePopup;

	protected UnionPayView unionPayView;
	private Button btnClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge);
		// Must come after setContentView, because every findViewById inside needs the inflated
		// layout.
		onFinishInflate();

		RuntimeData.onEvent(this, "ChargeActivity", "Create");
	}

	protected void onFinishInflate() {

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

		// The union panel is optional; without it unionPayView stays null and onItemClick never
		// matches a parent.
		View view = findViewById(R.id.charge_union);
		if (view != null) {
			unionPayView = new UnionPayView(view);
			unionPayView.setOnItemClickListener(this);
		}
	}
	
	protected void updateVipLevelUI() {
		int vip = UserInfo.getInstance().getVip();
		VipLevelBean currentLevel = VipLevel.getVipLevelInfo(vip);
		CircleProgressBar circleProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressBar);
		TextView tvVipLevel = (TextView) findViewById(R.id.tv_vip_my);

		// Skipped entirely when the layout lacks either view.
		if (circleProgressBar != null && tvVipLevel != null) {
			// Example: with currentLevel.end at 99, the ring maximum is 100 and the progress is
			// the raw vip score.
			if (vip > 0 && currentLevel != null) {
				ImageView circleBg = (ImageView) findViewById(R.id.circleBg);
				ImageView ivVipFlag = (ImageView) findViewById(R.id.iv_vip_my);
				int vipType = currentLevel.type;
				int vipLevel = currentLevel.level;
				// Type 3 shows no number, and types 1 to 3 each pick their own icon and ring
				// background; any other type keeps the layout's images.
				if (vipType != 3) {
					tvVipLevel.setText(String.valueOf(vipLevel));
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
				circleProgressBar.setProgressMax(currentLevel.end + 1);
				circleProgressBar.setProgress(vip);
			} else {
				// With no VIP score or no matching level, the label reads 0 and the ring shows a
				// fixed partial fill that does not depend on vip.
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
				// The first tip shows the points left to the next level's start: start 100 with
				// vip 40 gives 60. The second tip joins up to three parts, one each for a positive
				// score, salary and gift, each shown as the gain over the current level, or over 0
				// when there is no current level.
				tip1 = MessageFormat.format(
						getString(R.string.vipLevelTip1),
						nextLevel.start - vip, nextLevel.name);
				if (nextLevel.score > 0) {
					tip2 += MessageFormat.format(
							getString(R.string.vipLevelTip2), nextLevel.score
									- (currentLevel != null ? currentLevel.score : 0));
				}
				if (nextLevel.salary > 0) {
					tip2 += MessageFormat.format(
							getString(R.string.vipLevelTip3), nextLevel.salary
									- (currentLevel != null ? currentLevel.salary : 0));
				}
				if (nextLevel.gift > 0) {
					tip2 += MessageFormat.format(
							getString(R.string.vipLevelTip4), nextLevel.gift
									- (currentLevel != null ? currentLevel.gift : 0));
				}
			}
			tvVipLevelTip1.setText(tip1);
			tvVipLevelTip2.setText(tip2);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If RuntimeData is not initialised, it is set up and the screen closes instead of loading
		// user info.
		if (!RuntimeData.isInit()) {
			// 运行数据未初始化，重新初始化并关闭
			RuntimeData.init(this);
			finish();
		} else {
			String uid = UserInfo.getInstance().getUid();
			WebInterface.getInstance().userinfo(this, uid,
					CONTEXTID_USERINFO);
		}
	}

	@Override
	public void receiveData(DataHandler dataHandler) {
		if (dataHandler != null
				&& dataHandler.getContextId() == CONTEXTID_USERINFO) {
			// Posted through runOnUiThread so the view update runs on the main thread whichever
			// thread delivers the reply.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateVipLevelUI();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnClose) {
			finish();
		} else if (v == btnChargeHistroy) {
			// Unchecked at once so these act as push buttons that open a page, leaving the union
			// tab checked.
			btnChargeHistroy.setChecked(false);
			showWeb("/98pay/index.php?act=history&uid=%s");
			RuntimeData.onEvent(this, "ChargeActivity", "Histroy");
		} else if (v == btnChargeMore) {
			btnChargeMore.setChecked(false);
			showWeb("/98pay/portal.php?uid=%s");
			RuntimeData.onEvent(this, "ChargeActivity", "Other");
		} else if (v == btnChargeUnion) {
			// Child 0 of the flipper is the union panel, and it is reselected only when another
			// child is showing.
			if (payFlipper.getDisplayedChild() != 0) {
				payFlipper.setDisplayedChild(0);
				btnChargeUnion.setChecked(true);
			}
			RuntimeData.onEvent(this, "ChargeActivity", "Union");
		}
	}

	@Override
	public void onItemClick(BaseViewObject parent, View view, int fee) {
		// Amounts below 1 are ignored, and only taps from the union panel start a payment.
		if (fee >= 1) {
			if (parent == unionPayView) {
				Intent intent = new Intent(this, UnionPayActivity.class);
				intent.putExtra("fee", fee);
				intent.putExtra("from", "98pk");
				ActivityUtil.startActivity(this, intent);
			}
		}
	}	

	/**
	 * @param fee
	 *            不含任何小数
	 */
	protected void onCharge(int fee) {
	}

	@Override
	public void onDismiss() {
		// onCharge runs only if the charge button was pressed before the popup closed.
		if (chargePopup.isPressedCharge()) {
			onCharge(chargePopup.getChargeFee());
		}
	}
	
	protected void showChargePopup(int fee) {
		if (chargePopup == null) {
			// A ViewStub leaves the hierarchy once inflated, so a second lookup would find
			// nothing; the null check inflates it only once and then reuses the popup.
			ViewStub stub = (ViewStub) findViewById(R.id.chargePopup);
			View root = stub.inflate();
			root.findViewById(R.id.btn_notice).setVisibility(View.GONE);
			chargePopup = new ChargePopup(root);
			chargePopup.setOnDismissListener(this);
		}
		chargePopup.setChargeFee(fee);
		chargePopup.show();
	}

	private void showWeb(String format) {
		String uid = UserInfo.getInstance().getUid();
		// checkUid rejects null, empty, "0" or non-digit uids with a toast, and in that case no
		// page opens.
		if (checkUid(uid)) {
			String url = WebInterface.getFormatUrl(format, uid);
			ActivityUtil.showWebViewActivity(this, url);
		}
	}

	private boolean checkUid(String uid) {
		if ("0".equals(uid) || TextUtils.isEmpty(uid)
				|| !TextUtils.isDigitsOnly(uid)) {
			Toast.makeText(this, R.string.uid_error, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

}
