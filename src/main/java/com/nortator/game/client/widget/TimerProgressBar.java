/*
 * Draws a translucent gradient half disc that shrinks to nothing over mTime seconds, as a
 * countdown. showUp starts from the upper half and showDown from the lower half. Either one starts
 * a task on a lazily created Timer that posts an invalidate every DRAW_DELAY ms. Each onDraw
 * advances mStart by SWEEP_INC and draws the smaller arc, cancelling the task once the sweep
 * reaches zero. clear blanks the view and stops the task, release also cancels the Timer, and
 * onMeasure and onDraw fit the square drawing rect and gradient to the view's smaller side.
 */
package com.nortator.game.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nortator.game.client.RuntimeData;

import java.util.Timer;
import java.util.TimerTask;

public class TimerProgressBar extends View
{
	private static final int DRAW_DELAY = 200;

	private static final int COLOR_NORMAL = 0x8800FF00;

	private static final int COLOR_RED = 0x88FF0000;

	/**
	 * Degrees the arc's start advances per redraw; init and setTime recompute it from mTime.
	 */
	private float SWEEP_INC = 100;

	private Paint mPaint;

	private RectF mRect;

	private float mStart;
	private float mSweep;

	private boolean mUseCenters;

	private boolean mUp;

	private Shader mShader;

	private Matrix mMatrix;

	private TimerTask mTask;
	private Timer mTimer;

	private int mTime = 20;

	private int test = 0;

	/**
	 * Set by clear so onDraw draws nothing and repeated clear calls do nothing; showUp and
	 * showDown reset it.
	 */
	private boolean mClear;

	public TimerProgressBar(Context context)
	{
		super(context);
	}

	public TimerProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TimerProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Clickable views keep receiving the gesture after ACTION_DOWN, which lets the debug tap
		// handler in onTouchEvent see ACTION_UP.
		if (RuntimeData.DEBUG)
		{
			setClickable(true);
		}

		init();
	}

	private void init()
	{
		mPaint = new Paint();

		mPaint.setAntiAlias(true);

		mPaint.setStyle(Style.FILL);

		mPaint.setColor(COLOR_NORMAL);

		mUseCenters = true;

		mMatrix = new Matrix();

		// For mTime 20 the integer division gives 20000 / 200 = 100 redraws, so SWEEP_INC = 1.8
		// degrees and the half turn takes 20 s.
		float times = mTime * 1000 / DRAW_DELAY;

		SWEEP_INC = 180f / times;

		mShader = new SweepGradient(0, 0, new int[] { Color.GREEN, Color.GREEN, Color.GREEN, Color.YELLOW, Color.RED, Color.RED }, null);
	}

	public void setTime(int time)
	{
		mTime = time;

		float times = mTime * 1000 / DRAW_DELAY;

		SWEEP_INC = 180f / times;
	}

	public void showUp()
	{
		mClear = false;

		mUp = true;

		int w = this.getWidth();
		int h = this.getHeight();

		int r = Math.min(w, h);

		mMatrix.setRotate(0, r / 2, r / 2);
		mShader.setLocalMatrix(mMatrix);

		// The first onDraw recomputes mSweep as 360 - (180 + SWEEP_INC), so the upper half starts
		// just under 180 degrees and reaches 0 when mStart hits 360.
		mStart = 180;
		mSweep = 360;

		startTimer();
	}

	public void showDown()
	{
		mClear = false;

		mUp = false;

		int w = this.getWidth();
		int h = this.getHeight();

		int r = Math.min(w, h);

		mMatrix.setRotate(180, r / 2, r / 2);
		mShader.setLocalMatrix(mMatrix);

		// Here mSweep is recomputed as 180 - mStart, covering the lower half from 0 to 180
		// degrees.
		mStart = 0;
		mSweep = 360;

		startTimer();
	}

	public void release()
	{
		cancelTask();

		cancelTimer();
	}

	public void clear()
	{
		if (!mClear)
		{
			mClear = true;

			mStart = 0;
			mSweep = 0;

			cancelTask();

			invalidate();
		}
	}

	/**
	 * Cancelling any previous task first leaves one repeating task posting invalidates;
	 * postInvalidate is used because the task runs on the Timer's thread.
	 */
	private void startTimer()
	{
		cancelTask();

		mTask = new TimerTask()
		{
			@Override
			public void run()
			{
				postInvalidate();
			}
		};

		getTimer().schedule(mTask, DRAW_DELAY, DRAW_DELAY);
	}

	/**
	 * Recreated on demand, so a show after release still gets a working Timer.
	 */
	private Timer getTimer()
	{
		if (mTimer == null)
		{
			mTimer = new Timer();
		}

		return mTimer;
	}

	private void cancelTask()
	{
		if (mTask != null)
		{
			mTask.cancel();

			mTask = null;
		}
	}

	private void cancelTimer()
	{
		if (mTimer != null)
		{
			mTimer.cancel();

			mTimer = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The width and height here come from the last layout and can be 0 on the first measure,
		// which is why onDraw rebuilds the rect and gradient when the rect is empty.
		int w = this.getWidth();
		int h = this.getHeight();

		int r = Math.min(w, h);

		mRect = new RectF(0, 0, r, r);

		mShader = new SweepGradient(r / 2, r / 2, new int[] { Color.GREEN, Color.GREEN, Color.GREEN, Color.YELLOW, Color.RED, Color.RED }, null);

		mPaint.setShader(mShader);

		mMatrix.setRotate(0, r / 2, r / 2);
		mShader.setLocalMatrix(mMatrix);
	}

	private void drawArcs(Canvas canvas, RectF oval, boolean useCenter, Paint paint)
	{
		// The rotation is rebuilt from mStart every frame, replacing whatever rotation showUp,
		// showDown or onMeasure set.
		mMatrix.setRotate(-mStart, oval.width() / 2.0f, oval.width() / 2.0f);
		mShader.setLocalMatrix(mMatrix);
		canvas.drawArc(oval, mStart, mSweep, useCenter, paint);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mRect.width() <= 0f)
		{
			int w = this.getWidth();
			int h = this.getHeight();

			int r = Math.min(w, h);

			mRect.set(0, 0, r, r);

			mShader = new SweepGradient(r / 2, r / 2, new int[] { Color.GREEN, Color.GREEN, Color.GREEN, Color.YELLOW, Color.RED, Color.RED }, null);

			mPaint.setShader(mShader);

			mMatrix.setRotate(0, r / 2, r / 2);
			mShader.setLocalMatrix(mMatrix);
		}

		canvas.drawColor(0);

		if (!mClear)
		{

			// For the upper half with SWEEP_INC 1.8, mStart goes 181.8, 183.6, ..., and the sweep
			// falls 178.2, 176.4, ... until it reaches 0 at the 100th draw.
			mStart += SWEEP_INC;
			if (mUp)
			{
				mSweep = 360 - mStart;
			}
			else
			{
				mSweep = 180 - mStart;
			}

			if (mSweep <= 0f)
			{
				cancelTask();
			}
			else
			{
				// The paint switches to COLOR_RED once 45 degrees or less remain.
				if (mSweep <= 45f)
				{
					mPaint.setColor(COLOR_RED);
				}
				else
				{
					mPaint.setColor(COLOR_NORMAL);
				}

				drawArcs(canvas, mRect, mUseCenters, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Debug aid: each tap cycles through showUp, showDown and an idle step
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// ACTION_UP only arrives when debug mode made the view clickable; the counter wraps
			// after 3, so the fourth tap starts showUp again.
			if (test >= 3)
			{
				test = 0;
			}

			if (test == 0)
			{
				showUp();
			}

			if (test == 1)
			{
				showDown();
			}

			if (test == 2)
			{
			}

			test++;
		}

		return super.onTouchEvent(event);
	}
}
