/*
 * Lets the player pick a normal room. On the first show it builds one tab and one arrow for each
 * station of GameServerListManager list 1 and preselects a tab from the player's gold. Each
 * selection moves the arrow and sets the tip text and station ID. The start button enters that
 * room through GameController, and it is swapped for a charge button when gold does not exceed the
 * room's limit. The tabs are built only once, but button state is recomputed on every show.
 */
package com.nortator.game.client.mah.ui;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nortator.game.GameServerListManager;
import com.nortator.game.bean.StationInfoBean;
import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.GameController;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.mah.R;

import java.util.List;

public class RoomChoosePopup extends BasePopupView implements RadioGroup.OnCheckedChangeListener {

	private TextView roomTip;
	private Button btnStart;
	private Button btnCharge;

	private ImageView[] arrows;
	/**
	 * Index of the checked tab and of its arrow; tab IDs equal list indices, so a checked ID
	 * doubles as an index into arrows.
	 */
	private int checkedIndex;
	/**
	 * Stays false while the station list is empty, so a later show tries the build again.
	 */
	private boolean radioInited;
	private int currentStationID;

	public RoomChoosePopup(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Typeface wending = FontManager.getInstance().getWending();

		TextView title = (TextView) findViewById(R.id.popupTitle);
		title.setTypeface(wending);

		roomTip = (TextView) findViewById(R.id.roomTip);
		btnStart = (Button) findViewById(R.id.startGame);
		btnCharge = (Button) findViewById(R.id.charge);
		btnStart.setTypeface(wending);
		btnCharge.setTypeface(wending);

		btnStart.setOnClickListener(this);
		btnCharge.setOnClickListener(this);
	}

	private void initRadio() {
		if (!radioInited) {
			LinearLayout arrowBar = (LinearLayout) findViewById(R.id.arrowBar);
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.raidoGroup);
			radioGroup.setOnCheckedChangeListener(this);
			List<StationInfoBean> list = GameServerListManager.getInstance().getStationInfoList(1);
			if (!list.isEmpty()) {
				arrows = new ImageView[list.size()];
				radioGroup.removeAllViews();
				arrowBar.removeAllViews();

				long gold = UserInfo.getInstance().getGold();
				// The first tab gets the left-edge background, the last the right-edge and the
				// rest the middle one; a lone station takes the left edge because i == 0 is tested
				// first.
				int endIndex = arrows.length - 1;
				LayoutInflater inflater = LayoutInflater.from(getContext());
				for (int i = 0; i < arrows.length; i++) {
					StationInfoBean bean = list.get(i);
					// RadioButton
					RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.room_choose_radiobutton, null);
					if (i == 0) {
						radioButton.setBackgroundResource(R.drawable.btn_tab_left);
					} else if (i == endIndex) {
						radioButton.setBackgroundResource(R.drawable.btn_tab_right);
					} else {
						radioButton.setBackgroundResource(R.drawable.btn_tab_mid);
					}
					radioButton.setText(bean.getBaseBetName());
					// The list index is used as the view ID, so onCheckedChanged can use checkedId
					// directly to index arrows.
					radioButton.setId(i);
					radioGroup.addView(radioButton);

					// Arrow
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
					ImageView imageView = (ImageView) inflater.inflate(R.layout.room_choose_arrow, null);
					imageView.setVisibility(View.INVISIBLE);
					// The bean is stored as the arrow's tag; onCheckedChanged reads the room
					// details from there.
					imageView.setTag(bean);
					arrowBar.addView(imageView, params);
					arrows[i] = imageView;
					// The last station whose gold limit the player meets is preselected. For
					// example, with limits 100, 1000 and 10000 and 50 gold, none qualify and
					// checkedIndex keeps its earlier value, which is 0 on the first build.
					if (gold >= bean.getGoldLimit()) {
						checkedIndex = i;
					}
				}
				// RadioGroup calls onCheckedChanged when the checked ID changes, and that call
				// shows the arrow and fills the tip and station fields.
				radioGroup.check(checkedIndex);
				radioInited = true;
			}
		}
	}

	private void updateButtonState() {
		// If getStationInfo returns null, both buttons keep their current visibility.
		StationInfoBean bean = GameServerListManager.getInstance().getStationInfo(currentStationID);
		if (bean != null) {
			long gold = UserInfo.getInstance().getGold();
			// Start is offered only when gold is strictly above the limit; gold equal to the limit
			// shows the charge button.
			if (gold > bean.getGoldLimit()) {
				btnCharge.setVisibility(View.INVISIBLE);
				btnStart.setVisibility(View.VISIBLE);
			} else {
				btnCharge.setVisibility(View.VISIBLE);
				btnStart.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onShow() {
		initRadio();
		// Gold is read again on each show, so the buttons follow any change in the balance since
		// the last time the popup was shown.
		updateButtonState();
	}

	@Override
	public void onClick(View v) {
		if (v == btnStart) {
			GameController.getInstance().enterNormalRoom(currentStationID);
		} else if (v == btnCharge) {
			GameController.getInstance().showCharge();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int oldIndex = checkedIndex;
		checkedIndex = checkedId;
		// The old arrow is hidden before the new one is shown, so when both indices are equal the
		// same arrow ends up visible.
		arrows[oldIndex].setVisibility(View.INVISIBLE);
		arrows[checkedIndex].setVisibility(View.VISIBLE);
		StationInfoBean bean = (StationInfoBean) arrows[checkedIndex].getTag();
		roomTip.setText(bean.getwInfo());
		currentStationID = bean.getStationid();
		updateButtonState();
	}

}
