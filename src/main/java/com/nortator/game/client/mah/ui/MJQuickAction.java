/*
 * QuickAction variant with alpha 128. For ThreeMahItem entries laid out with combo_item_chi, it
 * also sets the iv_chi1 and iv_chi2 images from getChi1 and getChi2 after the base class inflates
 * the row.
 */
package com.nortator.game.client.mah.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nortator.game.client.mah.R;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * @description 麻将快速popup
 */
public class MJQuickAction extends QuickAction
{
	public MJQuickAction(Context context, int orientation, int resId)
	{
		super(context, orientation, resId);
		
		setAlpha(128);
	}
	
	@Override
	protected void onItemFinishInflate(ActionItem actionItem, View convertView)
	{
		super.onItemFinishInflate(actionItem, convertView);
		
		// Other items or layouts keep only what the base class filled in.
		if (actionItem instanceof ThreeMahItem && mItemLayoutId == R.layout.combo_item_chi)
		{
			ThreeMahItem threeMahItem = (ThreeMahItem)actionItem;
			ImageView iv_chi1 = (ImageView)convertView.findViewById(R.id.iv_chi1);
			ImageView iv_chi2 = (ImageView)convertView.findViewById(R.id.iv_chi2);
			iv_chi1.setImageDrawable(threeMahItem.getChi1());
			iv_chi2.setImageDrawable(threeMahItem.getChi2());
		}
	}
}
