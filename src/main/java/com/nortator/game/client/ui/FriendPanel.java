/*
 * Runs a friends popup with two halves: a stranger search and the player's own friend list.
 * Pressing Done in the search field sends the text to WebInterface, and receiveData fills the grid
 * with the returned users. The friend list is read from GameController and filtered by nickname as
 * the filter field changes. Tapping a grid item opens a stranger card offering add or delete,
 * while tapping a list row shows the friend card with delete and, when allowed, challenge.
 * listAdapter.checked and friendCard are both tied to a uid, and each refilter re-checks them
 * against the new rows.
 */
package com.nortator.game.client.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.core.util.JSONGetUtil;
import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.bean.UserBean;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance receives events from its cards, both text fields, both adapter views and web
 * responses, telling sources apart by reference.
 */
public class FriendPanel extends BasePopupView implements
		UserCard.OnActionListener, TextView.OnEditorActionListener, DataListener, AdapterView.OnItemClickListener, TextWatcher {

	private LayoutInflater inflater;
	private EditText editSearch;
	private ProgressBar progressSearch;
	private GridView gridView;
	private GridAdapter gridAdapter;
	private EditText editMyfriend;
	private ProgressBar progressFriend;
	private ListView listView;
	private ListAdapter listAdapter;
	private TextView friendCount;
	/**
	 * Null until the first grid tap, when showStrangerPopup inflates it from a ViewStub; onBack
	 * checks for null before using it.
	 */
	private UserCard strangerCard;
	
	/**
	 * Created in onFinishInflate and starts hidden; checkFriendCard hides it when a refilter drops
	 * its user.
	 */
	private UserCard friendCard;
	/**
	 * Kept so that later taps in showFriendCard can offer challenge, not only the setter call.
	 */
	private boolean challengeAble;
	
	
	public FriendPanel(View root) {
		super(root);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both adapters' getView use this inflater, so it must be set before any row is drawn.
		this.inflater = LayoutInflater.from(getContext());
		this.editSearch = (EditText) findViewById(R.id.edit_search);
		this.editSearch.setOnEditorActionListener(this);
		this.progressSearch = (ProgressBar) findViewById(R.id.progress_search);
		this.progressSearch.setVisibility(View.INVISIBLE);
		this.gridAdapter = new GridAdapter();
		this.gridView = (GridView) findViewById(R.id.grid_view);
		this.gridView.setAdapter(gridAdapter);
		this.gridView.setOnItemClickListener(this);
		this.editMyfriend = (EditText) findViewById(R.id.edit_myfriend);
		this.editMyfriend.addTextChangedListener(this);
		this.friendCount = (TextView) findViewById(R.id.friend_count);
		this.progressFriend = (ProgressBar) findViewById(R.id.progress_friend);
		this.progressFriend.setVisibility(View.INVISIBLE);
		this.listAdapter = new ListAdapter();
		this.listView = (ListView) findViewById(R.id.list_view);
		this.listView.setAdapter(listAdapter);
		this.listView.setOnItemClickListener(this);
		
		View friendRoot = findViewById(R.id.friend_card);
		this.friendCard = new UserCard(friendRoot, this);
		this.friendCard.setVisibility(View.INVISIBLE);
		
		// Needs progressFriend, friendCount, friendCard and listAdapter already assigned above,
		// since updateFriend touches all of them.
		updateFriend();
	}
	
	@Override
	protected void onShow() {
		// The spinner is shown only when no rows exist yet, so a refresh keeps the old list
		// visible; updateFriend hides it again.
		GameController.getInstance().requestFriendList();
		if (listAdapter.getCount() == 0) {
			progressFriend.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onDismiss() {
		// Clearing both spinners keeps a reopened panel from showing a stale loading state.
		progressSearch.setVisibility(View.INVISIBLE);
		progressFriend.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onAction(BaseViewObject parent, UserCard userCard, int action) {
		UserBean bean = userCard.getUserBean();
		String friendUid = bean.uidString;
		// 1: add friend, 2: delete friend
		switch (action) {
		case 1:
			GameController.getInstance().addFriend(friendUid, true);
			break;
		case 2:
			GameController.getInstance().delFriend(friendUid, true);
			break;
		}
		userCard.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (v == editSearch) {
				searchStranger();
			}
		}
		// Returning false leaves the event unconsumed, so the input method's own Done handling
		// still runs.
		return false;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit, so clearing the field shows all friends again.
		searchFriend();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == gridView) {
			UserBean bean = gridAdapter.data.get(position);
			showStrangerPopup(bean);
		} else if (parent == listView) {
			UserBean bean = listAdapter.data.get(position);
			showFriendCard(bean);
			// The highlight is stored as a uid rather than a position, so it survives refiltering;
			// invalidation makes every row rebind.
			listAdapter.checked = bean.uid;
			listAdapter.notifyDataSetInvalidated();
		}
	}
	
	@Override
	public void receiveData(DataHandler dataHandler) {
		if (dataHandler != null) {
			if (!dataHandler.isValid()) {
				cancelProcessSearch();
				return;
			}
			JSONArray array = JSONGetUtil.getJSONArrayValue(dataHandler.getData(), "msg");
			if (array == null || array.length() == 0) {
				cancelProcessSearch();
				return;
			}
			int length = array.length();
			final ArrayList<UserBean> data = new ArrayList<UserBean>(length);
			for (int i = 0; i < length; i ++) {
				JSONObject obj = array.optJSONObject(i);
				UserBean bean = UserBean.make(obj);
				if (bean != null && bean.uid > 0) {
					data.add(bean);
				}
			}
			// The adapter swap, notification and spinner hiding run together in one posted step,
			// in the same way cancelProcessSearch hides the spinner.
			post(new Runnable() {
				@Override
				public void run() {
					gridAdapter.data = data;
					gridAdapter.notifyDataSetChanged();
					progressSearch.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
	
	/**
	 * Changes only friendCard's listener; strangerCard keeps this panel as its listener.
	 */
	public void setOnFriendActionListener(UserCard.OnActionListener onActionListener) {
		friendCard.setOnActionListener(onActionListener);
	}
	
	/**
	 * The back key first closes an open stranger card, then the panel; true is returned whenever
	 * the panel is showing, so the key is consumed.
	 */
	public boolean onBack() {
		if (isShowing()) {
			if (strangerCard != null && strangerCard.getVisibility() == View.VISIBLE) {
				strangerCard.setVisibility(View.INVISIBLE);
			} else {
				dismiss();
			}
			return true;
		}
		return false;
	}
	
	public void setSearchAble(boolean searchAble) {
		// GONE also frees the layout space of the search part and its separator line, unlike
		// INVISIBLE.
		int visibility = searchAble ? View.VISIBLE : View.GONE;
		View view = findViewById(R.id.search_part);
		View sep = findViewById(R.id.sep_line);
		view.setVisibility(visibility);
		sep.setVisibility(visibility);
	}
	
	/**
	 * The flag takes effect immediately only when friendCard is visible; otherwise showFriendCard
	 * reads it on the next tap. Challenge (code 4) is switched off when the flag is false or the
	 * friend is not in a game.
	 */
	public void setChallengeAble(boolean challengeAble) {
		this.challengeAble = challengeAble;
		if (friendCard == null || friendCard.getVisibility() != View.VISIBLE) {
			return;
		}
		// 4: challenge action
		if (this.challengeAble && friendCard.getUserBean() != null && friendCard.getUserBean().isInGame > 0) {
			friendCard.activeAction(4);
		} else {
			friendCard.unactiveAction(4);
		}
	}
	
	/**
	 * Hides the friend spinner and shows the count, which is 0 when the list is null; an empty
	 * list only hides friendCard, and a non-empty one is refiltered.
	 */
	public void updateFriend() {
		progressFriend.setVisibility(View.INVISIBLE);
		ArrayList<UserBean> list = GameController.getInstance().getFriendList();
		int count = 0;
		if (list != null) {
			count = list.size();
		}
		friendCount.setText(getResources().getString(R.string.friend_count, count));
		if (count == 0) {
			friendCard.setVisibility(View.INVISIBLE);
		} else {
			searchFriend();
		}
	}
	
	/**
	 * Beans without a positive uid are ignored. The card is inflated once and reused, showing
	 * delete for a user already in the friend list and add otherwise.
	 */
	private void showStrangerPopup(UserBean bean) {
		if (bean != null && bean.uid > 0) {
			if (strangerCard == null) {
				ViewStub stub = (ViewStub) findViewById(R.id.popup_user);
				strangerCard = new UserCard(stub.inflate(), this);
				strangerCard.setOnActionListener(this);
			}
			strangerCard.setUserBean(bean);
			if (isFriend(bean)) {
				strangerCard.activeAction(2);
			} else {
				strangerCard.activeAction(1);
			}
		}
	}
	
	/**
	 * Membership is decided by uid, not by object identity, through a linear scan of the
	 * controller's list.
	 */
	private boolean isFriend(UserBean bean) {
		if (bean == null || bean.uid <= 0) {
			return false;
		}
		ArrayList<UserBean> list = GameController.getInstance().getFriendList();
		if (list != null) {
			for (UserBean userBean : list) {
				if (userBean.uid == bean.uid) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Delete is always offered; challenge is offered only when the friend is in a game and
	 * challengeAble is set.
	 */
	private void showFriendCard(UserBean bean) {
		if (bean != null && bean.uid > 0) {
			friendCard.setUserBean(bean);
			friendCard.activeAction(2);
			if (bean.isInGame > 0 && challengeAble) {
				friendCard.activeAction(4);
			}
		}
	}
	
	/**
	 * An empty key keeps every friend; otherwise the nickname must contain the key,
	 * case-sensitively. For example, "an" matches "Dan" but not "Anna". A friend with no nickname
	 * is dropped whenever the key is non-empty.
	 */
	private void searchFriend() {
		ArrayList<UserBean> list = GameController.getInstance().getFriendList();
		if (list == null || list.isEmpty()) {
			// An empty friend list clears the rows in place and drops the highlight, while
			// friendCard is left as it is.
			listAdapter.data.clear();
			listAdapter.checked = -1;
		} else {
			ArrayList<UserBean> data = new ArrayList<UserBean>(list.size());
			String key = editMyfriend.getText().toString();
			boolean emptyKey = TextUtils.isEmpty(key);
			for (UserBean userBean : list) {
				if (emptyKey) {
					data.add(userBean);
				} else if (!TextUtils.isEmpty(userBean.nick) && userBean.nick.contains(key)) {
					data.add(userBean);
				}
			}
			listAdapter.data = data;
			// These checks scan listAdapter.data, so they must run after the new filtered list is
			// assigned.
			checkFriendCard();
			checkListAdapterChecked();
		}
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Hides the friend card when its user is no longer among the filtered rows.
	 */
	private void checkFriendCard() {
		if (friendCard.getVisibility() == View.VISIBLE) {
			if (friendCard.getUserBean() != null) {
				int uid = friendCard.getUserBean().uid;
				boolean find = false;
				for (UserBean userBean : listAdapter.data) {
					if (userBean.uid == uid) {
						find = true;
						break;
					}
				}
				if (!find) {
					friendCard.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	private void checkListAdapterChecked() {
		// -1 marks no selection, and rows only ever carry positive uids, so the check is skipped
		// when nothing is selected.
		if (listAdapter.checked > 0) {
			boolean find = false;
			for (UserBean userBean : listAdapter.data) {
				if (userBean.uid == listAdapter.checked) {
					find = true;
					break;
				}
			}
			if (!find) {
				listAdapter.checked = -1;
			}
		}
	}
	
	private void searchStranger() {
		// An empty search field sends no request and shows no spinner.
		if (!TextUtils.isEmpty(editSearch.getText())) {
			progressSearch.setVisibility(View.VISIBLE);
			String key = editSearch.getText().toString();
			WebInterface.getInstance().searchFriend(this, key, 0);
		}
	}
	
	private void cancelProcessSearch() {
		post(new Runnable() {
			@Override
			public void run() {
				progressSearch.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	
	/**
	 * Its list is replaced as a whole by receiveData, and item ids are simply positions.
	 */
	private class GridAdapter extends BaseAdapter {
		ArrayList<UserBean> data = new ArrayList<UserBean>();
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled views are reused, so every field below must be set on each call.
				convertView = inflater.inflate(R.layout.item_friend_search, null);
			}
			ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
			TextView nick = (TextView) convertView.findViewById(R.id.nick);
			UserBean bean = data.get(position);
			// sex 1: male
			if (bean.sex == 1) {
				avatar.setImageResource(R.drawable.avatar_male_small);
			} else {
				avatar.setImageResource(R.drawable.avatar_female_small);
			}
			nick.setText(bean.nick);
			return convertView;
		}
	}
	
	/**
	 * checked holds the uid of the highlighted row, or -1 when none is highlighted.
	 */
	private class ListAdapter extends BaseAdapter {
		ArrayList<UserBean> data = new ArrayList<UserBean>();
		int checked = -1;
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_friend_my, null);
			}
			ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
			TextView nick = (TextView) convertView.findViewById(R.id.nick);
			TextView status = (TextView) convertView.findViewById(R.id.status);
			View selector = convertView.findViewById(R.id.background_select);
			UserBean bean = data.get(position);
			// sex 1: male
			if (bean.sex == 1) {
				avatar.setImageResource(R.drawable.avatar_male_small);
			} else {
				avatar.setImageResource(R.drawable.avatar_female_small);
			}
			nick.setText(bean.nick);
			// Any isInGame value above 0 shows the gaming status in its colour; 0 or less shows
			// free.
			if (bean.isInGame > 0) {
				status.setText(R.string.status_gaming);
				status.setTextColor(getResources().getColor(R.color.gaming_color));
			} else {
				status.setText(R.string.status_free);
				status.setTextColor(getResources().getColor(R.color.free_color));
			}
			// Both branches are needed because a recycled row may still show a previous highlight.
			if (checked == bean.uid) {
				selector.setVisibility(View.VISIBLE);
			} else {
				selector.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}



}
