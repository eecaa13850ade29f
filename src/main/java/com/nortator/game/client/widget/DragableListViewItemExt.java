/*
 * A header row built on DragableListViewItem: it keeps the base split into fixed and content
 * groups but creates header cells instead. Each content header cell gets the column index as its
 * id and as a string tag. When the header is sortable, the cell also gets this view as its click
 * listener, whose handler is empty here. The model and the Handler are only stored for callers.
 */
package com.nortator.game.client.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortator.R;

public class DragableListViewItemExt extends DragableListViewItem implements View.OnClickListener
{
    
    private ColumnDragableTable.ColumnDragableTableModel model;
	
	
	public static final int  RESET_CLICKVIEW_BY_SORTID= 0;

	private Handler mhandler;
	
	private boolean isSortable = true;

    public DragableListViewItemExt(Context context)
    {
        super(context);
    }

    public DragableListViewItemExt(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public boolean isSortable() {
		return isSortable;
	}

	public void setSortable(boolean isSortable) {
		this.isSortable = isSortable;
	}

	public ColumnDragableTable.ColumnDragableTableModel getModel() {
		return model;
	}

	public void setModel(ColumnDragableTable.ColumnDragableTableModel model) {
		this.model = model;
	}

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

    }

    @Override
	public void onClick(View v) {
	}
    
    
    
    @Override
	public void setValue(ViewGroup viewGroup, int index, String value, int color) {
        TextView t = null;
        // Text and color are set only when a content cell is first created. On reuse the existing
        // cell is left untouched, and fixed-group cells never get text here.
        if (viewGroup.getChildCount() > index)
        {
            t = (TextView) viewGroup.getChildAt(index);
        }
        else
        {
            t = (TextView)inflater.inflate(R.layout.column_dragable_list_item_header_cell,null);
            LinearLayout.LayoutParams l=null;
            if(viewGroup == contentColumn){
            	t.setId(index);
            	t.setTag(""+index);
            	// Sortability is read only at cell creation, so setSortable must be called before
            	// the first setValues to affect the click listener.
            	if (isSortable())
            		t.setOnClickListener(this);
            	t.setGravity(Gravity.CENTER);
            	l = new LinearLayout.LayoutParams(columnWidth, height);
            	t.setText(value);
            	t.setTextColor(color);
            }else{
            	l = new LinearLayout.LayoutParams(columnFixWidth, height);
            }
            l.gravity = Gravity.CENTER_VERTICAL;
            viewGroup.addView(t, l);
        }
	}

	public Handler getMhandler ()
	{
		return mhandler;
	}

	public void setMhandler (Handler mhandler)
	{
		this.mhandler = mhandler;
	}
	
	

}
