/*
 * Draws a row of page dots centred horizontally, with the dot at currentIndex in white and the
 * rest in gray. The setters only store values; no redraw or relayout is requested here.
 */
package com.nortator.game.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndex extends View
{

    private float radius = 6;

    private float height = 8;

    private float space = 8;

    private int count;

    private int currentIndex;

    private Paint mPaint1 = new Paint();

    private Paint mPaint2 = new Paint();

    public PageIndex(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public PageIndex(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PageIndex(Context context)
    {
        this(context, null);
    }

    private void init()
    {
        mPaint1.setColor(0xFFFFFFFF);
        mPaint2.setColor(0xFF878787);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Starts at the first dot's centre. Example: width 200, 3 dots, radius 6 and space 8 give
        // (200-36-16)/2+6 = 80, so the centres are 80, 100 and 120. y = radius puts the dots
        // against the top edge.
        float x = (canvas.getWidth() - radius * 2 * count - space * (count - 1)) / 2 + radius;
        float y = radius;
        for (int i = 0; i < count; ++i)
        {
            if (i == currentIndex)
            {
                canvas.drawCircle(x, y, radius, mPaint1);
            }
            else
            {
                canvas.drawCircle(x, y, radius, mPaint2);
            }
            x += radius * 2 + space;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Try for a width based on our minimum
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        // The fallback width counts the dot diameters and the spaces between them.
        int w = mode == View.MeasureSpec.EXACTLY ? size : (int) (count * radius * 2 + space * Math.max(count - 1, 0));

        // Try for a height based on our minimum
        mode = View.MeasureSpec.getMode(heightMeasureSpec);
        size = View.MeasureSpec.getSize(heightMeasureSpec);
        // Unless the spec is exact, the height is the larger of height and the diameter, 12 with
        // these defaults.
        int h = mode == View.MeasureSpec.EXACTLY ? size : (int) Math.max(height, radius * 2);

        // When the height equals the spec size, the base measurement is kept. Otherwise the
        // computed size is set, e.g. 3 dots give 52 by 12 unless the width is exact.
        if (h == size)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            setMeasuredDimension(w, h);
        }
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex)
    {
        this.currentIndex = currentIndex;
    }

}
