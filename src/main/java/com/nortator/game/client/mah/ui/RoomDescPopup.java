/*
 * Shows a room's rule text. On show, if no text is held yet, it shows a waiting view and asks
 * WebInterface for the description of RuntimeData.stationID. receiveData stores the reply and
 * updates the views through post. Text given to setLocalContent counts as held, so later shows
 * skip the request.
 */
package com.nortator.game.client.mah.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;

/**
 * 房间说明页面
 * 
 */
public class RoomDescPopup extends BasePopupView implements DataListener {

	private TextView textRule;
	private View waiting;
	private TextView title;
	private String message;

	public RoomDescPopup(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		title = (TextView) findViewById(R.id.title);
		title.setTypeface(FontManager.getInstance().getWending());
		textRule = (TextView) findViewById(R.id.rule_detail);
		waiting = findViewById(R.id.waiting);
	}

	@Override
	protected void onShow() {
		if (TextUtils.isEmpty(message)) {
			waiting.setVisibility(View.VISIBLE);
			WebInterface.getInstance().requestRoomDesc(this, RuntimeData.stationID, 0);
		} else {
			waiting.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void receiveData(DataHandler dataHandler) {
		// A null or invalid reply keeps the previous message, but the waiting view is still hidden
		// below.
		if (dataHandler != null && dataHandler.isValid()) {
			message = dataHandler.getMsg();
		}
		// The views are updated through the view's message queue and not directly in this
		// callback.
		post(new Runnable() {
			@Override
			public void run() {
				textRule.setText(message);
				waiting.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	public void setLocalContent(String message) {
		this.message = message;
		textRule.setText(message);
	}

}
