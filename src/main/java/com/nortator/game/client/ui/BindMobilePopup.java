/*
 * Popup for the referral feature: one button sends the invitation text by SMS, and the other
 * checks the inviter's phone number typed into the field and, if it matches TEL_REG, sends a bind
 * request for the current user. The reply comes back through receiveData, matched by
 * CONTEXT_RECOMMEND, and is shown as a toast. Tip texts are read from online config when the view
 * is inflated and again on every show.
 */
package com.nortator.game.client.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.core.util.SMSUtil;
import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.config.OnlineConfig;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindMobilePopup extends BasePopupView implements DataListener {
	
	/**手机正则表达式*/
	private static final String TEL_REG = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
	/**绑定手机号上下文*/
	private static final int CONTEXT_RECOMMEND = 1;
	
	private EditText editTel;
	private Button recommend;
	private Button bind;
	private TextView tipRecommend;
	private TextView tipBeRecommend;

	public BindMobilePopup(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		TextView title = (TextView) findViewById(R.id.popupTitle);
		title.setTypeface(FontManager.getInstance().getWending());
		
		editTel = (EditText) findViewById(R.id.edit_tel);
		
		bind = (Button) root.findViewById(R.id.btn_bind);
		bind.setOnClickListener(this);
		
		recommend = (Button) findViewById(R.id.btn_recommend);
		recommend.setOnClickListener(this);
		
		tipRecommend = (TextView) findViewById(R.id.recommendTip);
		tipBeRecommend = (TextView) findViewById(R.id.recommendTip2);
		
		// The tips are filled here and again in onShow, so they follow whatever the online config
		// holds each time the popup is displayed.
		updateUIData();
	}
	
	private void updateUIData () {
		String tip = OnlineConfig.getString("recommendTip");
		tipRecommend.setText(tip);
		tip = OnlineConfig.getString("beRecommendTip");
		tipBeRecommend.setText(tip);
	}
	
	@Override
	protected void onShow () {
		updateUIData();
	}
	
	@Override
	public void onClick (View v) {
		// Only the two own buttons are handled here; any other view is passed to the base class.
		if (v == recommend) { // 推荐给好友
			friendRecommend();
		} else if (v == bind) { // 绑定手机号
			bindRecommend();
		} else {
			super.onClick(v);
		}
	}
	
	/**
	 * 好友推荐：编辑短信
	 */
	public static void friendRecommend (final Context context) {
		String content = OnlineConfig.getString("recommendContent");
		if (TextUtils.isEmpty(content)) {
			content = context.getString(R.string.recommender_info);
		}
		// Only the message body is passed, with no recipient; the content falls back to the
		// bundled string when the config value is null or empty.
		SMSUtil.sendSms(context, null, content);
	}
	private void friendRecommend () {
		// The popup is dismissed first, then the SMS editor is opened and the "recommender" event
		// is logged.
		dismiss();
		friendRecommend(getContext());
		RuntimeData.onEvent(getContext(), "recommender");
	}
	
	/**
	 * 被推荐：填写邀请人手机号码
	 */
	private void bindRecommend () {
		String phone = editTel.getText().toString();
		// Empty input only shows a toast and logs no event; the input is not trimmed, so
		// surrounding spaces make it fail the pattern.
		if (TextUtils.isEmpty(phone)) {
			String msg = getResources().getString(R.string.tel_empty);
			GameController.getInstance().showToast(msg);
		} else {
			Pattern p = Pattern.compile(TEL_REG);
			Matcher m = p.matcher(phone);  
			// The pattern needs exactly 11 digits starting 13x, 15x except 154, or 180 or 185 to
			// 189; for example 13812345678 passes and 14012345678 is rejected.
			if (m.matches()) {
				dismiss();
				String uid = UserInfo.getInstance().getUid();
				// This popup is the listener, so the answer arrives in receiveData tagged with
				// CONTEXT_RECOMMEND.
				WebInterface.getInstance().requestBind(this, uid, phone, CONTEXT_RECOMMEND);
			} else {
				String msg = getResources().getString(R.string.tel_error);
				GameController.getInstance().showToast(msg);
			}
			// The event is logged for every non-empty attempt, whether or not the number matched.
			RuntimeData.onEvent(getContext(), "beRecommender");
		}
		
	}

	@Override
	public void receiveData(DataHandler dataHandler) {
		String msg = dataHandler.getMsg();
		switch (dataHandler.getContextId()) {
		case CONTEXT_RECOMMEND:
			// The server message wins; only when it is empty does ret choose the text, with 1
			// giving bind_success and any other value bind_fail. Replies with other context ids
			// show nothing.
			if (TextUtils.isEmpty(msg)) {
				int ret = dataHandler.getInt("ret");
				msg = getResources().getString(ret == 1 ? R.string.bind_success : R.string.bind_fail);
			}
			GameController.getInstance().showToast(msg);
			break;
		}
	}
}
