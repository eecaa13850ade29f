/*
 * Action item that also carries one tile value as a short, set through the full constructor or
 * setMah; the no-argument constructor leaves it 0.
 */
package com.nortator.game.client.mah.ui;

import android.graphics.drawable.Drawable;

import net.londatiga.android.ActionItem;

public class OneMahItem extends ActionItem {

	private short mah;

	public OneMahItem() {
		super();
	}

	public OneMahItem(int actionId, String title, Drawable icon, short mah) {
		super(actionId, title, icon);
		this.mah = mah;
	}

	public short getMah() {
		return mah;
	}

	public void setMah(short mah) {
		this.mah = mah;
	}
}
