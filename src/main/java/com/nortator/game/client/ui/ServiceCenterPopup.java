/*
 * Builds a grid of service-center entries, each made of an icon, a label and an ID_ constant.
 * onFinishInflate sets the title font, takes the entries from initItemList and hands them to an
 * adapter that binds one recycled cell per entry. Clicks go to whatever listener the caller passes
 * to setOnItemClickListener. Because getItemId returns each entry's constant, the listener's id
 * argument identifies the entry rather than its position.
 */
package com.nortator.game.client.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.font.FontManager;

import java.util.ArrayList;

public class ServiceCenterPopup extends BasePopupView {

	/**
	 * Entry identifiers: initItemList attaches them to grid entries, and the adapter reports them
	 * as item ids.
	 */
	public static final int ID_CENTER = 1;
	public static final int ID_BIND_MOBILE = 2;
	public static final int ID_RECOMMEND = 3;
	public static final int ID_BERECOMMEND = 4;
	public static final int ID_SETTING = 5;
	public static final int ID_CHANGE_ACCOUNT = 6;
	public static final int ID_FEEDBACK = 7;
	public static final int ID_NOTICE = 8;
	public static final int ID_EXCHANGE = 9;
	public static final int ID_TASK = 10;
	public static final int ID_RATING = 11;
	public static final int ID_91 = 12;
	public static final int ID_SINA = 13;
	public static final int ID_RULE = 14;
	public static final int ID_REPAIR = 15;
	public static final int ID_UPDATE = 16;
	public static final int ID_HELP = 17;
	
	private ItemAdapter adapter;

	public ServiceCenterPopup(View layout) {
		super(layout);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		TextView title = (TextView) findViewById(R.id.popupTitle);
		title.setTypeface(FontManager.getInstance().getWending());
		
		ArrayList<Item> itemList = initItemList();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		adapter = new ItemAdapter(itemList, inflater);

		GridView gridView = (GridView) findViewById(R.id.centerGrid);
		gridView.setAdapter(adapter);
	}
	
	/**
	 * The list order becomes the grid order, and a subclass can override this method to change
	 * which entries appear.
	 */
	protected ArrayList<Item> initItemList() {
		ArrayList<Item> list = new ArrayList<Item>();
		
		list.add(new Item(R.drawable.item_center	, R.string.item_center		, ID_CENTER));
		list.add(new Item(R.drawable.item_setting	, R.string.item_setting		, ID_SETTING));
		list.add(new Item(R.drawable.item_change_account, R.string.item_change_account, ID_CHANGE_ACCOUNT));
		list.add(new Item(R.drawable.item_recommend	, R.string.item_recommend	, ID_RECOMMEND));
		list.add(new Item(R.drawable.item_notice	, R.string.item_notice		, ID_NOTICE));
		list.add(new Item(R.drawable.item_exchange	, R.string.item_exchange	, ID_EXCHANGE));
		list.add(new Item(R.drawable.item_rating	, R.string.item_rating		, ID_RATING));
		list.add(new Item(R.drawable.item_repair	, R.string.item_repair		, ID_REPAIR));
		list.add(new Item(R.drawable.item_update	, R.string.item_update		, ID_UPDATE));
		list.add(new Item(R.drawable.item_help		, R.string.item_help		, ID_HELP));
		return list;
	}

	/**
	 * Looks the grid up again by id, so it only works once inflation has finished.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		GridView gridView = (GridView) findViewById(R.id.centerGrid);
		gridView.setOnItemClickListener(onItemClickListener);
	}

	protected static class Item {

		/**
		 * imageid is a drawable resource and nameid a string resource; both are resolved in
		 * getView.
		 */
		public int imageid;
		public int nameid;
		public int id;

		public Item(int imageid, int name, int id) {
			this.imageid = imageid;
			this.nameid = name;
			this.id = id;
		}

	}

	class ItemAdapter extends BaseAdapter {

		private ArrayList<Item> itemList;
		private LayoutInflater inflater;

		private ItemAdapter(ArrayList<Item> items, LayoutInflater inflater) {
			itemList = items;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			// A null list is treated as empty.
			return itemList != null ? itemList.size() : 0;
		}

		@Override
		public Object getItem(int index) {
			return itemList.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Returning id here means the click listener's id parameter is the ID_ value: the
			// second entry reports ID_SETTING (5), not 1.
			return itemList.get(index).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Only a missing cell is inflated; recycled cells are rebound with the icon and
				// label of the new position.
				convertView = inflater.inflate(R.layout.service_center_item, null);
			}
			Item item = itemList.get(position);
			ImageView iv = (ImageView) convertView.findViewById(R.id.image);
			iv.setImageResource(item.imageid);
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			tv.setText(item.nameid);
			return convertView;
		}

	}

}
