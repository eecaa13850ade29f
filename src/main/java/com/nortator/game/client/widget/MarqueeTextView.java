/*
 * Scrolls a child TextView tagged "content" back and forth when its measured width exceeds this
 * view's. startMarquee works out the overflow, and a java.util.Timer task fires every 100 ms. The
 * task posts scroll steps as messages to a Handler made in onFinishInflate, so scrollBy runs on
 * that Handler's thread rather than the timer thread. At the end of each pass, checkRepeat decides
 * from marqueeType and repeatLimit whether to reverse direction or stop.
 */
package com.nortator.game.client.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.nortator.game.client.RuntimeData;

import java.util.Timer;
import java.util.TimerTask;

public class MarqueeTextView extends HorizontalScrollView implements Handler.Callback
{
    /**
     * 无限滚动
     */
    public static final int FOREVER = 1;

    /**
     * 有限次滚动，次数限制由setRepeatLimit(int limit)设置。
     */
    public static final int LIMIT = 2;

    /**
     * 不需要滚动
     */
    public static final int NULL = 0;

    private final static int STEP = 2;

    private final static int MSGID_SCROLLX = 1;

    private int priority;

    private int marqueeType;

    private int visibleTime;

    private int repeatLimit;

    private int currentCount;

    private TextView content;

    private Handler handler;

    private Timer timer;

    private TimerTask scrollTask;

    public MarqueeTextView(Context context)
    {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        this.handler = new Handler(this);
        content = (TextView) this.findViewWithTag("content");
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        if (msg.what == MSGID_SCROLLX)
        {
            int stepX = msg.arg1;
            scrollBy(stepX, 0);
        }

        return true;
    }

    public  void release()
    {
        stopMarquee();
        // Needs the handler created in onFinishInflate. It also drops scroll messages that are
        // already queued but not yet handled.
        this.handler.removeMessages(MSGID_SCROLLX);
    }

    /**
     * 设置滚动消息可见时长。
     * 
     * @param visibleTime 可见时长
     */
    public void setVisibleTime(int visibleTime)
    {
        this.visibleTime = visibleTime;
    }

    public int getVisibleTime()
    {
        return this.visibleTime;
    }

    /**
     * 设置优先级。
     * 
     * @param priority 级别值，0，1，2，...
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public int getPriority()
    {
        return this.priority;
    }

    /**
     * 设置轮播类型。
     * 
     * @param marqueeType
     */
    public void setMarqueeType(int marqueeType)
    {
        this.marqueeType = marqueeType;
    }

    /**
     * 设置最多重复次数，仅在marqueeType==Limit时生效 。
     * 
     * @param repeatLimit
     */
    public void setRepeatLimit(int repeatLimit)
    {
        this.repeatLimit = repeatLimit;
    }

    /**
     * 设置滚动信息内容。
     * 
     * @param text
     */
    public  void setText(String text)
    {
        content.setText(text);
    }

    /**
     * 设置滚动信息字体色。
     * 
     * @param color
     */
    public void setTextColor(int color)
    {
        content.setTextColor(color);
    }

    /**
     * 启动自动水平滚动。
     */
    public void startMarquee()
    {
        // Needs measured sizes, so it does nothing before layout. Example: content 500 and view
        // 300 give diff = 225 (including 25 px extra), which is 112 steps of 2 px and a last step
        // of 1.
        if (content.getMeasuredWidth() > this.getMeasuredWidth())
        {
            int diff = content.getMeasuredWidth() - this.getMeasuredWidth() + 25;
            int count = diff / STEP;
            int last = diff % STEP;
            startScrollTask(count, last);
        }
    }

    /**
     * 停止自动水平滚动。
     */
    public void stopMarquee()
    {
        cancelTask();
        cancelTimer();
    }

    /**
     * 使用Timer和TimerTask控制，每隔100ms执行一下TimerTask
     */
    private void startScrollTask(final int totalCount, final int lastStep)
    {
        // Only the old task is cancelled here; the timer is reused. currentCount resets so the
        // LIMIT count starts over.
        cancelTask();
        currentCount = 0;
        scrollTask = new TimerTask()
        {
            private int count = 0;

            private int step = STEP;

            @Override
            public void run()
            {
                // Tick by tick: counts 0..totalCount-1 scroll by step, count totalCount adds
                // lastStep, and the next tick calls checkRepeat. On true, step flips sign and
                // count becomes -1, which the increment turns into 0 for the next pass. One pass
                // takes totalCount+2 ticks, e.g. 114 ticks or about 11.4 s for the example above.
                if (count == totalCount)
                {
                    if (lastStep > 0)
                        scrollXByStep(lastStep);
                }
                else if (count < totalCount)
                {
                    scrollXByStep(step);
                }
                else
                {
                    boolean ret = checkRepeat();
                    if (ret)
                    {
                        step = -step; // 反向
                        count = -1; // 继续下次循环
                    }
                    else
                    {
                        cancel();
                        return;
                    }
                }
                count++;
            }
        };
        getTimer().schedule(scrollTask, 100, 100);
    }

    private boolean checkRepeat()
    {
        boolean ret = false;
        switch (marqueeType)
        {
            case FOREVER:
                ret = true;
                break;
            case LIMIT:
                // Example: repeatLimit 2 returns true at counts 1 and 2 and false at 3, so the
                // text makes three passes. NULL or any other type returns false and stops after
                // the first pass.
                ++currentCount;
                if (currentCount > repeatLimit)
                {
                    ret = false;
                }
                else
                {
                    ret = true;
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * 发送消息通知水平滚动指定的距离。
     * 
     * @param stepX 步宽
     */
    private void scrollXByStep(int stepX)
    {
        // The step travels in arg1, and handleMessage applies it with scrollBy. If sending throws,
        // the error is logged and pending scroll messages are dropped.
        Message msg = Message.obtain(this.handler, MSGID_SCROLLX, stepX, 0);
        try
        {
            msg.sendToTarget();
        }
        catch (Throwable e)
        {
            RuntimeData.log(e);
            this.handler.removeMessages(MSGID_SCROLLX);
        }
    }

    private void cancelTask()
    {
        if (scrollTask != null)
        {
            scrollTask.cancel();
            scrollTask = null;
        }
    }

    private void cancelTimer()
    {
        if (timer != null)
        {
            // A cancelled Timer cannot schedule again, so it is dropped and getTimer creates a new
            // one on the next start.
            timer.cancel();
            timer = null;
        }
    }

    private Timer getTimer()
    {
        if (timer == null)
        {
            timer = new Timer();
        }
        return timer;
    }
}
