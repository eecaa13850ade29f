/*
 * A two-part table widget: onFinishInflate wires a ColumnDragableListView to a SimpleListAdapter
 * and to a DragableListViewItemExt header, and registers the table as the list's item-click,
 * scroll and touch listener. Callers give the adapter a ColumnDragableTableModel. The adapter maps
 * each list position to a model row, shifting by the model's scroll position, and rows outside the
 * loaded block show placeholder cells. Scroll callbacks are passed on to the list, with a
 * recompute whenever the visible row count changes, and the scroll state is kept in mBusy and
 * scrollState. The static loading text and LIST_DIVIDER are shared by every table and adapter.
 */
package com.nortator.game.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.nortator.R;

public class ColumnDragableTable extends LinearLayout implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener,ColumnDragableListView.DragableListViewTouchListener
{
    public static final int MAX_REQUEST_COUNT = 40;
    public static final int OFFSET = 20;

    public static final String TAG = "AndroidColumnDragableTable";
    
    public static final String discription = "AndroidColumnDragableTable";
    
    public LayoutInflater inflater;
    
    public ColumnDragableListView listview;
    
    public DragableListViewItemExt header;
    
    public SimpleListAdapter simpleListAdapter;
    
    public int mFirstVisibleItem = 0;
    
    public boolean firstUpdate = true;
    
    public int[][] columnColors;

    /**
     * Background for rows whose shifted index is even, in every adapter; while it is null, all
     * rows get the transparent background.
     */
    public static Drawable LIST_DIVIDER;

    /**
     * True while the list is being touch-scrolled or flung, false once it goes idle.
     */
    public boolean mBusy;
    
    public volatile ColumnDragableTableModel model;
    
    public String mReqStr;
    
    /**
     * Placeholder text for the first cell of rows not yet loaded. It is filled from the loading
     * string resource in onFinishInflate and read by SimpleListAdapter.setItems, so placeholder
     * arrays built before any table inflates hold null in that cell.
     */
    public static String loading;

    /** header列是否能排序
     */
    public boolean isHeadSortable = false;

    /**
	 * 滚动条状态
	 */
	public int scrollState;

	/**
	 * 当前可见条目数
	 */
	public int curVisibleItemCount;

    
    
    public int getCurVisibleItemCount()
	{
		return curVisibleItemCount;
	}

	public void setCurVisibleItemCount(int curVisibleItemCount)
	{
		this.curVisibleItemCount = curVisibleItemCount;
	}
    
    public boolean isHeadSortable() {
		return isHeadSortable;
	}

	public void setHeadSortable(boolean isHeadSortable) {
		this.isHeadSortable = isHeadSortable;
	}

	public ColumnDragableTable(Context context)
    {
        super(context);
        
        this.init(context, null);
        
    }


    public ColumnDragableTable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init(context, attrs);
    }
    
    /**
     * Both constructors end here, so every table starts with header sorting off.
     */
    public void init(Context context, AttributeSet attrs){
    	setHeadSortable(false);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        this.inflater = LayoutInflater.from(getContext());
        
        // The adapter and listeners are bound only after inflation because the list and header are
        // child views found by id. Those ids must resolve to exactly these classes or the casts
        // fail.
        this.simpleListAdapter = new SimpleListAdapter(this.getContext());
        
        this.listview = (ColumnDragableListView) findViewById(R.id.dragable_listview);
        
        this.listview.setAdapter(this.simpleListAdapter);
        
        this.listview.setOnItemClickListener(this);
        
        this.listview.setOnScrollListener(this);
        
        this.listview.setDragableListViewTouchListener(this);
        
        this.header = (DragableListViewItemExt) findViewById(R.id.dragable_listview_header);
        
        loading = getResources().getString(R.string.loading);
        
        this.listview.setListHeader(this.header);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Log.d("onItemClick", "position=" + position);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // The list gets every scroll callback first. The visible count is then compared so that
        // computeItemsScroll runs only when the number of visible rows changes, e.g. from 10 to 11
        // after a resize, and not on every scroll step.
        this.listview.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		int curCount = getCurVisibleItemCount();
		if (visibleItemCount != curCount)
		{
			setCurVisibleItemCount(visibleItemCount);
			listview.computeItemsScroll();
		}
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    	this.scrollState = scrollState;
        switch (scrollState)
        {
        // 当停止滚动时
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

            mBusy = false;
            // On idle the first visible position is saved in mFirstVisibleItem for later reads.
            if (mFirstVisibleItem != this.listview.getFirstVisiblePosition())
            {
                mFirstVisibleItem = this.listview.getFirstVisiblePosition();
            }
            break;
        // 开始滚动
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            mBusy = true;
            break;
        // 正在滚动
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            mBusy = true;
            break;
        }

    }

	@Override
	public void onTouch(MotionEvent event) {
		switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	// The start position and Y of the gesture are stored on the list itself, so the list
	    	// can compare later positions against them; ACTION_MOVE and the end events here only
	    	// log.
	    	listview.beforeScrollFirstPosition=listview.getFirstVisiblePosition();
			listview.beforeScrollY = event.getY();
			Log.e(TAG, "ACTION_DOWN " + " beforescrollFirstPosition:" + listview.beforeScrollFirstPosition
					+ " beforeScrollY:" + listview.beforeScrollY);
	        break;
	    case MotionEvent.ACTION_MOVE:
	    	int currentFirstPosition = listview.getFirstVisiblePosition();
			float scrollY = event.getY();
			Log.e(TAG, "ACTION_MOVE " + "currentFirstPosition:" + currentFirstPosition
					+ " scrollY:" + scrollY + " beforescrollFirstPosition:"
					+ listview.beforeScrollFirstPosition + " beforeScrollY:"
					+ listview.beforeScrollY);
	        break;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
	        Log.e(TAG, event.getAction() + " ");
	        break;
	    }
		
	}
    
    /**
     * Plain holder for one block of table data: head texts, a row-by-column value grid, a matching
     * color grid, the full row count and the list position where the block begins.
     */
    public static class ColumnDragableTableModel
    {

        int rows;

        int cols;

        String[] tableHeads;

        String[][] values;

        int[][] colors;
        
        /**
         * Full number of rows in the table, which can exceed the loaded rows; zero or less makes
         * the adapter count only the loaded rows.
         */
        int totalSize;
        
        /**
         * List position of the first loaded row; getView subtracts it to find the row index.
         */
        int scrollPos;

        public int getRows()
        {
            return this.rows;
        }

        public void setRows(int rows)
        {
            this.rows = rows;
        }

        public int getCols()
        {
            return this.cols;
        }

        public void setCols(int cols)
        {
            this.cols = cols;
        }

        public String[] getTableHeads()
        {
            return this.tableHeads;
        }

        public void setTableHeads(String[] tableHeads)
        {
            this.tableHeads = tableHeads;
        }
        
        
        public int getTotalSize()
        {
            return totalSize;
        }

        public void setTotalSize(int totalSize)
        {
            this.totalSize = totalSize;
        }


        public int getScrollPos()
        {
            return scrollPos;
        }

        public void setScrollPos(int scrollPos)
        {
            this.scrollPos = scrollPos;
        }

        public String[][] getValues()
        {
            return this.values;
        }

        public void setValues(String[][] value)
        {
            // Rows and cols are derived here, overwriting setRows/setCols. Heads take priority for
            // the column count, so setTableHeads must come first to take effect. Example: 5 heads
            // and a 3x6 grid give rows 3, cols 5. With no heads the first row's length is used, so
            // the grid must then be non-empty.
            this.rows = value.length;   // row count
            if (this.tableHeads != null)
            {
                this.cols = this.tableHeads.length; // col count
            }
            else
            {
                this.cols = value[0].length; // col count
            }
            this.values = value;

        }

        public int[][] getColors()
        {
            return this.colors;
        }

        public void setColors(int[][] colors)
        {
            this.colors = colors;
        }
    }

    /**
     * Adapter for ListView
     * 
     */
    public static class SimpleListAdapter extends BaseAdapter
    {
        /**
         * Placeholder cells, one per model column, rebuilt by setItems.
         */
        private String[] defStrings;
        private int[] defColors;
        
        private LayoutInflater inflater;
        
        /**
         * Starts as an empty model so getCount returns 0 before any setItems call.
         */
        private ColumnDragableTableModel mData=new ColumnDragableTableModel();
        
        public SimpleListAdapter(Context context)
        {
            this.inflater = LayoutInflater.from(context);
        }

        public void setItems(ColumnDragableTableModel data)
        {
            // A null model is ignored and the previous data stays shown. In the placeholders the
            // first column shows loading and the rest "--", all in white; e.g. 4 columns give
            // {loading, "--", "--", "--"}.
            if (data != null)
            {
            	mData=data;
                defStrings = new String[data.getCols()];
                defColors = new int[data.getCols()];
                for (int i = 0; i < data.getCols(); i++)
                {
                 if(i==0){
                	 defStrings[i]=loading;
                	 defColors[i]=Color.WHITE;
                 }else{
	                     defStrings[i] = "--";
	                     defColors[i] = Color.WHITE;
                 }
                }
                notifyDataSetChanged();
            }
        }

        public int getCount()
        {
        	// The list length is the full table size when known, so unloaded rows can be scrolled
        	// to. For example, totalSize 200 with 40 loaded rows gives 200, while totalSize 0 with
        	// 12 rows gives 12.
        	int size = mData.getTotalSize();
        	 if (size <= 0){
        		 size = mData.getRows();
        	 }
        	return size;
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
        	// Example with scrollPos 40 and 40 loaded rows: position 45 maps to row 5, position 10
        	// to -30 and position 85 to 45. The last two fall outside 0..39 and get placeholders.
        	int pos = mData.getScrollPos();
        	if (pos>0){
        		position -= pos; //need to adjust the index to fetch rows by position
        	}
        	if(mData instanceof ColumnDragableTableModel){
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.column_dragable_list_item, null);
                }
                
                // The item layout's root must be a DragableListViewItem for this cast; recycled
                // views keep their cells and are just refilled.
                DragableListViewItem tableItem = (DragableListViewItem) convertView;

                if(position>=0 && position<mData.getRows()){
                	setValues(tableItem,position);
                }else{
                	setDefaultValues(tableItem);
                }
                // Striping uses the shifted index, so which rows get LIST_DIVIDER depends on the
                // parity of scrollPos.
                if (position % 2 == 0 && LIST_DIVIDER != null){
                	convertView.setBackgroundDrawable(LIST_DIVIDER);
                }
                else{
                	convertView.setBackgroundResource(R.drawable.transparent);
                }
        	}
            
            return convertView;
        }

        private void setValues(DragableListViewItem item, int row)
        {
            // The colors grid needs an entry for every loaded row; the item applies the row only
            // when its value and color arrays have equal length.
            item.setValues(mData.getValues()[row], getColor(mData.getColors()[row]));
        }
        
        
        private void setDefaultValues(DragableListViewItem item)
        {
            item.setValues(defStrings, defColors);
        }

        private int[] getColor(int[] colors)
        {
            // Forces full alpha on each color so plain RGB values show opaque, e.g. 0x00FF00
            // becomes 0xFF00FF00; the model's array is left as it is.
            int[] tempColor = new int[colors.length];
            for (int i = 0; i < colors.length; i++)
            {
                tempColor[i] = colors[i] | 0xff000000;
            }
            return tempColor;
        }
    }


}
