/*
 * Shows a player's details in a popup placed next to an anchor view. The popup closes when the
 * user touches outside it or taps its close button. The constructor inflates the layout once and
 * wraps its inner info layout in a PlayerInfoView, so setUser only refills those fields and every
 * show reuses the same root. show first runs preShow to configure the window and attach the root,
 * then measures the root to pick a screen position that keeps the popup on screen.
 */
package com.nortator.game.client.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.nortator.R;

public class PlayerInfoPopup implements android.view.View.OnClickListener
{
	private PopupWindow window;
	private WindowManager windowManager;
	private View root;

	private PlayerInfoView playerInfoView;

	private Button btnClose;

	public PlayerInfoPopup(Context context)
	{
		// All setup happens once here, and the same root, info view and close button are reused by
		// every later show.
		window = new PopupWindow(context);

		// Dismiss the popup when the user touches outside of it
		window.setTouchInterceptor(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean flag;
				// ACTION_OUTSIDE can arrive because preShow makes the window outside-touchable;
				// returning false for other events lets them reach the popup's own views.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					dismiss();
					flag = true;
				}
				else
				{
					flag = false;
				}
				return flag;
			}
		});
		window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent));

		// The window manager is kept only so show can read the screen size.
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		root = LayoutInflater.from(context).inflate(R.layout.player_info_detail, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		View subRoot = root.findViewById(R.id.info_layout);
		playerInfoView = new PlayerInfoView(subRoot);

		btnClose = (Button) root.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(this);
	}

	public void setUser(int userID)
	{
		playerInfoView.setUser(userID);
	}

	public void show(View anchor)
	{
		preShow();

		// UNSPECIFIED specs give the root's natural size, which the placement below needs before
		// the window has laid anything out.
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		int rootHeight = root.getMeasuredHeight();
		int rootWidth = root.getMeasuredWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		int xPos = 0;
		// If the popup would run past the right edge, its right edge is aligned with the anchor's
		// and clamped at 0: screen 1080, anchor left 900 and width 100, popup width 300 gives 900
		// - 200 = 700.
		if (anchorRect.left + rootWidth > screenWidth)
		{
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
			xPos = (xPos < 0) ? 0 : xPos;
		}
		else
		{
			if (anchor.getWidth() > rootWidth)
			{
				xPos = anchorRect.centerX() - (rootWidth / 2);
			}
			else
			{
				xPos = anchorRect.left;
			}
		}

		// The popup goes on whichever side of the anchor has more room: anchor top 1500, bottom
		// 1600 on a 1920 screen gives 1500 above against 320 below, so it opens above.
		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		boolean onTop = (dyTop > dyBottom) ? true : false;

		int yPos = 0;
		int animStyle;
		if (onTop)
		{
			// With a popup height of 400 in that example, y = 1500 - 400 = 1100; a popup taller
			// than the room above is pinned to the screen top and may cover the anchor.
			yPos = (rootHeight > dyTop) ? 0 : anchorRect.top - rootHeight;
		}
		else
		{
			yPos = anchorRect.bottom;
		}

		animStyle = R.style.Animations_PopUpMenu_Center;

		window.setAnimationStyle(animStyle);

		// With NO_GRAVITY, xPos and yPos are offsets from the top-left of the screen.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Configures the window before each show so touches, focus and outside touches are enabled and
	 * the root is its content.
	 */
	private void preShow()
	{
		if (root == null)
		{
			throw new IllegalStateException("需要为弹窗设置布局");
		}

		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);

		window.setContentView(root);
	}

	/**
	 * Exceptions from the window's dismiss are caught and ignored, so neither the close button nor
	 * an outside touch passes them on.
	 */
	public void dismiss()
	{
		try
		{
			window.dismiss();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the close button registers this listener.
		if (v == btnClose)
		{
			dismiss();
		}
	}
}
