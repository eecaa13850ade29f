/*
 * Stand-in for the QuickAction library's ActionItem (net.londatiga.android, the fork this program was built
 * with): one entry of a QuickAction popup, with only the members this program calls.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
	private int actionId = -1;
	private String title;
	private Drawable icon;

	public ActionItem() {
	}

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public ActionItem(int actionId, Drawable icon) {
		this(actionId, null, icon);
	}

	public ActionItem(Drawable icon) {
		this(-1, null, icon);
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
