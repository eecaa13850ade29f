/*
 * Drives a table menu: a switch button shows or hides the item row, and each item click goes to
 * the listener with the item's tag parsed as an integer id. onFinishInflate must run before open,
 * close or any click, because it looks up the views and registers this object as their click
 * listener. An empty root is first filled from the items layout.
 */
package com.nortator.game.client.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.R;
import com.nortator.game.client.BaseViewObject;

/**
 * 牌桌菜单：一个开关按钮和一排菜单项，菜单项的 tag 就是它的 id
 */
public class MenuBar extends BaseViewObject implements View.OnClickListener {

	public interface OnItemClickListener {
		void onItemClick(MenuBar menu, View item, int id);
	}

	private View btnSwitch;
	private ViewGroup items;
	private OnItemClickListener listener;

	public MenuBar(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		// An empty menu_bar gets the items layout.
		if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() == 0) {
			// Attaching to root adds the items as its children, so the lookups below work whether
			// the layout came filled or empty.
			LayoutInflater.from(getContext()).inflate(R.layout.menu_bar_items, (ViewGroup) root, true);
		}
		btnSwitch = findViewById(R.id.menu_switch);
		btnSwitch.setOnClickListener(this);
		items = (ViewGroup) findViewById(R.id.menu_items);
		// Only direct children of menu_items get this listener.
		for (int i = 0; i < items.getChildCount(); i++) {
			items.getChildAt(i).setOnClickListener(this);
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void open() {
		items.setVisibility(VISIBLE);
	}

	public void close() {
		items.setVisibility(GONE);
	}

	/**
	 * Only the listener is dropped; the switch still toggles the items.
	 */
	public void release() {
		listener = null;
	}

	@Override
	public void onClick(View v) {
		if (v == btnSwitch) {
			if (items.getVisibility() == VISIBLE) {
				close();
			} else {
				open();
			}
		} else if (listener != null) {
			// The tag must be a string holding an integer: "3" gives id 3, while a null or
			// non-numeric tag throws NumberFormatException.
			listener.onItemClick(this, v, Integer.parseInt((String) v.getTag()));
		}
	}
}
