/*
 * Callback for a tap on a pay item, giving its view object, view and index.
 */
package com.nortator.game.client.activity;

import android.view.View;

import com.nortator.game.client.BaseViewObject;

public interface PayItemClickListener {
	public void onItemClick(BaseViewObject viewObject, View v, int index);
}
