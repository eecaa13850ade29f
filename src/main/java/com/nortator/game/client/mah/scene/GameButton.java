/*
 * Manages a start button and a change button found in an inflated view, and reports their clicks
 * to an optional listener together with an integer id. Clicking start hides start, shows change,
 * and posts a delayed message on this object's own Handler; handleMessage makes start visible
 * again 5 seconds later unless the message has been removed. hiddenButton and hidden remove that
 * pending message before hiding buttons. release nulls the handler, so it has to be the last call.
 */
package com.nortator.game.client.mah.scene;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.mah.R;

public class GameButton extends BaseViewObject implements View.OnClickListener,
		Handler.Callback {

	/**
	 * These ids are passed to the listener, and BUTTON_ID_START also serves as the Handler message
	 * code.
	 */
	protected static final int BUTTON_ID_NULL = 0;
	protected static final int BUTTON_ID_START = 1;
	protected static final int BUTTON_ID_CHANGE = 2;

	protected interface OnButtonClickListener {
		public void onButtonClick(Button view, int buttonId);
	}

	private Button btnStart;
	private Button btnChange;

	private OnButtonClickListener listener;

	private Handler handler;

	public GameButton(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The Handler is bound to the Looper of the thread running onFinishInflate, and its
		// callback is this object, so delayed messages come back to handleMessage.
		handler = new Handler(this);

		Typeface typeface = FontManager.getInstance().getWending();
		btnStart = (Button) this.findViewById(R.id.btn_start);
		btnChange = (Button) this.findViewById(R.id.btn_change);
		btnChange.setTypeface(typeface);
		btnStart.setOnClickListener(this);
		btnChange.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any view other than the two buttons return early, so the listener is never
		// called with BUTTON_ID_NULL.
		int buttonId = BUTTON_ID_NULL;
		if (v == btnStart) {
			buttonId = BUTTON_ID_START;
			btnStart.setVisibility(View.INVISIBLE);
			btnChange.setVisibility(View.VISIBLE);
			// Unless clearMessageQueue runs first, handleMessage makes start visible again 5000 ms
			// later.
			handler.sendEmptyMessageDelayed(BUTTON_ID_START, 5000L);
		} else if (v == btnChange) {
			buttonId = BUTTON_ID_CHANGE;
			btnStart.setVisibility(View.INVISIBLE);
			btnChange.setVisibility(View.VISIBLE);
		} else {
			return;
		}

		if (listener != null) {
			listener.onButtonClick((Button) v, buttonId);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case BUTTON_ID_START:
			btnStart.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		// Returning true marks every message as handled, including unknown codes.
		return true;
	}

	/**
	 * Listeners are detached and pending messages removed while handler is still set, because
	 * clearMessageQueue dereferences it.
	 */
	protected void release() {
		btnChange.setOnClickListener(null);
		btnStart.setOnClickListener(null);
		clearMessageQueue();
		listener = null;
		handler = null;
	}

	private void clearMessageQueue() {// 清空消息队列
		handler.removeMessages(BUTTON_ID_START);
	}

	protected void hiddenButton(int buttonId) {
		// Removing the pending message first stops a queued reshow from making start visible again
		// after it has been hidden.
		clearMessageQueue();
		switch (buttonId) {
		case BUTTON_ID_START:
			btnStart.setVisibility(View.INVISIBLE);
			break;
		case BUTTON_ID_CHANGE:
			btnChange.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}

	protected void hidden() {
		clearMessageQueue();
		btnStart.setVisibility(View.INVISIBLE);
		btnChange.setVisibility(View.INVISIBLE);
	}

	/**
	 * Unlike the hide methods, this leaves any pending reshow message queued.
	 */
	protected void show() {
		btnStart.setVisibility(View.VISIBLE);
		btnChange.setVisibility(View.VISIBLE);
	}

	protected void setOnButtonClickListener(OnButtonClickListener listener) {
		this.listener = listener;
	}
}
