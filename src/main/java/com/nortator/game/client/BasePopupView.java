/*
 * Turns a wrapped view into a popup by toggling its visibility rather than using a PopupWindow.
 * The isShowing flag makes repeated show or dismiss calls do nothing. A click on the root or on
 * the optional close button dismisses it. Subclasses react through the onShow and onDismiss hooks.
 */
package com.nortator.game.client;

import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.nortator.R;

/**
 * 带有弹出效果的view
 */
public class BasePopupView extends BaseViewObject implements View.OnClickListener {
	
	protected boolean isShowing;
	protected PopupWindow.OnDismissListener dismissListener;
	protected Button btnClose;
	
	protected BasePopupView(View root) {
		super(root);
		// The superclass constructor has already run onFinishInflate, so the listeners are
		// attached before the root is hidden.
		root.setVisibility(INVISIBLE);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		btnClose = (Button) findViewById(R.id.btn_close);
		if (btnClose != null) {
			btnClose.setOnClickListener(this);
		}
		root.setOnClickListener(this);
	}
	
	public void show() {
		if (!isShowing) {
			root.setVisibility(VISIBLE);
			isShowing = true;
			onShow();
		}
	}
	
	public void dismiss() {
		if (isShowing) {
			// onDismiss runs while the popup is still visible and marked showing; the external
			// listener is notified last.
			onDismiss();
			isShowing = false;
			root.setVisibility(INVISIBLE);
			if (dismissListener != null) {
				dismissListener.onDismiss();
			}
		}
	}

	public boolean isShowing() {
		return isShowing;
	}
	
	protected void onShow() {}
	
	protected void onDismiss() {}

	@Override
	public void onClick(View v) {
		if (v == root || v == btnClose) {
			dismiss();
		}
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}
}
