/*
 * Popup shown when entry to a match room fails for lack of match tickets. Its market button opens
 * the market activity through ActivityUtil, and other clicks fall through to
 * BasePopupView.onClick. The title and the button use the wending typeface from FontManager.
 */
package com.nortator.game.client.mah.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.activity.ActivityUtil;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.mah.R;

/**
 * 进入失败, 比赛券不足, 比赛场
 * 
 */
public class MatchTicketLimitPopup extends BasePopupView {

	private Button btnMarket;

	public MatchTicketLimitPopup(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Typeface wending = FontManager.getInstance().getWending();
		btnMarket = (Button) findViewById(R.id.btn_market);
		btnMarket.setOnClickListener(this);
		btnMarket.setTypeface(wending);
		TextView title = (TextView) findViewById(R.id.popupTitle);
		title.setTypeface(wending);
	}

	@Override
	public void onClick(View v) {
		if (v == btnMarket) {
			ActivityUtil.showMarketActivity(getContext());
		} else {
			super.onClick(v);
		}
	}

}
