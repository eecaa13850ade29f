/*
 * Singleton holding two typefaces. Both start as the default bold face, and init replaces them
 * with a bold serif face and a bold-italic sans-serif face, so a getter called before init returns
 * the default.
 */
package com.nortator.game.client.font;

import android.content.Context;
import android.graphics.Typeface;

/**
 * 字体：标题用字体与数字字体，使用系统字体
 */
public class FontManager {
	private static FontManager instance;
	private Typeface wending = Typeface.DEFAULT_BOLD;
	private Typeface coopblNum = Typeface.DEFAULT_BOLD;

	private FontManager() {
	}

	public static synchronized FontManager getInstance() {
		if (instance == null) {
			instance = new FontManager();
		}
		return instance;
	}

	public void init(Context context) {
		wending = Typeface.create(Typeface.SERIF, Typeface.BOLD);
		coopblNum = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
	}

	public Typeface getWending() {
		return wending;
	}

	public Typeface getCoopblNum() {
		return coopblNum;
	}
}
