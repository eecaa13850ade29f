/*
 * Adds two extra drawables, chi1 and chi2, to the one-tile action item. The tile value and the
 * icon are passed to the OneMahItem constructor, and the no-argument constructor leaves both
 * drawables null.
 */
package com.nortator.game.client.mah.ui;

import android.graphics.drawable.Drawable;

public class ThreeMahItem extends OneMahItem {

	private Drawable chi1;
	private Drawable chi2;

	public ThreeMahItem() {
		super();
	}

	public ThreeMahItem(int actionId, String title, Drawable icon, Drawable chi1, Drawable chi2, short mah) {
		super(actionId, title, icon, mah);
		this.chi1 = chi1;
		this.chi2 = chi2;
	}

	public Drawable getChi1() {
		return chi1;
	}

	public void setChi1(Drawable chi1) {
		this.chi1 = chi1;
	}

	public Drawable getChi2() {
		return chi2;
	}

	public void setChi2(Drawable chi2) {
		this.chi2 = chi2;
	}

}
