/*
 * Runs a scrolling text ticker in a ViewFlipper. Child 0 is always a default message, and
 * onFinishInflate may add one notice taken from online JSON or from a local string array. Runtime
 * messages from addItem are inserted near the current item. Each shown item starts a
 * java.util.Timer task of its visible time; when it fires, flipperNext posts showNextItem to the
 * UI thread, which advances, starts a new round or stops on the default message. lockObject guards
 * the flipper, appendList and task between the timer thread and callers, and release() persists
 * the notice index and version to SharedPreferences.
 */
package com.nortator.game.client.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.nortator.R;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.resource.OnlineResource;
import com.nortator.game.client.widget.MarqueeTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跑马灯
 * 
 */
public class MarqueeBar extends BaseViewObject {

	// 翻页用的
	private ViewFlipper flipper;
	// 跑马灯的显示
	private LayoutInflater inflater;
	/**
	 * Created lazily by getTimer and discarded only in release().
	 */
	private Timer timer;
	/**
	 * The single pending FlipperTask; startTask cancels any previous one, so at most one is
	 * scheduled.
	 */
	private TimerTask task;
	// 显示后续的数据
	private List<MarqueeTextView> appendList;
	/**
	 * Guards flipper, appendList and task across the timer thread and callers of addItem and
	 * release.
	 */
	private Object lockObject;
	// 本地数据的位置
	private int index;
	// activity暂停了
	private boolean paused;
	// 本地数据的版本
	private int version;
	// 跑马灯可以重复播放
	private boolean repeat;
	// 已经被丢弃了，不需要再来后续
	private boolean released;

	public MarqueeBar(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		inflater = LayoutInflater.from(getContext());
		lockObject = new Object();
		// 取数据
		SharedPreferences sp = getContext().getSharedPreferences(RuntimeData.DB_NAME,
				Context.MODE_PRIVATE);
		// Restored from the previous session so loadLocalResource can pick the next notice in
		// sequence.
		version = sp.getInt("marquee_ver", 0);
		index = sp.getInt("marquee_index", 0);
		repeat = false;
		appendList = new ArrayList<MarqueeTextView>();
		flipper = (ViewFlipper) findViewById(R.id.marquee_flipper);
		// 加载本地的数据
		loadLocalResource();
	}

	public void release() {
		// released is set before taking the lock, so addItem, showNextItem and flipperNext stop
		// adding work as soon as teardown begins.
		if (!released) {
			released = true;
			synchronized (lockObject) {
				// 保存跑马灯信息
				saveMarqueeIndexAndVersion();
				cancelTask();
				// 取消掉timer
				cancelTimer();
				flipper.removeAllViews();
				for (MarqueeTextView item : appendList) {
					item.release();
				}
				appendList.clear();
			}
		}
	}

	/**
	 * Only read in flipperNext: while paused, an expiring item is rescheduled instead of advanced.
	 */
	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	private void saveMarqueeIndexAndVersion() {
		SharedPreferences sp = getContext().getSharedPreferences(RuntimeData.DB_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("marquee_index", index);
		edit.putInt("marquee_ver", version);
		edit.commit();
	}

	// 加载跑马灯数据
	private void loadLocalResource() {
		// Defaults of 20 seconds and the marquee color, used when no online data overrides them.
		int time = 20;
		int color = getResources().getColor(R.color.marquee);
		MarqueeTextView item = (MarqueeTextView) inflater.inflate(R.layout.marquee_item,
				null);
		// This default item is always child 0; clearAll and a non-repeating end of list both fall
		// back to it.
		item.setMarqueeType(1);
		item.setVisibleTime(time);
		item.setPriority(0);
		item.setText(getResources().getString(R.string.marquee_default));
		item.setTextColor(color);
		// 添加默认的内容
		flipper.addView(item);

		String[] notices = null;
		JSONObject json = OnlineResource.getInstance().getJsonObject(1);
		if (json != null) {
			try {
				int key = json.getInt("key");
				// 如果没数据显示
				if (key <= 0) {
					// Returns with only the default item added and no timer started, so the bar
					// stays on the default message.
					return;
				}
				int ver = json.getInt("ver");
				// A newer version restarts at the first notice; the same version advances one. For
				// example, with a stored version of 3 and index 1, online version 3 gives index 2,
				// while online version 4 gives index 0 and stores 4.
				if (ver > version) {
					index = 0;
					// 更新版本号
					version = ver;
				} else {
					index++;
				}
				JSONArray content = json.getJSONArray("content");
				int length = content.length();
				notices = new String[length];
				for (int i = 0; i < length; i++) {
					notices[i] = content.getString(i);
				}
				time = json.getInt("time");
				// The hex string is parsed in base 16 and the alpha byte is forced to opaque:
				// "ff0000" becomes 0xffff0000.
				color = Integer.parseInt(json.getString("color"), 16)
						| 0xff000000;
				repeat = json.getInt("repeat") > 0;
			} catch (JSONException e) {
				// Values parsed before the failing key keep their new values and the rest keep
				// their defaults; for example, notices may already be filled while time stays at
				// 20.
				RuntimeData.log(e);
			}
		} else {
			// 没有在线数据时使用本地公告
			notices = getResources().getStringArray(R.array.array_notice);
		}
		// In the local-array branch the saved index is used as is, without being advanced.
		if (notices == null || notices.length == 0 || time <= 0) {
			return;
		}
		// An out-of-range index wraps to 0 only when repeat is set; otherwise nothing beyond the
		// default item is shown this session.
		if (index >= notices.length || index < 0) {
			if (!repeat) {
				return;
			}
			index = 0;
		}
		String noticeText = notices[index];
		if (noticeText == null) {
			noticeText = "";
		}
		MarqueeTextView noticeItem = (MarqueeTextView) inflater.inflate(
				R.layout.marquee_item, null);
		noticeItem.setMarqueeType(1);
		noticeItem.setVisibleTime(time);
		// 普通的优先级
		noticeItem.setPriority(0);
		noticeItem.setText(noticeText);
		noticeItem.setTextColor(color);
		flipper.addView(noticeItem);
		// The notice just added is child 1, so playback starts with it rather than with the
		// default item.
		showItem((MarqueeTextView) flipper.getChildAt(1));
	}

	/**
	 * 添加跑马灯显示的内容
	 */
	public void addItem(String text, int textColor, int showTime) {
		if (released) {
			return;
		}
		synchronized (lockObject) {
			MarqueeTextView newItem = (MarqueeTextView) inflater.inflate(
					R.layout.marquee_item, null);
			newItem.setMarqueeType(1);
			newItem.setVisibleTime(showTime);
			// 提示用户某些事件
			newItem.setPriority(1);
			newItem.setText(text);
			newItem.setTextColor(textColor);
			appendList.add(newItem);
			// getDisplayedChild:返回指定的子视图的索引位置
			View currentItem = flipper.getCurrentView();
			if (currentItem != null) {
				int nextChild = flipper.getDisplayedChild() + 1;
				MarqueeTextView currentMarquee = (MarqueeTextView) currentItem;
				// A higher-priority item interrupts: the pending task is cancelled, the current
				// item stops, and the new one is inserted right after it and shown at once. An
				// equal-priority item is queued right after the current one. A lower one goes to
				// the end of the list.
				if (newItem.getPriority() > currentMarquee.getPriority()) {
					cancelTask();
					currentMarquee.stopMarquee();
					flipper.addView(newItem, nextChild);
					showItem(newItem);
				} else if (newItem.getPriority() == currentMarquee
						.getPriority()) {
					flipper.addView(newItem, nextChild);
					// With no pending task nothing is playing, so the new item starts at once
					// instead of waiting for a timer.
					if (task == null) {
						showItem(newItem);
					}
				} else {
					flipper.addView(newItem);
					if (task == null) {
						showItem(newItem);
					}
				}
			} else {
				flipper.addView(newItem);
				showItem(newItem);
			}
		}
	}

	/**
	 * 显示跑马灯
	 */
	private void showItem(final MarqueeTextView item) {
		if (item != null) {
			// 显示子项的位置
			int index = flipper.indexOfChild(item);
			// 显示第几项
			flipper.setDisplayedChild(index);
			// The timer starts now, but scrolling begins one second later; the delay counts toward
			// the item's visible time.
			startTask(item.getVisibleTime());
			postDelayed(new Runnable() {
				@Override
				public void run() {
					item.startMarquee();
				}
			}, 1000);
		}
	}

	/**
	 * 显示下一个跑马灯
	 */
	private void showNextItem() {
		if (released) {
			return;
		}
		synchronized (lockObject) {
			MarqueeTextView currentItem = (MarqueeTextView) flipper
					.getCurrentView();
			if (currentItem != null) {
				// 停掉跑马灯
				currentItem.stopMarquee();
			}
			// Moves forward by displayed position, so items inserted right after the current one
			// by addItem are shown next.
			int next = flipper.getDisplayedChild() + 1;
			// 是否有数据
			if (next < flipper.getChildCount()) {
				MarqueeTextView nextItem = (MarqueeTextView) flipper.getChildAt(next);
				showItem(nextItem);
			} else {
				if (repeat) {
					// A new round drops the runtime items and restarts from child 0 with the items
					// loaded at startup.
					clearAppendList();
					if (flipper.getChildCount() > 0) {
						// 新的一轮
						View item = flipper.getChildAt(0);
						showItem((MarqueeTextView) item);
					}
				} else {
					// With no repeat, everything but child 0 is removed and it is displayed
					// without a timer, so playback stops there.
					cancelTask();
					clearAll();
					// 显示第一项
					flipper.setDisplayedChild(0);
				}
			}
		}
	}

	/**
	 * 时间间隔后来播放下一个
	 */
	private void flipperNext(final int time) {
		if (released) {
			return;
		}
		// Paused: the same duration is scheduled again from the timer thread, so the item is held
		// until the first expiry after resume().
		if (paused) {
			synchronized (lockObject) {
				if (!released) {
					startTask(time);
				}
			}
		} else {
			// The view is changed on the UI thread through post, because this method runs on the
			// Timer's thread.
			post(new Runnable() {
				@Override
				public void run() {
					showNextItem();
				}
			});
		}
	}

	private void clearAppendList() {
		if (appendList == null || appendList.isEmpty()) {
			return;
		}
		for (MarqueeTextView item : appendList) {
			flipper.removeView(item);
		}
		appendList.clear();
	}

	/**
	 * 非第一项都清除了
	 */
	private void clearAll() {
		int count = flipper.getChildCount();
		// 不含第一项
		if (count > 1) {
			// For example, with 4 children, removeViews(1, 3) leaves only the default item.
			flipper.removeViews(1, count - 1);
		}
	}

	// 倒计时多久才显示下一个
	private void startTask(int time) {
		cancelTask();
		// 一定时间后播放下一个
		task = new FlipperTask(time);
		// Seconds are converted to milliseconds as a long; for example, 20 becomes 20000 ms.
		getTimer().schedule(task, time * 1000L);
	}

	private Timer getTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}
	// 取消掉task
	private void cancelTask() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
    // 取消掉timer
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private class FlipperTask extends TimerTask {
		boolean finish;
		// 时间间隔之后
		int time;

		private FlipperTask(int time) {
			this.time = time;
		}

		@Override
		public void run() {
			finish = true;
			// 界面上操作，一般都在ui的那个线程中
			flipperNext(time);
		}

		@Override
		public boolean cancel() {
			// After run has begun, cancel reports false without calling TimerTask.cancel.
			return finish ? false : super.cancel();
		}
	}
}
