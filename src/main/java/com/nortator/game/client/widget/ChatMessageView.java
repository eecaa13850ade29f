/*
 * A single-line ticker that shows one chat message at a time. setMessage splits the text with
 * ChatUtil into drawable ids and strings, rebuilds the child layout tagged "body", measures
 * itself, and calls show. show either starts a Timer that scrolls the overflow two pixels every
 * 100 ms, or fades the view out after a delay when the content fits. messageId is bumped for each
 * message so that delayed callbacks belonging to an older message do nothing. release stops the
 * timer thread.
 */
package com.nortator.game.client.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.game.util.ChatUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatMessageView extends HorizontalScrollView implements Animation.AnimationListener {
	/**每次滚动的像素*/
	private static final int STEP = 2;
	private Timer timer;
	private TimerTask scrollTask;
	private int messageId;

	private LinearLayout body;


	public ChatMessageView(Context context) {
		super(context);
	}

	public ChatMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// setMessage, show and the add methods all use body, so the inflated layout must contain a
		// LinearLayout child tagged "body".
		this.body = (LinearLayout) findViewWithTag("body");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets no touch move the content; only the timer scrolls it.
		return false;
	}

	/**释放资源*/
	public void release(){
		if(scrollTask != null){
			scrollTask.cancel();
			scrollTask = null;
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * 设置要显示的消息
	 * @param message 消息
	 */
	public void setMessage(String message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}
		List<Object> list = ChatUtil.parseMessage(message);
		if (list == null || list.isEmpty()) {
			return;
		}
		// Incrementing before the old task is cancelled makes any already posted disappear or fade
		// runnable for the previous message see a different id and skip.
		messageId++;
		cancelTask();
		if (this.body.getChildCount() > 0) {
			this.body.removeAllViews();
		}
		for (Object obj : list) {
			if (obj instanceof Integer) {
				addImage((Integer) obj);
			} else if (obj instanceof String) {
				addText((String) obj);
			}
		}
		int widthMeasureSpec = ViewGroup.LayoutParams.WRAP_CONTENT;
		int heightMeasureSpec = ViewGroup.LayoutParams.WRAP_CONTENT;
		ViewGroup.LayoutParams param = getLayoutParams();
		if (param == null) {
			setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			// A pixel size has mode bits 0 and is measured AT_MOST that size.
			// WRAP_CONTENT and MATCH_PARENT are negative and pass through unchanged.
			int widthMode = MeasureSpec.getMode(param.width);
			if (widthMode == MeasureSpec.UNSPECIFIED) {
				widthMeasureSpec = param.width | MeasureSpec.AT_MOST;
			}
			int heightMode = MeasureSpec.getMode(param.height);
			if (heightMode == MeasureSpec.UNSPECIFIED) {
				heightMeasureSpec = param.height | MeasureSpec.AT_MOST;
			}
		}
		// Measuring here, before any layout pass, gives show the measured widths of body and this
		// view to compare.
		measure(widthMeasureSpec, heightMeasureSpec);
		show();

	}

	private void addText(String text) {
		TextView textView = new TextView(getContext());
		textView.setTextSize(18);
		textView.setTextColor(getResources().getColor(R.color.yellow));
		textView.setText(text);
		body.addView(textView);
	}

	private void addImage(int res) {
		// Ids of 0 or below add nothing.
		if (res > 0) {
			ImageView image = new ImageView(getContext());
			image.setImageResource(res);
			body.addView(image);
		}
	}

	private void show() {
		// A previous message may have left the view scrolled, so the new one restarts at the left
		// edge.
		if(getScrollX() > 0 || getScrollY() > 0){
			scrollTo(0, 0);
		}
		setVisibility(View.VISIBLE);
		if (this.body.getMeasuredWidth() > getMeasuredWidth()) {
			int totalLength = this.body.getMeasuredWidth() - getMeasuredWidth();
			// The scroll runs 25 px past the overflow. For body 300 px and view 200 px, 125 px
			// gives 62 steps of 2 and a final step of 1.
			int totalCount = (totalLength + 25) / STEP;
			int lastStep = (totalLength + 25) % STEP;
			startAutoScroll(totalCount,lastStep);
		} else {
			disappear();
		}
	}

	/**隐藏显示的消息*/
	public void hidden(){
		cancelTask();
		setVisibility(View.INVISIBLE);		
	}
	
	/**关闭定时任务*/
	private void cancelTask(){
		if(scrollTask != null){
			scrollTask.cancel();
			scrollTask = null;
		}
	}

	private void startAutoScroll(final int totalCount,final int lastStep) {
		cancelTask();
		scrollTask = new TimerTask(){
			// Each tick moves STEP while count < totalCount, then moves lastStep once at count ==
			// totalCount. The tick after that cancels the task and posts the fade.
			int count = 0;
			// Captures the message this task belongs to, so a fade posted after a newer message
			// arrived is skipped.
			final int id = messageId;
			@Override
			public void run() {
				// hidden() sets INVISIBLE, and the task then stops itself on its next tick.
				if(getVisibility() == INVISIBLE){
					cancel();
					return;
				}
				
				if(count == totalCount){
					if(lastStep > 0){
						scrollXByStep(lastStep);
					}
				}
				else if(count < totalCount){
					scrollXByStep(STEP);
				}
				else{
					cancel();
					post(new Runnable() {
						@Override
						public void run() {
							if (id == messageId) {
								disappear();
							}
						}
					});
					return;
				}
				count ++;
			}
		};
		// The first tick runs after 100 ms and the rest every 100 ms. The work runs on the Timer
		// thread, so scrolling is posted to the UI thread by scrollXByStep.
		getTimer().schedule(scrollTask, 100, 100);
	}

	private void scrollXByStep(final int stepX){
		post(new Runnable() {

			@Override
			public void run() {
				scrollBy(stepX, 0);				
			}
		});
	}
	
	private Timer getTimer(){
		if(timer == null){
			// Created lazily because release cancels and nulls it; a cancelled Timer cannot
			// schedule tasks.
			timer = new Timer();
		}
		return timer;
	}

	/**
	 * Waits 2000 ms, then plays a 1500 ms fade only if no newer message has arrived.
	 * onAnimationEnd then hides the view.
	 */
	private void disappear() {
		final Animation animation = AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_out);
		animation.setDuration(1500);
		animation.setAnimationListener(this);
		final int id = messageId;
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (id == messageId) {
					startAnimation(animation);
				}
			}
		}, 2000);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		hidden();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

}
