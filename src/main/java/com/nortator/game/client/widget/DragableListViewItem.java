/*
 * A table row laid out as a fixed column group beside a horizontally scrollable content group.
 * setValues sends the first fixCount values (one here) to the fixed group and the rest to the
 * content group, reusing cells by index and inflating new ones as needed. The column count and
 * widths feed the ScrollableListItem methods, which report how far the content group can still
 * scroll. The Checkable methods show or hide a check mark.
 */
package com.nortator.game.client.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortator.R;

public class DragableListViewItem extends LinearLayout implements ColumnDragableListView.ScrollableListItem, Checkable
{

    protected LinearLayout fixedColumn;

    protected LinearLayout contentColumn;
    
    protected LayoutInflater inflater;
    
    protected ImageView leftArrow;
    
    protected ImageView rightArrow;
    
    protected TextView checkFlag;

    protected int columnCount = 0;

    protected int fixCount = 1;

    /**
     * Default pixel sizes. Only the AttributeSet constructor replaces them with dimension
     * resources; the Context-only constructor keeps these values.
     */
    protected int columnWidth = 125;
    
    protected int columnFixWidth = 60;

    protected int height = 50;
    
    protected boolean isSelected=false;

    public DragableListViewItem(Context context)
    {
        super(context);
    }

    public DragableListViewItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }
    
    private void init(AttributeSet attrs)
    {
        Resources r = this.getContext().getResources();
        this.height = (int) r.getDimension(R.dimen.table_cellHeight);
        this.columnWidth = (int) r.getDimension(R.dimen.table_cellWidth);
        this.columnFixWidth = (int) r.getDimension(R.dimen.table_headerNameWidth);
        this.fixCount = 1;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        fixedColumn = (LinearLayout) findViewById(R.id.item_header);
        contentColumn = (LinearLayout) findViewById(R.id.item_content);
        leftArrow = (ImageView) findViewById(R.id.item_left_arrow);
        rightArrow = (ImageView) findViewById(R.id.item_right_arrow);
        checkFlag = (TextView) findViewById(R.id.item_check);
        inflater = LayoutInflater.from(this.getContext());

    }
    
    
    public void setLeftArrowVisiable(boolean visiable){
    	// The arrow is always made visible; the flag only picks the normal or the disabled image.
    	leftArrow.setVisibility(View.VISIBLE);
    	if(visiable){
    		leftArrow.setImageResource(R.drawable.arrow_left_normal);
    	}else{
    		leftArrow.setImageResource(R.drawable.arrow_left_disable);
    	}
    }
    
    public void setRightArrowVisiable(boolean visiable){
    	rightArrow.setVisibility(View.VISIBLE);
    	if(visiable){
    		rightArrow.setImageResource(R.drawable.arrow_right_normal);
    	}else{
    		rightArrow.setImageResource(R.drawable.arrow_right_disable);
    	}
    }


    public void setValues(String[] values, int[] colors)
    {
        if (values != null && colors != null && colors.length == values.length)
        {
            // A change in column count clears only the content group; the fixed group keeps its
            // cells, which are reused.
            if (columnCount != values.length)
            {
                contentColumn.removeAllViews();
                columnCount = values.length;
            }
            // Example with fixCount 1 and 6 values: value 0 goes to fixed cell 0 and values 1..5
            // to content cells 0..4. Null arrays or unequal lengths leave the row unchanged.
            for (int i = 0; i < columnCount; i++)
            {
                if (i < this.fixCount)
                {
                    setValue(this.fixedColumn, i, values[i], colors[i]);
                }
                else
                {
                    setValue(contentColumn, i - fixCount, values[i], colors[i]);
                }
            }
        }

    }

    public void setValue(ViewGroup viewGroup, int index, String value, int color)
    {
        TextView t = null;
        // Since setValues walks indices upward from 0, a cell is appended only when the index
        // equals the child count, so child positions stay equal to indices.
        if (viewGroup.getChildCount() > index)
        {
            t = (TextView) viewGroup.getChildAt(index);
        }
        else
        {
            t = (TextView)inflater.inflate(R.layout.column_dragable_list_item_cell,null);
            LinearLayout.LayoutParams l=null;
            // Content cells are centred and columnWidth wide; fixed cells are left-aligned and
            // columnFixWidth wide; both get the row height.
            if(viewGroup == contentColumn){
            	t.setGravity(Gravity.CENTER);
            	l = new LinearLayout.LayoutParams(columnWidth, height);
            }else{
            	t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            	l = new LinearLayout.LayoutParams(columnFixWidth, height);
            }
            

            viewGroup.addView(t, l);
        }
        t.setText(value);
        t.setTextColor(color);
    }

    @Override
    public int availableToScroll()
    {
        int availableToScroll = 0;
        if (contentColumn != null)
        {
            // Remaining scroll to the right, not clamped. Example: 6 columns of width 125 with
            // fixCount 1, scrollX 100 and visible width 300 give 5*125-100-300 = 225.
            availableToScroll = (columnCount - this.fixCount) * columnWidth - contentColumn.getScrollX()-contentColumn.getWidth();
        }
        return availableToScroll;
    }

    @Override
    public int totalToScroll()
    {
        int totalToScroll = 0;
        if (contentColumn != null)
        {
            // The same example without the scroll offset gives 625-300 = 325. When the content
            // group is wider than all its cells together, the negative result is clamped to 0.
            totalToScroll = (columnCount - this.fixCount) * columnWidth - contentColumn.getWidth();
        }
        if (totalToScroll < 0)
        {
            totalToScroll = 0;
        }
        return totalToScroll;
    }

    @Override
    public int getFixCount()
    {
        return this.fixCount;
    }

    public void setColumnCount(int count)
    {
        this.columnCount = count;
    }

    @Override
    public int getColumnCount()
    {
        return this.columnCount;
    }

    @Override
    public int getScrollColumnCount()
    {
        return this.columnCount - this.fixCount;
    }

    @Override
    public int getColumnWidth()
    {
        return this.columnWidth;
    }

    @Override
    public LinearLayout getScrollableView()
    {
        return this.contentColumn;
    }

	@Override
	public boolean isChecked() {
		return this.isSelected;
	}

	@Override
	public void setChecked(boolean b) {
		this.isSelected=b;
        changeCheckStat(isSelected);
	}

	@Override
	public void toggle() {
		this.isSelected=!this.isSelected;
        changeCheckStat(isSelected);
	}

    private void changeCheckStat(boolean isSelected)
    {
        if (checkFlag != null)
        {
            // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift.
            // A layout without item_check just stores the state.
            checkFlag.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
