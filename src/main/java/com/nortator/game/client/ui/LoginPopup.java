/*
 * Shows a login popup that opens over a screenshot of the current screen: the screenshot is split
 * into top and bottom halves, which slide apart to reveal the form and slide back together on
 * dismiss. A ViewFlipper switches between the account/password page and a page of other login
 * buttons. Credentials are prefilled from UserInfo, validated, saved back to UserInfo and passed
 * to GameController for login. The other buttons hand off to GameController, SMSUtil or
 * ActivityUtil, and each handled tap except help logs an event through RuntimeData. show() and
 * dismiss() share the isShowing flag, so repeated calls to either do nothing.
 */
package com.nortator.game.client.ui;

import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nortator.R;
import com.nortator.core.util.SMSUtil;
import com.nortator.core.util.ScreenShot;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.activity.ActivityUtil;

/**
 * 登陆界面，支持翻转切换登陆界面和选择登陆类型两个界面 实现一个页面的翻转切换效果
 * 
 */
public class LoginPopup extends BaseViewObject implements View.OnClickListener,
		TextView.OnEditorActionListener {
	/**
	 * Duration in milliseconds of both slide animations in open() and close().
	 */
	private static final int SHORT_ANIMATION_TIME = 500;
	// 登陆界面，支持翻转切换登陆界面和选择登陆类型两个界面 实现一个页面的翻转切换效果
	protected ViewFlipper flipper;
	// 顶部背景图片
	protected ImageView topImageView;
	// 底部背景图片
	protected ImageView bottomImageView;

	// 忘记密码
	protected TextView tvForgetPwd;
	// 注册
	protected TextView tvRegister;

	// 玩家名称和密码
	protected EditText etAccount;
	protected EditText etPwd;
	// 玩家登陆，注册按钮
	protected Button btnLogin;
	protected Button btnFastReg;
	// 切换到其他登录方式
	protected View btnOtherAccounts;
	// 退回到上一界面
	protected View btnBack;
	/**
	 * True from show() until dismiss(); guards both so the open and close animations run once per
	 * cycle.
	 */
	protected boolean isShowing;
	// 上下分成两部分，演示灯片切换的效果
	protected View topClickArea;
	protected View bottomClickArea;
	// 帮助
	protected TextView tvHelp;
	// 手机QQ登录，新浪登录
	protected Button btnQQButton;
	protected Button btnSinaButton;
	// 人人登录
	protected Button btnRenrenButton;

	public LoginPopup(View root) {
		super(root);
	}

	// 两个背景图从中间分开，形成过度
	private void setBackgroundBitmap(Bitmap bitmap) {
		// Each half is height / 2 rows: for a 1280-row screenshot, the top covers rows 0 to 639
		// and the bottom rows 640 to 1279. With an odd height such as 1281, the last row is
		// dropped. A height of 1 gives a zero-row slice, which createBitmap rejects with an
		// exception that show() catches.
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		// 上面一半
		Bitmap top = Bitmap.createBitmap(bitmap, 0, 0, width, height / 2);
		topImageView.setImageBitmap(top);

		// 下面一半
		Bitmap bottom = Bitmap.createBitmap(bitmap, 0, height / 2, width, height / 2);
		bottomImageView.setImageBitmap(bottom);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 这个是登陆界面
		flipper = (ViewFlipper) findViewById(R.id.login_flipper);

		topImageView = (ImageView) findViewById(R.id.loginTopImg);
		bottomImageView = (ImageView) findViewById(R.id.loginBottomImg);

		tvForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
		// Wraps the layout's existing text in <u> tags so the link-style label is shown
		// underlined; tvRegister gets the same treatment below.
		tvForgetPwd.setText(Html.fromHtml("<u>" + tvForgetPwd.getText()
				+ "</u>"));
		tvForgetPwd.setOnClickListener(this);

		tvRegister = (TextView) findViewById(R.id.tv_register);
		tvRegister.setText(Html
				.fromHtml("<u>" + tvRegister.getText() + "</u>"));
		tvRegister.setOnClickListener(this);
		// 帮助中心
		tvHelp = (TextView) findViewById(R.id.tv_help);
		tvHelp.setOnClickListener(this);

		btnFastReg = (Button) findViewById(R.id.btn_fast_register);
		btnFastReg.setOnClickListener(this);

		etAccount = (EditText) findViewById(R.id.et_account);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		// Only the password field gets the editor listener, so the keyboard's done action submits
		// only from that field.
		etPwd.setOnEditorActionListener(this);

		btnQQButton = (Button) findViewById(R.id.login_qq);
		btnQQButton.setOnClickListener(this);

		btnSinaButton = (Button) findViewById(R.id.login_sina);
		btnSinaButton.setOnClickListener(this);

		btnRenrenButton = (Button) findViewById(R.id.login_renren);
		btnRenrenButton.setOnClickListener(this);

		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);

		// The two areas cover the screen around the form; tapping either one dismisses the popup
		// in onClick.
		topClickArea = findViewById(R.id.login_top_clickArea);
		topClickArea.setClickable(true);
		topClickArea.setOnClickListener(this);

		bottomClickArea = findViewById(R.id.login_bottom_clickArea);
		bottomClickArea.setClickable(true);
		bottomClickArea.setOnClickListener(this);

		btnOtherAccounts = findViewById(R.id.btn_other_account);
		btnOtherAccounts.setOnClickListener(this);

		btnBack = findViewById(R.id.login_back);
		btnBack.setOnClickListener(this);

		// Runs after every field is bound, because it writes into etAccount and etPwd.
		initEditData();
	}

	private void initEditData() {
		// 缓存或者默认
		String text = UserInfo.getInstance().getUserName();
		// Stored values are applied only when non-empty; otherwise the field keeps whatever text
		// the layout gave it.
		if (!TextUtils.isEmpty(text)) {
			etAccount.setText(text);
		}
		text = UserInfo.getInstance().getPwd();
		if (!TextUtils.isEmpty(text)) {
			etPwd.setText(text);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnOtherAccounts) {// 切换界面
			flipper.setInAnimation(getContext(), R.anim.slide_in_right);
			flipper.setOutAnimation(getContext(), R.anim.slide_out_left);
			// showNext wraps around, so with the two pages this class flips between, both this
			// branch and the back branch move to the other page. Only the slide direction differs.
			flipper.showNext();
		} else if (v == btnBack) {// 返回到登陆界面
			flipper.setInAnimation(getContext(), R.anim.slide_in_left);
			flipper.setOutAnimation(getContext(), R.anim.slide_out_right);
			flipper.showNext();
		} else if (v == topClickArea || v == bottomClickArea) {// 登陆界面取消了
			dismiss();
		} else if (v == tvRegister) {// 注册
			// 跳转到注册界面了
			GameController controller = GameController.getInstance();
			controller.forward(controller.getRegisterLayoutID());
			RuntimeData.onEvent(getContext(), "login_btnRegister");
		} else if (v == btnLogin) {// 登陆
			login();
			RuntimeData.onEvent(getContext(), "login_btnLogin");
		} else if (v == btnFastReg) {// 游客登陆
			GameController.getInstance().touristLogin();
			RuntimeData.onEvent(getContext(), "login_btnFastReg");
		} else if (v == tvForgetPwd) {// 忘记密码
			SMSUtil.resetPwd(getContext());
			RuntimeData.onEvent(getContext(), "login_btnForgetPwd");
		} else if (v == btnQQButton) {// 手机QQ登录
			GameController.getInstance().loginQQ();
			RuntimeData.onEvent(getContext(), "login_QQLogin");
		} else if (v == btnSinaButton) {// 新浪登录
			GameController.getInstance().loginSina();
			RuntimeData.onEvent(getContext(), "login_SinaLogin");

		} else if (v == btnRenrenButton) {
			GameController.getInstance().loginRenRen();
			RuntimeData.onEvent(getContext(), "login_RenrenLogin");
		} else if (v == tvHelp) {
			// 帮助中心
			ActivityUtil.showHelpCenterActivity(getContext());
		}
	}

	// 点击键盘上的actionid，就认为是完成
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any other IME action is ignored.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			login();
		}
		// Returning false leaves the event unconsumed, so the keyboard still carries out its own
		// default handling after login() runs.
		return false;
	}

	public void show() {
		if (!isShowing) {
			try {
				// The screenshot becomes the split background. If capture fails with an exception
				// or runs out of memory, the error is swallowed and the popup still opens with the
				// image views' previous content.
				Bitmap screenShot = ScreenShot.takeScreenShot(root
						.getRootView());
				if (screenShot != null) {
					setBackgroundBitmap(screenShot);
					// The original can be recycled because the two halves were created from it as
					// separate bitmaps.
					screenShot.recycle();
				}
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}

			isShowing = true;
			open();
		}
	}

	/**
	 * 账号密码登录，提交给后台
	 */
	protected void login() {
		if (checkInput(true)) {
			// 输入的账户，密码，用这个
			String account = etAccount.getText().toString();
			String pwd = etPwd.getText().toString();
			// 更换账户时需要清除第三方用户id
			String accountMask = UserInfo.getInstance().getUserName();
			// This comparison must run before saveUserInfo overwrites the stored user name.
			// Switching to a different account clears the third-party uid, while logging in again
			// with the same name keeps it.
			if (!account.equals(accountMask)) {
				UserInfo.getInstance().clearThirdUid(0);
			}
			// 保存用户名和密码到数据库，方便下次自动填入
			saveUserInfo(account, pwd);
			GameController controller = GameController.getInstance();
			// 游戏的用户名，密码
			controller.setLoginUser(account, pwd);
			// 登陆到98pk服务器
			controller.login98PK();
		}
	}

	/**
	 * 检查用户名和密码是否符合要求
	 */
	private boolean checkInput(boolean warn) {
		// The account is checked first, so at most one toast is shown: an empty account hides a
		// missing password. Any character counts as input, so whitespace alone passes.
		if (etAccount.length() == 0) {
			if (warn) {
				showWarningWord(R.string.warn_account_empty);
			}
		} else if (etPwd.length() == 0) {
			if (warn) {
				showWarningWord(R.string.warn_pwd_empty);
			}
		} else {
			return true;
		}
		return false;
	}

	private void showWarningWord(int msgId) {
		Toast.makeText(getContext(), msgId, Toast.LENGTH_SHORT).show();
	}

	protected void saveUserInfo(String userName, String pwd) {
		UserInfo userInfo = UserInfo.getInstance();
		userInfo.setUserName(userName);
		userInfo.setPwd(pwd);
		userInfo.save();
	}

	public boolean isShowing() {
		return isShowing;
	}

	public void dismiss() {
		// isShowing is cleared before the animation starts, so a second dismiss() during the close
		// animation does nothing.
		if (isShowing) {
			isShowing = false;
			close();
		}
	}

	/**
	 * 登陆界面拉开
	 */
	private void open() {
		setVisibility(View.VISIBLE);
		// Each half travels half the flipper's height: with a 1000-pixel flipper, the top moves to
		// -500 and the bottom to +500, leaving the middle open.
		int height = flipper.getHeight()/2;
		// 上面换动到-1/2的位置，看不到了
		TranslateAnimation top = new TranslateAnimation(0, 0, 0, -height);
		top.setInterpolator(new DecelerateInterpolator());
		top.setDuration(SHORT_ANIMATION_TIME);
		// fillAfter keeps each half at its end offset after the animation finishes, so the form
		// stays uncovered.
		top.setFillAfter(true);
		// 下面移动到1/2的位置
		TranslateAnimation bottom = new TranslateAnimation(0, 0, 0, height);
		bottom.setInterpolator(new DecelerateInterpolator());
		bottom.setDuration(SHORT_ANIMATION_TIME);
		bottom.setFillAfter(true);

		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (animation == top) {
					topImageView.scrollBy(0, 0);
				} else if (animation == bottom) {
					bottomImageView.scrollBy(0, 0);
				}
			}
		};
		top.setAnimationListener(listener);
		bottom.setAnimationListener(listener);
		topImageView.startAnimation(top);
		bottomImageView.startAnimation(bottom);
	}

	/**登陆界面关闭，背景图片合拢
	 * 
	 */
	private void close() {
		//  注意：view滑动的非绝对距离
		int height = flipper.getHeight()/2;
		// 上面的背景原来被拉上去的，现在需要压下来
		TranslateAnimation top = new TranslateAnimation(0, 0, -height, 0);
		// Reverses open(): each half starts at the offset where open() left it and slides back to
		// 0, closing over the form.
		top.setInterpolator(new DecelerateInterpolator());
		top.setDuration(SHORT_ANIMATION_TIME);
		top.setFillAfter(true);
		// 下面原来被压下去的，现在需要拉上来
		TranslateAnimation bottom = new TranslateAnimation(0, 0, height, 0);
		bottom.setInterpolator(new DecelerateInterpolator());
		bottom.setDuration(SHORT_ANIMATION_TIME);
		bottom.setFillAfter(true);
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (animation == top) {
					topImageView.scrollBy(0, 0);
				} else if (animation == bottom) {
					bottomImageView.scrollBy(0, 0);
				}
				// Runs when each of the two animations ends, so the root is hidden once both
				// halves have finished moving.
				root.setVisibility(View.INVISIBLE);
			}
		};
		top.setAnimationListener(listener);
		bottom.setAnimationListener(listener);
		topImageView.startAnimation(top);
		bottomImageView.startAnimation(bottom);
	}
	
}
