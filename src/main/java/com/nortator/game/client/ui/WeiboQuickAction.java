/*
 * Wraps a QuickAction popup that offers sharing to Sina Weibo. The constructor adds a title item
 * and a Sina item and registers this object as the click listener. Picking the Sina item starts
 * ShareActivity with a text from OnlineResource and the picture path given to setPicPath, so the
 * path should be set before the popup is shown.
 */
package com.nortator.game.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nortator.R;
import com.nortator.game.client.activity.ActivityUtil;
import com.nortator.game.client.resource.OnlineResource;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import weibo.ShareActivity;

public class WeiboQuickAction implements QuickAction.OnActionItemClickListener {
	public static final int ACTIONID_TITLE = 0;
	public static final int ACTIONID_SINA = 1;
	public static final int ACTIONID_QQ = 2;
	public static final int ACTIONID_RENREN = 3;
	private QuickAction quickAction;
	private Activity activity;
	private String picPath;
	public WeiboQuickAction(Activity activity) {
		this.activity = activity;
		quickAction = new QuickAction(activity, 1,
				true);
		String title = activity.getString(R.string.title_quick_share);
		ActionItem titleItem = new ActionItem(ACTIONID_TITLE, title);
		Drawable d = activity.getResources().getDrawable(R.drawable.btn_share_sina);
		ActionItem as = new ActionItem(ACTIONID_SINA, d);

		quickAction.addActionItem(titleItem);
		quickAction.addActionItem(as);

		quickAction.setOnActionItemClickListener(this);
	}

	public void showQuickAction(View v) {
		quickAction.show(v);
	}

	public void dismiss() {
		quickAction.dismiss();
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		// Only the Sina item does anything; the title item and any other id fall through to the
		// empty default.
		switch (actionId) {
		case ACTIONID_SINA:
			String text = OnlineResource.getInstance().getString(2, "camera");
			Intent intent = new Intent(activity,
					ShareActivity.class);
			intent.putExtra("com.weibo.android.content", text);// 传文字
			// picPath is passed as it stands, which is null if setPicPath was never called.
			intent.putExtra("com.weibo.android.pic.uri", picPath);// 传图片

			intent.putExtra("com.weibo.android.source", "sina");// 传反馈方式

			ActivityUtil.startActivity(activity, intent);

			break;
		default:
		}
	}

	public boolean isShowing() {
		return quickAction.isShowing();
	}
}
