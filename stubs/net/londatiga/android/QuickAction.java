/*
 * Stand-in for the QuickAction library (net.londatiga.android, the customised fork this program was built
 * with): a popup list of ActionItems shown at an anchor view. Only the members this program calls; the chi,
 * gang and ting pickers and the match screen's chat bubble run through it.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction extends PopupWindow {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	/** the layout of one item, 0 for the built-in icon and title */
	protected int mItemLayoutId;

	private Context mContext;
	private LinearLayout mTrack;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;
	private boolean mDismissOnClick;

	public QuickAction(Context context, int orientation, boolean dismissOnClick) {
		super(context);
		mContext = context;
		mDismissOnClick = dismissOnClick;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		setContentView(mTrack);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		super.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	public QuickAction(Context context, int orientation, int itemLayoutId) {
		this(context, orientation, true);
		mItemLayoutId = itemLayoutId;
	}

	public void setAlpha(int alpha) {
		getBackground().setAlpha(alpha);
	}

	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(QuickAction.OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void addActionItem(final ActionItem action) {
		final int pos = actionItems.size();
		actionItems.add(action);
		View convertView;
		if (mItemLayoutId != 0) {
			convertView = LayoutInflater.from(mContext).inflate(mItemLayoutId, mTrack, false);
			// the item's own icon goes in front of what the item layout holds
			ImageView icon = new ImageView(mContext);
			icon.setImageDrawable(action.getIcon());
			((ViewGroup) convertView).addView(icon, 0);
		} else {
			LinearLayout item = new LinearLayout(mContext);
			item.setGravity(Gravity.CENTER);
			if (action.getIcon() != null) {
				ImageView icon = new ImageView(mContext);
				icon.setImageDrawable(action.getIcon());
				item.addView(icon);
			}
			if (action.getTitle() != null) {
				TextView title = new TextView(mContext);
				title.setText(action.getTitle());
				title.setTextColor(Color.WHITE);
				item.addView(title);
			}
			item.setPadding(8, 8, 8, 8);
			convertView = item;
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				if (mDismissOnClick) {
					dismiss();
				}
			}
		});
		onItemFinishInflate(action, convertView);
		mTrack.addView(convertView);
	}

	protected void onItemFinishInflate(ActionItem actionItem, View convertView) {
	}

	public void show(View anchor) {
		show(anchor, true);
	}

	/** focusable: the popup takes the touches and closes on a touch outside it (a picker), else it only shows */
	public void show(View anchor, boolean focusable) {
		setFocusable(focusable);
		setOutsideTouchable(focusable);
		mTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		showAsDropDown(anchor, 0, -anchor.getHeight() - mTrack.getMeasuredHeight());
	}
}
