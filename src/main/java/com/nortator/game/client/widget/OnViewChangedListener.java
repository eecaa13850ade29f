/*
 * Callback for a view index change and a locked state change.
 */
package com.nortator.game.client.widget;

public interface OnViewChangedListener {
	public void onViewChange(int view);
	public void onViewLocked(boolean locked);
}
