/*
 * Plays a short claim animation for a chi, peng, gang or ting action. startAnimation loads the
 * matching pair of images, shows the big one and runs the accelerate animation on it.
 * onAnimationEnd then swaps it for the small image, which is hidden again after one second. The
 * animation and both image views are only assigned in onFinishInflate, so startAnimation must not
 * be called before inflation has finished.
 */
package com.nortator.game.client.mah.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.mah.R;

public class MahAnimation extends BaseViewObject implements Animation.AnimationListener {

	/**
	 * Type codes accepted by startAnimation; TYPE_NULL and any value not listed here leave both
	 * images untouched and start nothing.
	 */
	public static final int TYPE_NULL = 0;
	public static final int TYPE_CHI = 1;
	public static final int TYPE_PENG = 2;
	public static final int TYPE_GANG = 3;
	public static final int TYPE_TING = 4;

	private Animation animation;

	private ImageView imageSmall;
	private ImageView imageBig;

	public MahAnimation(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// This object is the listener, so the animation's end callback performs the swap to the
		// small image.
		animation = AnimationUtils.loadAnimation(root.getContext(), R.anim.accelerate);
		animation.setAnimationListener(this);

		imageSmall = (ImageView) findViewById(R.id.imageSmall);
		imageSmall.setVisibility(View.INVISIBLE);
		imageBig = (ImageView) findViewById(R.id.imageBig);
		imageBig.setVisibility(View.INVISIBLE);
	}

	public void startAnimation(int type) {
		boolean isStartAnimation = true;
		if (type == TYPE_CHI) {
			imageSmall.setImageResource(R.drawable.anim_chi);
			imageBig.setImageResource(R.drawable.anim_chi_big);
		} else if (type == TYPE_PENG) {
			imageSmall.setImageResource(R.drawable.anim_peng);
			imageBig.setImageResource(R.drawable.anim_peng_big);
		} else if (type == TYPE_GANG) {
			imageSmall.setImageResource(R.drawable.anim_gang);
			imageBig.setImageResource(R.drawable.anim_gang_big);
		} else if (type == TYPE_TING) {
			imageSmall.setImageResource(R.drawable.anim_ting);
			imageBig.setImageResource(R.drawable.anim_ting_big);
		} else {
			// For example, type 0 or 5 sets no images and the flag stops the animation from
			// starting.
			isStartAnimation = false;
		}

		if (isStartAnimation) {
			// Hiding the small image first clears one still on screen from an earlier run whose
			// one-second hide has not fired yet.
			imageSmall.setVisibility(View.INVISIBLE);
			imageBig.setVisibility(View.VISIBLE);
			imageBig.startAnimation(animation);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		imageSmall.setVisibility(View.VISIBLE);
		imageBig.setVisibility(View.INVISIBLE);

		// The small image stays visible for 1000 ms after the big animation ends.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				imageSmall.setVisibility(View.INVISIBLE);
			}
		}, 1000);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
