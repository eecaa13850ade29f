/*
 * Drives the top bar of the main game screen: the portrait, the user panel and the shortcut
 * buttons. initUI runs after inflation and wires every click to onClick. It also starts the
 * free-gold animation, and then either fills the panel from cached user data or asks
 * GameController for it. Last, it sends a piggy-info request whose reply reaches receiveData,
 * which starts or stops that animation. onClick handles some buttons directly and forwards the
 * rest as ITEM_ codes to the listener, while update, updateGold and updateAvator refresh the panel
 * from the UserInfo singleton.
 */
package com.nortator.game.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.core.util.JSONGetUtil;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.GameLevel;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.VipLevel;
import com.nortator.game.client.activity.ActivityUtil;
import com.nortator.game.client.bean.GameLevelBean;
import com.nortator.game.client.bean.VipLevelBean;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;
import com.nortator.game.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏主界面上部上的顶层部件（图标、按钮等）
 * 
 */
public class TitleUserInfo extends BaseViewObject implements
		View.OnClickListener, DataListener {
	/**
	 * Item codes passed to OnTitleItemClickListener; onClick only ever sends FRIEND, PIGGY,
	 * TREASURE and FREEGOLD, because the other buttons are handled in place.
	 */
	public static final int ITEM_USERINFO = 1;
	public static final int ITEM_FRIEND = 2;
	public static final int ITEM_HONOR = 3;
	public static final int ITEM_HUODONG = 4;
	public static final int ITEM_CHARGE = 5;
	public static final int ITEM_SALARY = 6;
	public static final int ITEM_PIGGY = 7;
	public static final int ITEM_TREASURE = 8;
	public static final int ITEM_FREEGOLD = 9;
	private ImageView userIcon;
	private View userInfoPanel;
	private Button btnFirends;
	private Button btnHonor;
	private Button btnHuodong;
	private Button btnFreeGold;
	private Button btnCharge;
	private Button btnPiggy;
	private Button btnTreasure;
	
	/**
	 * Receives the forwarded item clicks; while it is null those clicks do nothing.
	 */
	private OnTitleItemClickListener listener;

	public TitleUserInfo(View parent) {
		super(parent);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initUI();
	}

	private void initUI() {
		userIcon = (ImageView) findViewById(R.id.ivPortrait_place);
		userIcon.setOnClickListener(this);
		userInfoPanel = findViewById(R.id.userinfo_panel);
		userInfoPanel.setOnClickListener(this);
		btnFirends = (Button) findViewById(R.id.userinfo_firends);
		btnFirends.setOnClickListener(this);
		btnHonor = (Button) findViewById(R.id.userinfo_honor);
		btnHonor.setOnClickListener(this);

		btnCharge  = (Button) findViewById(R.id.userinfo_charge);
		btnCharge.setOnClickListener(this);
		btnHuodong = (Button) findViewById(R.id.userinfo_huodong);
		btnHuodong.setOnClickListener(this);
		btnFreeGold = (Button) findViewById(R.id.userinfo_freegold);
		btnFreeGold.setOnClickListener(this);
		
		// 开始奖励按钮的动画
		AnimationDrawable anim = (AnimationDrawable) btnFreeGold.getBackground();
		// The animation starts unconditionally here; receiveData later stops it if the server
		// reports a salary of 0 or less.
		anim.start();
		
		GameController con = GameController.getInstance();
		// Nothing is filled in while logged out; when logged in, cached data is shown at once,
		// otherwise the info is requested through GameController.
		if(con.isLogined()) {
			if(UserInfo.getInstance().hasUserInfoCache()) {
				this.update();
			} else {
				con.requestMyInfo();
			}
		}
		String uid = UserInfo.getInstance().getUid();
		// Sent whether or not the user is logged in; the reply comes back to receiveData because
		// this object is passed as the listener.
		WebInterface.getInstance().requestPiggyInfo(this, uid, 0);
	}

	@Override
	public void onClick(View v) {
		// A click while logged out hides the whole bar instead of acting on the button.
		if(!GameController.getInstance().isLogined()) {
			setVisibility(View.INVISIBLE);
			return;
		}
		// Stays 0 for the buttons handled right here, so the listener is only called for the
		// forwarded items.
		int item = 0;
		if(v == userIcon || v == userInfoPanel) {
			// Tourists get a login/register prompt instead of the user centre.
			if(UserInfo.getInstance().isTourist()) {
				showLoginRegDialog();
			} else {
				ActivityUtil.showUserCenterActivity(getContext());
				RuntimeData.onEvent(getContext(), "room_btnCenter");
			}
		} else if(v == btnFirends) {
			item = ITEM_FRIEND;
		} else if(v == btnHonor) {
			ActivityUtil.showHonorActivity(getContext());
		} else if(v == btnHuodong) { // 活动
			// The news hint on the event button is hidden once the events are opened; it may be
			// absent from the layout, hence the null check.
			View hint = findViewById(R.id.userinfo_huodong_news);
			if(hint != null){
				hint.setVisibility(View.INVISIBLE);
			}
			ActivityUtil.showHuodongActivity(getContext());
		} else if(v == btnCharge) { // 充值
			GameController.getInstance().showCharge();
		} else if(v == btnPiggy) {
			item = ITEM_PIGGY;
		} else if(v == btnTreasure) {
			item = ITEM_TREASURE;
		} 
		else if(v == btnFreeGold){
			item = ITEM_FREEGOLD;
		}
		if(item > 0 && listener != null) {
			listener.onTitleItemClick(v, item);
		}
	}
	
	/**
	 * 显示登录注册对话框
	 */
	private void showLoginRegDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.tip_title);
		builder.setMessage(R.string.tourist_tip);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.btn_login, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Login goes back through GameController.back, while register forwards to the
				// layout id from getRegisterLayoutID; both then close the dialog.
				GameController.getInstance().back();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.btn_register, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GameController con = GameController.getInstance();
				con.forward(con.getRegisterLayoutID());
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	public void update() {
		UserInfo info = UserInfo.getInstance();
		// The cache is applied only when its uid matches the current UserInfo uid, so data cached
		// for a different uid is not drawn.
		if(info.hasUserInfoCache()) {
			JSONObject data = info.getDataHandler();
			String uid = JSONGetUtil.getStringValue(data, "uid");
			if(TextUtils.equals(uid, info.getUid())) {
				updateUserInfoUI(data);
			}
		}
	}
	
	/**
	 * 用从服务器读取的最新数据更新用户信息
	 * 
	 * @param info
	 */
	private void updateUserInfoUI(JSONObject info) {
		// A missing or mistyped key throws JSONException, which skips the remaining field updates
		// but still lets the visibility step below run.
		try {
			Resources res = getResources();
			// 用户昵称
			TextView nick = (TextView) userInfoPanel.findViewById(R.id.userinfo_nick);
			nick.setText(info.getString("nick"));
			// 用户金币
			String gold = Utils.formatGold(info.getLong("bodygold"), res);
			TextView goldView = (TextView) userInfoPanel.findViewById(R.id.userinfo_gold);
			goldView.setText(res.getString(R.string.userinfo_gold, gold));
			// 用户礼券
			String  giftCoupon = info.getString("giftCoupon");
			TextView  giftView = (TextView) userInfoPanel.findViewById(R.id.userinfo_gift);
			giftView.setText(res.getString(R.string.userinfo_gift, giftCoupon));
			// 用户段位
			TextView levelView = (TextView) userInfoPanel.findViewById(R.id.userinfo_level);
			levelView.setText(info.getString("mjlevel"));
			final ProgressBar progress = (ProgressBar) userInfoPanel.findViewById(R.id.userinfo_levelProgress);
			// Progress is shown within the current level band: with start 100, end 300 and score
			// 150, the bar gets max 200 and progress 50. If no level is found, max stays 0 and the
			// raw score is only clamped at 0.
			int scoreProgress = 0, scoreTotal = 0;
			int score = info.getInt("mjscore");
			GameLevelBean glb = GameLevel.getGameLevelInfo(score);
			if(glb != null) {
				// A negative band start is treated as 0 before the band width is taken.
				scoreProgress = Math.max(glb.start, 0);
				scoreTotal = glb.end - scoreProgress;
				score -= scoreProgress;
			}
			scoreTotal = Math.max(scoreTotal, 0);
			score = Math.max(score, 0);
			progress.setMax(scoreTotal);
			progress.setProgress(score);
			
			// 更新头像
			updateAvator();

			// 更新VIP级别
			int vipVal = info.getInt("vip");
			TextView vip = (TextView) findViewById(R.id.vip_my);
			// No VIP entry hides the badge. Types 1 and 2 show the vip or diamond background with
			// the level number, type 3 shows the crown with no text, and any other type hides it.
			VipLevelBean db = VipLevel.getVipLevelInfo(vipVal);;
			if (db == null) {
				vip.setVisibility(View.INVISIBLE);
			}else{
				vip.setVisibility(View.VISIBLE);
				switch (db.type) {
				case 1:
					vip.setBackgroundResource(R.drawable.vip);
					vip.setText(db.level + "");
					break;
				case 2:
					vip.setBackgroundResource(R.drawable.diamond);
					vip.setText(db.level + "");
					break;
				case 3:
					vip.setBackgroundResource(R.drawable.crown);
					vip.setText("");
				break;
				default:
					vip.setVisibility(View.INVISIBLE);
					vip.setText("");
				}

			}
		} catch (JSONException e) {
		}
		// Only the first reveal animates: a bar that is already visible returns here, and a hidden
		// one is shown with the fall_down animation only while logged in.
		if(getVisibility() == View.VISIBLE) {
			return;
		}
		GameController con = GameController.getInstance();
		if(con.isLogined()) {
			setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fall_down);
			root.startAnimation(anim);
		}
	}
	
	/**
	 * Refreshes just the gold line from cached data and skips when there is no cache; unlike
	 * update, it does not compare uids.
	 */
	public void updateGold() {
		JSONObject data = UserInfo.getInstance().getDataHandler();
		if(data == null || data.length()==0)
			return ;

		Resources res = getResources();
		// 用户金币
		long lgold = JSONGetUtil.getLonggValue(data, "bodygold");
		String gold = Utils.formatGold(lgold, res);
		TextView goldView = (TextView) userInfoPanel.findViewById(R.id.userinfo_gold);
		goldView.setText(res.getString(R.string.userinfo_gold, gold));	
	}
	
	/**
	 * 更新头像
	 */
	public void updateAvator() {
		// Uses the cached avatar bitmap when UserInfo has one, otherwise falls back to the default
		// for the user's gender.
		boolean bSuccess = false;
		UserInfo info = UserInfo.getInstance();
		Bitmap bmp = info.getAvatarBitmap();
		if(bmp != null) {
			userIcon.setImageBitmap(bmp);
			bSuccess = true;
		} 
		if(!bSuccess){
			setDefaultUserIcon();
		}
	}
	
	/**
	 * 根据性别设置默认头像
	 */
	private void setDefaultUserIcon() {
		int resId;
		int sex= UserInfo.getInstance().getGender();
		// Gender 1 gets the male avatar; every other value gets the female one.
		switch (sex) {
		case 1: // 男
			resId = R.drawable.avatar_male;
			break;
		default: // 其他
			resId = R.drawable.avatar_female;
		}
		userIcon.setImageResource(resId);
	}

	/** 设置条目单击事件侦听器 */
	public void setOnItemClickListener(OnTitleItemClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 顶层条目单击事件侦听器
	 * 
	 */
	public static interface OnTitleItemClickListener {
		/**
		 * 单击事件响应
		 * 
		 * @param view 单击的View对象
		 * @param item 点击的条目
		 */
		public void onTitleItemClick(View view, int item);
	}

	@Override
	public void receiveData(final DataHandler data) {
		// A null response is ignored; an invalid one only shows its message as a toast and leaves
		// the animation as it is.
		if (data == null)
			return;
		if (!data.isValid()) {
			GameController.getInstance().showToast(data.getMsg());
		} else {
			// Only the salary field of the msg object is used; an absent or empty msg leaves the
			// animation unchanged.
			JSONObject msg = JSONGetUtil.getJSONObject(data.getData(), "msg");
			if (msg == null || msg.length() == 0)
				return;
			final int salary = JSONGetUtil.getIntValue(msg, "salary");
			// The animation change is queued with post rather than done inside the callback; a
			// salary above 0 keeps the free-gold button animating, and 0 or less stops it.
			post(new Runnable() {
				public void run() {
					AnimationDrawable anim = null;
					anim = (AnimationDrawable) btnFreeGold.getBackground();
					if (salary > 0) {
						anim.start();
					} else {
						anim.stop();
					}
				}
			});
		}
	}

}
