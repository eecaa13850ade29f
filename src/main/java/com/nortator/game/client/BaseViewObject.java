/*
 * Wraps an already inflated View and forwards lookups, posting, visibility and animation calls to
 * it, so subclasses can act like views without extending View.
 */
package com.nortator.game.client;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;

public abstract class BaseViewObject {
	protected static final int VISIBLE = View.VISIBLE;
	protected static final int INVISIBLE = View.INVISIBLE;
	protected static final int GONE = View.GONE;
	protected View root;
	protected BaseViewObject(View root) {
		this.root = root;
		// Called from the constructor, so subclass overrides run before the subclass's own field
		// initializers and constructor body; any field set in an override can be overwritten by an
		// initializer.
		onFinishInflate();
	}
	
	protected void onFinishInflate() {}
	
	public View getRoot() {
		return root;
	}
	
	public void postDelayed(Runnable action, long delayMillis) {
		this.root.postDelayed(action, delayMillis);
	}
	
	public void post(Runnable action) {
		this.root.post(action);
	}
	
	public Context getContext() {
		return root.getContext();
	}
	
	public Resources getResources() {
		return root.getResources();
	}
	
	public View findViewById(int id) {
		return root.findViewById(id);
	}
	
	public View findViewWithTag(Object tag) {
		return root.findViewWithTag(tag);
	}
	
	public void setVisibility(int visibility) {
		root.setVisibility(visibility);
	}
	
	public int getVisibility() {
		return root.getVisibility();
	}
	
	public void startAnimation(Animation animation) {
		root.startAnimation(animation);
	}
}
