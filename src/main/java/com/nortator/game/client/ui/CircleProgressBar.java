/*
 * Draws a ring stroked with a mostly green sweep gradient that has a yellow band, and animates it
 * growing clockwise from the top to show progress against a maximum. setProgress resets the arc
 * and schedules redraws every DRAW_DELAY ms. Each onDraw widens the arc and advances a
 * drawn-progress counter, and stops rescheduling once either reaches its limit or clear() is
 * called. The drawing area is a square inside the padding, built in onMeasure and rebuilt in
 * onDraw if it is still empty.
 */
package com.nortator.game.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

	private static final int DEFAULT_TIME = 4;
	private static final int COLOR_NORMAL = 0xFF00FF00;

	private static final int DRAW_DELAY = 100;
	private static final int MAX_SWEEP = 360;

	private static final int[] COLORS = { COLOR_NORMAL, COLOR_NORMAL, COLOR_NORMAL, COLOR_NORMAL, 0xFFFFFF00, COLOR_NORMAL };

	/**角度增量*/
	private float SWEEP_INC = 40;
	/**进度增量*/
	private float PROGRESS_INC = SWEEP_INC;

	/**
	 * Animation length in seconds; with the defaults, 4000 / 100 gives 40 frames for a full
	 * circle.
	 */
	private int mTime = DEFAULT_TIME;

	/**
	 * setProgressMax replaces this value, and the increments are derived from it, so it must be
	 * set before setProgress.
	 */
	private int mProgressMax = 3600;

	/** 进度 */
	private int mProgress;
	/** 绘制的进度 */
	private int mDrawProgress;
	/** 裁切区域 */
	private RectF mRect;
	/** 画笔 */
	private Paint mPaint;
	/** 角度渐变矩阵 */
	private Matrix mMatrix;
	/** 着色器 */
	private Shader mShader;
	/** 起始角度 */
	private float mStart;
	/** 扫描角度 */
	private float mSweep;

	/** 是否停止动画 */
	private boolean mClear;

	public CircleProgressBar(Context context) {
		super(context);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// init runs only here, so mPaint and mMatrix exist only for a view inflated from a layout,
		// and onMeasure and onDraw rely on them.
		init();
	}
	
	private void init () {
		// 创建画笔
		mPaint = new Paint();
		// 设置为抗锯齿状态
		mPaint.setAntiAlias(true);
		// 设置描边样式
		mPaint.setStyle(Paint.Style.STROKE);
		// 设置画笔颜色
		mPaint.setColor(COLOR_NORMAL);
		// 设置笔刷粗细
		mPaint.setStrokeWidth(getPaddingTop() - 1);

		mMatrix = new Matrix();

		// The integer division happens before the float conversion: 4 * 1000 / 100 gives 40.0, so
		// SWEEP_INC becomes 9 degrees per frame and PROGRESS_INC becomes the max divided by 40.
		float times = mTime * 1000 / DRAW_DELAY;
		SWEEP_INC = MAX_SWEEP / times;
		PROGRESS_INC = mProgressMax / times;
		mStart = 0;
		mSweep = 0;
		mDrawProgress = 0;

		// This gradient is centred at the origin and is not set on the paint; onMeasure replaces
		// it with one centred on the ring.
		mShader = new SweepGradient(0f, 0f, COLORS, null);
	}

	/**
	 * 清除
	 */
	public void clear() {
		// This only stops further frames; the arc already drawn stays as it is until the next
		// setProgress.
		this.mClear = true;
	}

	/**
	 * The new time takes effect at the next setProgress, which recomputes the increments.
	 */
	public void setTime(int time) {
		this.mTime = time;
	}

	public void setProgressMax(int max) {
		this.mProgressMax = max;
	}

	public void setProgress(int progress) {
		// Zero, negative, above-max or unchanged values are ignored, and any running animation
		// keeps going.
		if (progress > 0 && progress <= mProgressMax && mProgress != progress) {
			mClear = false;
			mProgress = progress;
			float times = mTime * 1000 / DRAW_DELAY;
			SWEEP_INC = MAX_SWEEP / times;
			PROGRESS_INC = mProgressMax / times;
			// -90 degrees is the top of the circle, and the arc restarts from nothing each time.
			mStart = -90;
			mSweep = 0;
			mDrawProgress = 0;

			postInvalidateDelayed(DRAW_DELAY);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 可绘制区域宽度
		int w = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
		// 可绘制区域高度
		int h = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
		// The smaller side gives a square, so the arc stays circular; the stroke width set in init
		// is paddingTop - 1, so the padding also sets the ring's thickness.
		int r = Math.min(w, h);
		// 设置绘制区域
		mRect = new RectF(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingLeft() + r, this.getPaddingTop() + r);
		mShader = new SweepGradient(mRect.centerX(), mRect.centerY(), COLORS, null);
		mPaint.setShader(mShader);
		// A rotation of 0 about the centre leaves the gradient at its default angle.
		mMatrix.setRotate(0, r / 2, r / 2);
		mShader.setLocalMatrix(mMatrix);
	}

	/***
	 * 画圆弧扇形
	 */
	private void drawArcs(Canvas canvas, RectF oval, boolean useCenter, Paint paint) {
		// 设置角度渐变矩阵
		mMatrix.setRotate(0, oval.width()/2, oval.width()/2);
		// 应用角度渐变
		mShader.setLocalMatrix(mMatrix);
		// 画扇形
		canvas.drawArc(oval, mStart, mSweep, useCenter, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// If measurement ran before the view had its size, mRect is empty, so it is rebuilt here
		// with the same steps as in onMeasure.
		if (mRect.width() <= 0) {
			// 可绘制区域宽度
			int w = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
			// 可绘制区域高度
			int h = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
			int r = Math.min(w, h);
			// 设置绘制区域
			mRect = new RectF(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingLeft() + r, this.getPaddingTop() + r);
			mShader = new SweepGradient(mRect.centerX(), mRect.centerY(), COLORS, null);
			mPaint.setShader(mShader);
			mMatrix.setRotate(0, r / 2, r / 2);
			mShader.setLocalMatrix(mMatrix);
		}
		// 先画扇形
		canvas.drawColor(Color.TRANSPARENT);
		// The arc is drawn before stepping, so each frame shows the previous step's sweep, and the
		// first frame after setProgress draws a zero sweep.
		drawArcs(canvas, mRect, false, mPaint);

		if (!mClear && mProgress > 0) {
			mSweep += SWEEP_INC;
			// The compound assignment truncates the float increment to an int; for example, a max
			// of 360 gives 9 per frame.
			mDrawProgress += PROGRESS_INC;
			if (mSweep > MAX_SWEEP) {
				mSweep = MAX_SWEEP;
				mClear = true;
			}
			// Whichever limit comes first ends the animation. With a max of 360, progress 300 and
			// 9 per step, drawn progress first passes 300 at the 34th frame (306) and is clamped,
			// and the arc stops at 306 degrees.
			if (mDrawProgress > mProgress) {
				mDrawProgress = mProgress;
				mClear = true;
			}
			// A redraw is still posted on the frame that sets mClear, so one more draw renders the
			// final arc and then the animation stops.
			postInvalidateDelayed(DRAW_DELAY);
			
		}
	}
}
