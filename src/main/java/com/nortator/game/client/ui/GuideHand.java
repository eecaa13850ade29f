/*
 * Shows a hint hand with text that animates once and then removes itself. onShow bobs the hand for
 * two seconds, fades the whole popup over one second, and then calls dismiss. setText relies on
 * onFinishInflate having found the text view.
 */
package com.nortator.game.client.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.game.client.BasePopupView;
import android.view.animation.CycleInterpolator;
import com.nortator.game.client.font.FontManager;

public class GuideHand extends BasePopupView {
	
	private View hand;
	private TextView text;

	public GuideHand(View root) {
		super(root);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.hand = findViewById(R.id.hand);
		this.text = (TextView) findViewById(R.id.text);
		// The typeface is applied once, when the layout is inflated.
		this.text.setTypeface(FontManager.getInstance().getWending());
	}
	
	public void setText(int resId) {
		this.text.setText(resId);
	}
	
	@Override
	protected void onShow() {
		final Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		fadeOut.setDuration(1000L);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		});
		// The Y offset runs from 0 to 0.15 of the hand's height. With CycleInterpolator(1) it
		// follows one sine period, so a 100-pixel hand moves 15 px down, back, 15 px up, and back
		// to its start.
		TranslateAnimation handAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0.15f);
		handAnimation.setInterpolator(new CycleInterpolator(1.0f));
		handAnimation.setDuration(2000L);
		handAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The fade starts only after the hand animation ends, and the fade's own end
				// listener dismisses the popup.
				root.startAnimation(fadeOut);
			}
		});
		hand.startAnimation(handAnimation);
	}
}
