/*
 * Shows a popup with piggy-bank information: each time it is shown, it requests data for the
 * current uid through WebInterface, and receiveData fills in days, stored gold and a note. The get
 * button appears only when the returned salary is non-zero; tapping it dismisses the popup and
 * asks GameController for the salary.
 */
package com.nortator.game.client.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.core.util.JSONGetUtil;
import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.GameController;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;

import org.json.JSONObject;

public class PiggyPopup extends BasePopupView implements DataListener {

	private TextView days;
	private TextView gold;
	private TextView description;
	private Button btnGet;
	private View waiting;

	public PiggyPopup(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		waiting = findViewById(R.id.waiting);

		days = (TextView) findViewById(R.id.piggy_day);
		days.setText("");

		gold = (TextView) findViewById(R.id.piggy_gold);
		gold.setText("");

		description = (TextView) findViewById(R.id.piggy_description);
		description.setText("");

		btnGet = (Button) findViewById(R.id.btn_get);
		btnGet.setOnClickListener(this);
		// Hidden until receiveData learns whether there is salary to collect.
		btnGet.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onShow() {
		super.onShow();
		// 从服务器获取存钱罐信息
		String uid = UserInfo.getInstance().getUid();
		// The result arrives later in receiveData, with this popup as the listener.
		WebInterface.getInstance().requestPiggyInfo(this, uid, 0);
	}

	@Override
	public void onClick(View v) {
		// The popup is dismissed before the salary request; any other click goes to BasePopupView.
		if (v == btnGet) {
			// 领取工资
			dismiss();
			GameController.getInstance().getSalary();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void receiveData(DataHandler dataHandler) {
		if (dataHandler != null) {
			// An invalid response only shows the server message as a toast; the waiting view stays
			// visible.
			if (!dataHandler.isValid()) {
				GameController.getInstance().showToast(dataHandler.getMsg());
			} else {
				JSONObject json = JSONGetUtil.getJSONObject(dataHandler.getData(), "msg");
				// A missing or empty "msg" object leaves the popup unchanged.
				if (json != null && json.length() != 0) {
					final int day = JSONGetUtil.getIntValue(json, "count");
					final int salary = JSONGetUtil.getIntValue(json, "salary");
					final String note = JSONGetUtil.getStringValue(json, "note");
					// Values are read before posting so that the Runnable only updates the views
					// on the UI thread.
					post(new Runnable() {
						@Override
						public void run() {
							waiting.setVisibility(View.INVISIBLE);
							// A salary of 0 keeps the get button hidden; any other value shows it.
							if (salary == 0) {
								btnGet.setVisibility(View.INVISIBLE);
							} else {
								btnGet.setVisibility(View.VISIBLE);
							}
							description.setText(note);
							days.setText(getResources().getString(R.string.piggy_day, day));
							gold.setText(getResources().getString(R.string.stored_number, salary));
						}
					});
				}
			}
		}
	}
}
