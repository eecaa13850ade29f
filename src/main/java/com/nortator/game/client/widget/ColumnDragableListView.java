/*
 * A ListView whose rows implement ScrollableListItem and contain a horizontally scrollable part. A
 * mostly horizontal drag scrolls that part of every visible row and of the header in lockstep,
 * while other touches go to the ListView for vertical scrolling and clicks. On release, a slow
 * drag snaps to a column edge and a fast one flings. The Scroller's positions are pushed to the
 * rows in computeScroll, which snaps again once a fling ends. Column width, count and scroll range
 * are all read from the first visible child that implements ScrollableListItem.
 */
package com.nortator.game.client.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class ColumnDragableListView extends ListView implements
		AbsListView.OnScrollListener {
	/**
	 * Pixels per second, because velocity is computed over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 500;
	private static final int INVALID_COLUMN = -1;
	private static final int DIRECTION_LEFT = 1;
	private static final int DIRECTION_RIGHT = 2;
	private static final int DIRECTION_NONE = 0;

	boolean enableFastScroll;
	private Scroller mScroller;
	private int mCurrentColumn;
	/**
	 * Set by a snap to its target column; computeScroll copies it into mCurrentColumn when the
	 * animation ends, then resets it.
	 */
	private int mNextColumn = INVALID_COLUMN;
	/**
	 * Set on each drag move: RIGHT when the finger moved right (the offset shrinks), LEFT
	 * otherwise. snapToColumn clears it.
	 */
	private int mDirection;

	private float mLastMotionX;
	private float mLastMotionDownX;
	private float mLastMotionDownY;
	private boolean mIsDragging;
	private boolean mLocked;
	private int mTouchSlop;
	private int mLastScrollX;

	private Paint mPaint;
	private VelocityTracker mVelocityTracker; // Used to track flinging
												// velocity
	int mDrawerContentWidth;
	int mDrawerContentHeight;
	final Rect mDrawerBounds = new Rect();
	final Rect mClipBounds = new Rect();

	private ScrollableListItem listHeader;
	private List<DragableListViewTouchListener> dragableListViewTouchListeners;

	Handler handler = new Handler();

	int beforeScrollFirstPosition;
	float beforeScrollY;
	int currentFirstItem;
	int popTipInterval;
	int popTipItemCount;

	public ColumnDragableListView(Context context) {
		super(context);
		initAttrs(context, null);
	}

	public ColumnDragableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	public ColumnDragableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		// enableFastScroll ends up false on every path; onFinishInflate passes it to
		// setFastScrollEnabled.
		if (context != null && attrs != null) {
			enableFastScroll = false;
		}
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The Scroller and touch slop are also set here when the view is inflated from a layout.
		mScroller = new Scroller(getContext());
		mCurrentColumn = 0;
		mPaint = new Paint();
		mPaint.setDither(false);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		setFastScrollEnabled(enableFastScroll);
		beforeScrollFirstPosition = -1;
		beforeScrollY = -1;
		currentFirstItem = 0;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public ScrollableListItem getListHeader() {
		return listHeader;
	}

	public void setListHeader(ScrollableListItem listHeader) {
		this.listHeader = listHeader;
	}

	/**
	 * Each child is cast to ViewGroup, so every row view must be one. The cache is enabled for a
	 * snap or fling, and computeScroll clears it after a snap completes.
	 */
	void enableChildrenCache() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final ViewGroup layout = (ViewGroup) getChildAt(i);
			layout.setAlwaysDrawnWithCacheEnabled(true);
		}
	}

	void clearChildrenCache() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final ViewGroup layout = (ViewGroup) getChildAt(i);
			layout.setAlwaysDrawnWithCacheEnabled(false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While locked, every event is swallowed: nothing is forwarded and true is returned.
		if (!mLocked) {
			if (dragableListViewTouchListeners != null) {
				// Listeners see each raw event before drag handling, including events that are
				// later consumed.
				for (DragableListViewTouchListener lv : dragableListViewTouchListeners) {
					lv.onTouch(ev);
				}
			}
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(ev);
			final int action = ev.getAction();
			final float x = ev.getX();
			final float y = ev.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				mIsDragging = false;
				mLastMotionX = x;
				mLastMotionDownX = x;
				mLastMotionDownY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				final int xDiff = (int) Math.abs(x - mLastMotionDownX);
				final int yDiff = (int) Math.abs(y - mLastMotionDownY);
				// Drag starts once horizontal travel from the down point exceeds the slop and is
				// more than twice the vertical travel. With slop 16, a move of 30 x 10 drags and
				// 30 x 20 does not. Once set, dragging lasts until UP or CANCEL.
				if (xDiff > mTouchSlop && xDiff > yDiff * 2) {
					mIsDragging = true;
				}
				if (mIsDragging) {
					if (x > mLastMotionX) {
						mDirection = DIRECTION_RIGHT;
					} else {
						mDirection = DIRECTION_LEFT;
					}
					// A positive delta (finger moving left) reveals later columns and is capped by
					// availableToScroll. A negative delta is capped at the current offset, so the
					// offset never goes below 0.
					int deltaX = (int) (mLastMotionX - x);
					mLastMotionX = x;
					if (deltaX < 0) {
						if (getMoveItemScrollX() > 0) {
							itemScrollBy(Math.max(-getMoveItemScrollX(), deltaX), 0);
						}
					} else if (deltaX > 0) {
						int availableToScroll = getAvailableToScroll();
						if (availableToScroll > 0) {
							itemScrollBy(
									Math.min(availableToScroll, deltaX), 0);
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mIsDragging) {
					final VelocityTracker velocityTracker = mVelocityTracker;
					velocityTracker.computeCurrentVelocity(1000);
					int initialVelocity = (int) velocityTracker.getXVelocity();
					if (Math.abs(initialVelocity) < SNAP_VELOCITY) {
						snapToColumnDestination();
					} else {
						// Negated because a leftward finger speed (negative) must increase the
						// scroll offset.
						fling(-initialVelocity);
					}
					if (mVelocityTracker != null) {
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
					mIsDragging = false;
					// Passing the end of a horizontal drag to the ListView as CANCEL keeps it from
					// treating the release as a press or click on a row.
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mIsDragging = false;
				break;
			}
			// Once dragging, the ListView stops receiving moves, so it does not scroll vertically
			// during a column drag.
			if (!mIsDragging) {
				super.onTouchEvent(ev);
			}
		}
		return true;
	}

	public void snapToColumn(int whichColumn) {
		enableChildrenCache();
		// This clamps to 0..count-1; with no columns, min gives -1 and max lifts it to 0.
		whichColumn = Math.max(0,
				Math.min(whichColumn, getScrollColumnCount() - 1));
		mNextColumn = whichColumn;
		final int newX = whichColumn * getColumnWidth();
		int delta = newX - getMoveItemScrollX();
		switch (mDirection) {
		case DIRECTION_LEFT:
			// A left move aligns the right edge of the target column with the right edge of the
			// visible area. For width 100, visible 250, offset 180 and column 3: 400-180-250 =
			// -30, ending at 150.
			delta = (whichColumn + 1) * getColumnWidth()
					- getMoveItemScrollX() - getVisiableForScroll();
			break;
		case DIRECTION_RIGHT:
			delta = newX - getMoveItemScrollX();
			break;
		}
		// Clearing the direction makes the snapToColumnDestination call in computeScroll, after
		// this animation finishes, do nothing instead of snapping again. The duration is 2 ms per
		// pixel.
		mDirection = DIRECTION_NONE;
		mScroller.startScroll(getMoveItemScrollX(), 0, delta, 0,
				Math.abs(delta) * 2);
		invalidate();
	}

	public void snapToColumnDestination() {
		final int columnWidth = getColumnWidth();
		// A zero width means no scrollable row is found, so nothing snaps and division by zero is
		// avoided.
		if (columnWidth > 0) {
			int whichColumn = 0;
			switch (mDirection) {
			case DIRECTION_LEFT:
				// Chooses the column whose right edge is nearest the visible right edge. For
				// offset 180, visible 250 and width 100: (180+250+50)/100-1 = 3.
				whichColumn = (getMoveItemScrollX() + getVisiableForScroll() + columnWidth / 2)
						/ columnWidth - 1;
				snapToColumn(whichColumn);
				break;
			case DIRECTION_RIGHT:
				// Rounds to the nearest column start; for offset 180 and width 100, (180+50)/100 =
				// 2.
				whichColumn = (getMoveItemScrollX() + columnWidth / 2)
						/ columnWidth;
				snapToColumn(whichColumn);
				break;
			}
		}
	}

	public void snapToWindowDestination() {
		int currentX = getMoveItemScrollX();
		final int viewPort = getScrollableViewPort();
		final int totalToScroll = getScrollItemWidth();
		int finalX = currentX;
		// Pulls the offset back into range after the viewport grows. If content is 600, the
		// viewport 400 and the offset 300, the view would overrun (700 > 600), so it moves to 200.
		// If the viewport is wider than the content, it moves to 0.
		if (currentX > 0) {
			if (viewPort > totalToScroll) {
				finalX = 0;
			} else if (currentX + viewPort > totalToScroll
					&& totalToScroll > viewPort) {
				finalX = totalToScroll - viewPort;
			}
		}
		enableChildrenCache();
		// The column index is kept unchanged; only the pixel offset is corrected.
		mNextColumn = mCurrentColumn;
		int delta = finalX - getMoveItemScrollX();
		mScroller.startScroll(getMoveItemScrollX(), 0, delta, 0,
				Math.abs(delta) * 2);
		invalidate();
	}

	public void itemScrollBy(int x, int y) {
		Log.e("MyListView", "itemScrollByX " + x);
		// The target comes from the first row's offset plus x, and every row is set to that
		// absolute value, so rows that drifted are realigned. y is ignored.
		mLastScrollX = getMoveItemScrollX() + x;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if (v instanceof ScrollableListItem) {
				ScrollableListItem item = (ScrollableListItem) v;
				View moveItem = item.getScrollableView();
				if (moveItem != null) {
					moveItem.scrollTo(mLastScrollX, moveItem.getScrollY());
				}
			}
		}
		if (listHeader != null) {
			View v = listHeader.getScrollableView();
			// The header's scrollable view is used without a null check, so a header must supply
			// one.
			v.scrollTo(mLastScrollX, v.getScrollY());
		}
		postInvalidate();
	}

	@Override
	public void fling(int velocityX) {
		enableChildrenCache();
		// Bounds the fling to 0..totalToScroll horizontally. mDirection is left set, so
		// computeScroll snaps to a column when the fling stops.
		mScroller.fling(getMoveItemScrollX(), 0, velocityX, 0, 0,
				getTotalToScroll(), 0, 0);
		invalidate();
	}

	public void fullScroll(int direction) {
	}

	public void columnScroll(int direction) {
	}

	public void scrollToColumn(int index) {
	}

	public boolean canScroll() {
		return false;
	}

	public void computeItemsScroll() {
		if (mScroller != null) {
			final int mScrollX = mScroller.getCurrX();
			final int mScrollY = mScroller.getCurrY();
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View v = getChildAt(i);
				if (v instanceof ScrollableListItem) {
					ScrollableListItem item = (ScrollableListItem) v;
					View moveItem = item.getScrollableView();
					if (moveItem != null) {
						// The Scroller's y is always 0 here because every scroll in this class
						// starts and stays at y 0. The header keeps its own y.
						moveItem.scrollTo(mScrollX, mScrollY);
					}
				}
			}
			if (listHeader != null) {
				View v = listHeader.getScrollableView();
				v.scrollTo(mScrollX, v.getScrollY());
			}
			mLastScrollX = mScrollX;
			postInvalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller != null) {
			// While the Scroller runs, each frame pushes its position to the rows. When it stops,
			// a non-drag snap is attempted and any pending column is committed.
			if (mScroller.computeScrollOffset()) {
				computeItemsScroll();
			} else {
				if (!mIsDragging) {
					snapToColumnDestination();
				}
				if (mNextColumn != INVALID_COLUMN) {
					int newColumn = Math.max(0,
							Math.min(mNextColumn, getScrollColumnCount() - 1));
					mCurrentColumn = newColumn;
					mNextColumn = INVALID_COLUMN;
					clearChildrenCache();
				}
			}
			// Runs on every computeScroll, so the arrows follow both drags and animations.
			checkArrow();
		}
	}

	private int getVisiableForScroll() {
		int scroll = 0;
		ScrollableListItem moveItem = null;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if (v instanceof ScrollableListItem) {
				moveItem = (ScrollableListItem) v;
				break;
			}
		}
		if (moveItem != null) {
			// The visible width of the scrollable part in the first row; 0 when no row implements
			// the interface.
			scroll = moveItem.getScrollableView().getWidth();
		}
		return scroll;
	}

	private void checkArrow() {
		// Only a header of type DragableListViewItemExt has arrows. The left arrow hides at offset
		// 0, and the right arrow hides at the header's full scroll range.
		if (listHeader instanceof DragableListViewItemExt) {
			DragableListViewItemExt item = (DragableListViewItemExt) listHeader;
			if (getMoveItemScrollX() == 0) {
				item.setLeftArrowVisiable(false);
			} else {
				item.setLeftArrowVisiable(true);
			}
			if (getMoveItemScrollX() == item.totalToScroll()) {
				item.setRightArrowVisiable(false);
			} else {
				item.setRightArrowVisiable(true);
			}
		}
	}

	private int getAvailableToScroll() {
		int scroll = 0;
		ScrollableListItem moveItem = null;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if (v instanceof ScrollableListItem) {
				moveItem = (ScrollableListItem) v;
				break;
			}
		}
		if (moveItem != null) {
			scroll = moveItem.availableToScroll();
		}
		return scroll;
	}

	private int getTotalToScroll() {
		int totalToScroll = 0;
		ScrollableListItem item = findScrollableListItem();
		if (item != null && item.getScrollableView() != null) {
			totalToScroll = item.totalToScroll();
		}
		return totalToScroll;
	}

	private int getScrollColumnCount() {
		int count = 0;
		ScrollableListItem item = findScrollableListItem();
		if (item != null && item.getScrollableView() != null) {
			count = item.getScrollColumnCount();
		}
		return count;
	}

	private int getColumnWidth() {
		int width = 0;
		ScrollableListItem item = findScrollableListItem();
		if (item != null && item.getScrollableView() != null) {
			width = item.getColumnWidth();
		}
		return width;
	}

	private int getScrollableViewPort() {
		int scrollableViewPort = 0;
		ScrollableListItem item = findScrollableListItem();
		if (item != null && item.getScrollableView() != null) {
			// The list width minus the left position of the scrollable view within its row.
			scrollableViewPort = getWidth() - item.getScrollableView().getLeft();
		}
		return scrollableViewPort;
	}

	private int getMoveItemScrollX() {
		int scrollX = 0;
		ScrollableListItem item = findScrollableListItem();
		if (item != null && item.getScrollableView() != null) {
			scrollX = item.getScrollableView().getScrollX();
		}
		return scrollX;
	}

	private int getScrollItemWidth() {
		int width = 0;
		ScrollableListItem item = findScrollableListItem();
		if (item != null && item.getScrollableView() != null) {
			// Only non-fixed columns scroll; 8 columns with 2 fixed and 100 px each give 600.
			width = (item.getColumnCount() - item.getFixCount())
					* item.getColumnWidth();
			Log.d("getScrollItemWidth", "width = " + width);
		}
		return width;
	}

	/**
	 * The first visible child that implements the interface is treated as representative of all
	 * rows; with none, every metric helper returns 0.
	 */
	private ScrollableListItem findScrollableListItem() {
		ScrollableListItem scrollItem = null;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if (v instanceof ScrollableListItem) {
				scrollItem = (ScrollableListItem) v;
				break;
			}
		}
		return scrollItem;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only widening can leave the offset past the end of the content, so only then is it
		// corrected.
		if (w > oldw) {
			snapToWindowDestination();
		}
	}

	public void setDragableListViewTouchListener(
			DragableListViewTouchListener onTouch) {
		if (dragableListViewTouchListeners == null) {
			dragableListViewTouchListeners = new ArrayList<DragableListViewTouchListener>();
		}
		// Listeners are kept in order and an already added listener is not added twice.
		if (!dragableListViewTouchListeners.contains(onTouch)) {
			dragableListViewTouchListeners.add(onTouch);
		}
	}

	public void removeDragableListViewTouchListener(
			DragableListViewTouchListener lv) {
		dragableListViewTouchListeners.remove(lv);
	}

	public interface DragableListViewTouchListener {
		void onTouch(MotionEvent ev);
	}

	/**
	 * Contract for rows and the header. getScrollableView is the part that gets moved, and the
	 * other methods supply the column metrics and scroll range used for clamping and snapping.
	 */
	interface ScrollableListItem {
		int getFixCount();

		View getScrollableView();

		int totalToScroll();

		int getScrollColumnCount();

		int getColumnCount();

		int getColumnWidth();

		int availableToScroll();
	}

}
