/*
 * Popup shown when entry to a match room fails for lack of gold. The match type passed in selects
 * the title text, and the charge button opens the charge screen through GameController, while
 * other clicks go to BasePopupView.onClick.
 */
package com.nortator.game.client.mah.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.GameController;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.mah.R;

/**
 * 进入失败, 金币不足, 比赛场
 * 
 */
public class MatchGoldLimitPopup extends BasePopupView {

	private Button btnCharge;
	private TextView title;

	public MatchGoldLimitPopup(View root, int matchType) {
		super(root);
		// title is only assigned in onFinishInflate, so that must have run before this switch;
		// types 1, 2 and 3 pick the group, challenge and week titles, and any other value hides
		// the title.
		switch (matchType) {
		case 1:
			title.setText(R.string.match_group_title);
			break;
		case 2:
			title.setText(R.string.match_challenge_title);
			break;
		case 3:
			title.setText(R.string.match_week_title);
			break;
		default:
			title.setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Typeface wending = FontManager.getInstance().getWending();
		btnCharge = (Button) findViewById(R.id.btn_charge);
		btnCharge.setOnClickListener(this);
		btnCharge.setTypeface(wending);
		title = (TextView) findViewById(R.id.popupTitle);
		title.setTypeface(wending);
	}

	@Override
	public void onClick(View v) {
		if (v == btnCharge) {
			GameController.getInstance().showCharge();
		} else {
			super.onClick(v);
		}
	}

}
