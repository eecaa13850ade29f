/*
 * Box-award popup whose buttons share the award to a weibo service. Only the sina button is
 * visible after inflate, though all three buttons are wired to weiboShare. Sharing happens only
 * when RuntimeData.WEIBO_SHARE_ENABLE is set. It uses a screenshot of the popup root, taken on the
 * first share and reused afterwards.
 */
package com.nortator.game.client.mah.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.nortator.core.util.ScreenShot;
import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.resource.OnlineResource;

/**
 * @description 宝箱奖励消息框
 */
public class BoxAwardPopup extends BasePopupView
{
	private String weiboPic;
	
	private Button btnWeiboSina;
	private Button btnWeiboQQ;
	private Button btnWeiboRR;
	
	public BoxAwardPopup(View root)
	{
		super(root);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		btnWeiboSina = (Button)findViewById(R.id.btn_weibo_sina);
		btnWeiboQQ = (Button)findViewById(R.id.btn_weibo_qq);
		btnWeiboRR = (Button)findViewById(R.id.btn_weibo_rr);
		btnWeiboSina.setOnClickListener(this);
		btnWeiboQQ.setOnClickListener(this);
		btnWeiboRR.setOnClickListener(this);
		
		btnWeiboQQ.setVisibility(View.INVISIBLE);
		btnWeiboRR.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == btnWeiboSina)
		{
			weiboShare("sina");
		}
		else if (view == btnWeiboQQ)
		{
			weiboShare("qq");
		}
		else if (view == btnWeiboRR)
		{
			weiboShare("renren");
		}
		else
		{
			super.onClick(view);
		}
	}
	
	private void weiboShare(String weiboSource)
	{
		if (RuntimeData.WEIBO_SHARE_ENABLE)
		{
			Context context = getContext();
			// The screenshot is cached after the first share, and the context must be an Activity
			// for the cast. If the shot yields an empty result, nothing is shared and the next
			// click tries again.
			if (TextUtils.isEmpty(weiboPic))
			{
				weiboPic = ScreenShot.shoot((Activity)context, root);
			}
			// The share text comes from OnlineResource and is sent together with the screenshot
			// and the chosen source name.
			String shareContent= OnlineResource.getInstance().getString(2, "box");
			if (!TextUtils.isEmpty(weiboPic) )
			{
				GameController.getInstance().quickShareWeibo(context, shareContent, weiboPic, weiboSource);
			}
		}		
	}
}
