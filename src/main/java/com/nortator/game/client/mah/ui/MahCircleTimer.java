/*
 * Drives the centre status panel of the table: a countdown ring pointing at the upper or lower
 * player, a tiles-left counter with a red marker, and a ting marker and label for each side. Turn,
 * count and ting calls each reset mClear, so the next clearStates call performs a full reset,
 * while repeated clearStates calls in a row do nothing. Ting labels are hidden three seconds later
 * by a TimerTask on a lazily created java.util.Timer, and that task posts the change back to the
 * view's queue. release cancels both the task and the timer.
 */
package com.nortator.game.client.mah.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.widget.TimerProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class MahCircleTimer extends BaseViewObject {

	private TimerProgressBar mProgressBar;
	private TextView mText;
	private ImageView mUpTing;
	private TextView mUpTextView;
	private ImageView mDownTing;
	private TextView mDownTextView;
	private ImageView mRed;
	private ImageView playerTurnUp;
	private ImageView playerTurnDown;

	/**
	 * mTimer is created on first use by getTimer and dropped by stopTimer; mTask is the single
	 * pending ting-label hide, if there is one.
	 */
	private Timer mTimer;
	private TimerTask mTask;
	/**
	 * True once clearStates has reset the panel; every state-changing call sets it back to false.
	 */
	private boolean mClear;

	public MahCircleTimer(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	private void initViews() {
		mProgressBar = (TimerProgressBar) findViewById(R.id.timerProgressBar);
		mText = (TextView) findViewById(R.id.state_text);

		mUpTing = (ImageView) findViewById(R.id.state_up);
		mUpTextView = (TextView) findViewById(R.id.state_up_ting_text);
		mDownTing = (ImageView) findViewById(R.id.state_down);
		mDownTextView = (TextView) findViewById(R.id.state_down_ting_text);

		mRed = (ImageView) findViewById(R.id.state_red);

		playerTurnUp = (ImageView) findViewById(R.id.playerTurnUp);
		playerTurnUp.setVisibility(View.INVISIBLE);
		playerTurnDown = (ImageView) findViewById(R.id.playerTurnDown);
		playerTurnDown.setVisibility(View.INVISIBLE);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hidden() {
		setVisibility(View.INVISIBLE);
	}

	public void onUpTurn(int time) {
		mClear = false;
		mProgressBar.setTime(time);
		mProgressBar.showUp();
		playerTurnUp.setVisibility(View.VISIBLE);
		playerTurnDown.setVisibility(View.INVISIBLE);
	}

	public void onDownTurn(int time) {
		mClear = false;
		mProgressBar.setTime(time);
		mProgressBar.showDown();
		playerTurnUp.setVisibility(View.INVISIBLE);
		playerTurnDown.setVisibility(View.VISIBLE);
	}

	public void resetCircle() {
		mClear = false;
		mProgressBar.clear();
	}

	public void release() {
		if (mProgressBar != null) {
			mProgressBar.release();
		}
		// The task is cancelled before the timer is stopped; stopTimer also nulls the field, so a
		// later ting call gets a fresh timer through getTimer.
		stopTimerTask();
		stopTimer();
	}

	public void clearStates() {
		// 多次调用时，着里只执行一次
		if (!mClear) {
			mClear = true;
			
			mText.setText("");
			mProgressBar.clear();
			mRed.setVisibility(View.INVISIBLE);
			mUpTing.setVisibility(View.INVISIBLE);
			mUpTextView.setVisibility(View.INVISIBLE);
			mDownTing.setVisibility(View.INVISIBLE);
			mDownTextView.setVisibility(View.INVISIBLE);

			playerTurnUp.setVisibility(View.INVISIBLE);
			playerTurnDown.setVisibility(View.INVISIBLE);

			// Only the pending hide is cancelled; the timer is kept for the next ting call.
			stopTimerTask();
		}
	}

	public void mahCountLeft(int count) {

		mClear = false;
		
		String template = getResources().getString(R.string.mah_left);
		String s = String.format(template, count);
		mText.setText(s);
		// The red marker shows at 10 or fewer tiles: a count of 10 shows it and 11 hides it.
		if (count <= 10) {
			mRed.setVisibility(View.VISIBLE);
		} else {
			mRed.setVisibility(View.INVISIBLE);
		}
	}

	public void onUpTing() {
		mClear = false;
		
		mUpTing.setVisibility(View.VISIBLE);
		mUpTextView.setVisibility(View.VISIBLE);
		startTingTimer();
	}

	public void onDownTing() {
		mClear = false;
		
		mDownTing.setVisibility(View.VISIBLE);
		mDownTextView.setVisibility(View.VISIBLE);
		startTingTimer();
	}

	private void startTingTimer() {
		// Cancelling the previous task restarts the three-second window: with two ting calls 2 s
		// apart, the labels hide 3 s after the second call.
		stopTimerTask();

		mTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the visibility changes are posted
				// to the view's message queue instead of made here.
				post(new Runnable() {
					@Override
					public void run() {
						// Both labels are hidden together, whichever side started the timer.
						mUpTextView.setVisibility(View.INVISIBLE);
						mDownTextView.setVisibility(View.INVISIBLE);
					}
				});
			}
		};
		getTimer().schedule(mTask, 3000);
	}

	private Timer getTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		return mTimer;
	}

	private void stopTimerTask() {
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

}
