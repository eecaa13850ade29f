/*
 * Shows the players in the current room as a selectable list, with a detail card for the chosen
 * one. Showing the popup clears the shared online list, sends a room request and shows a spinner.
 * A later call to updateList hides the spinner, copies the manager's list into the adapter sorted
 * from highest bodyGold down, and refreshes the list. Tapping a row records its position as the
 * highlighted one and loads that player into the user card, whose actions depend on whether the
 * uid appears in the controller's friend list; dismissing clears the rows and the highlight and
 * hides the card.
 */
package com.nortator.game.client.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortator.R;
import com.nortator.definition.CMD_Game;
import com.nortator.game.PlayerInfoManager;
import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.GameController;
import com.nortator.game.client.bean.UserBean;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * 房间内玩家列表窗口
 *
 */
public class RoomPlayerPopup extends BasePopupView implements AdapterView.OnItemClickListener{

	private ListAdapter listAdapter;
	
	private UserCard userCard;
	
	private ProgressBar waitProcess;

	public RoomPlayerPopup(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listAdapter = new ListAdapter();
		ListView listView = (ListView)findViewById(R.id.list_view); 
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		
		View root = findViewById(R.id.user_card);
		userCard = new UserCard(root, this);
		// The card starts hidden, and updateUserCard does nothing while it is not visible.
		userCard.setVisibility(View.INVISIBLE);
		
		waitProcess = (ProgressBar) findViewById(R.id.progress_wait);
		waitProcess.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onShow() {
		requestOnline();
		waitProcess.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDismiss() {
		listAdapter.reset();
		userCard.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// checked holds a row position, not a uid; notifyDataSetInvalidated redraws every row, so
		// the old highlight is removed and the new one drawn.
		listAdapter.checked = position;
		listAdapter.notifyDataSetInvalidated();
		UserBean bean = listAdapter.data.get(position);
		userCard.setUserBean(bean, false);
		// Action 2 is applied for a friend and action 1 otherwise; action 4 is applied in both
		// cases.
		if (isFriend(bean)) {
			userCard.activeAction(2);
		} else {
			userCard.activeAction(1);
		}
		userCard.activeAction(4);
	}

	/**
	 * Must be called after onFinishInflate, because userCard is created there.
	 */
	public void setOnActionListener(UserCard.OnActionListener onActionListener) {
		userCard.setOnActionListener(onActionListener);
	}
	
	public void updateList() {
		waitProcess.setVisibility(View.INVISIBLE);
		ArrayList<UserBean> list = PlayerInfoManager.getInstance().getOnlineList();
		if (list != null && !list.isEmpty()) {
			// Sorts in descending order of bodyGold: with p1 at 300 and p2 at 500 the difference
			// is 200, so 1 is returned and p2 comes first. Mapping the long difference to its sign
			// avoids narrowing it to int.
			Collections.sort(list, new Comparator<UserBean>(){

				@Override
				public int compare(UserBean p1, UserBean p2) {
					long gold = p2.bodyGold - p1.bodyGold;
					return gold == 0 ? 0 : (gold > 0 ? 1 : -1);
				}

			});
			// The adapter's own list is refilled rather than replaced, so the adapter keeps the
			// same data reference.
			ArrayList<UserBean> dataList = listAdapter.data;
			if (dataList.isEmpty() == false) {
				dataList.clear();
			}
			dataList.addAll(list);
		} else {
			// A null or empty list clears both the rows and the highlight.
			listAdapter.reset();
		}
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Re-applies the friend-dependent actions to the player already on the card, so the card
	 * matches the current friend list.
	 */
	public void updateUserCard() {
		if (userCard.getVisibility() == View.VISIBLE) {
			UserBean bean = userCard.getUserBean();
			if (isFriend(bean)) {
				userCard.activeAction(2);
			} else {
				userCard.activeAction(1);
			}
			userCard.activeAction(4);
		}
	}
	
	private boolean isFriend(UserBean bean) {
		// A bean without a positive uid never counts as a friend; otherwise a linear scan compares
		// uids.
		if (bean != null && bean.uid > 0) {
			ArrayList<UserBean> list = GameController.getInstance().getFriendList();
			if (list != null) {
				for (UserBean u : list) {
					if (u.uid == bean.uid) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 发送房间玩家请求
	 */
	private static void requestOnline() {
		//请求时清空房间玩家列表
		PlayerInfoManager.getInstance().clearOnlineList();
		
		// The payload is two bytes, and the same length is passed to sendToRoom.
		ByteBuffer byteBuffer = ByteBuffer.allocate(2);
		CMD_Game.CMD_GR_OnLine cb = new CMD_Game.CMD_GR_OnLine();
		cb.wUserCount = 20;
		cb.serialize(byteBuffer);
		int mainCmd = 2;
		int subCmd = 108;
		GameController.getInstance().sendToRoom(mainCmd, subCmd, byteBuffer.array(), 2);
	}

	private class ListAdapter extends BaseAdapter {

		LayoutInflater inflater;
		
		ArrayList<UserBean> data = new ArrayList<UserBean>();
		
		/**
		 * Position of the highlighted row, or -1 when no row is highlighted.
		 */
		int checked = -1;
		
		public ListAdapter() {
			inflater = LayoutInflater.from(getContext());
		}
		
		private void reset() {
			data.clear();
			checked = -1;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int pos) {
			return data.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Item ids are simply row positions.
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			if (view == null) {
				// A recycled row is reused, and only a missing row is inflated.
				view = inflater.inflate(R.layout.item_friend_my, null);
			}
			ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
			TextView nick = (TextView) view.findViewById(R.id.nick);
			TextView status = (TextView) view.findViewById(R.id.status);
			View selector = view.findViewById(R.id.background_select);
			
			UserBean bean = data.get(pos);
			// Any sex value other than 1 gets the female avatar.
			if (bean.sex == 1) {
				avatar.setImageResource(R.drawable.avatar_male_small);
			} else {
				avatar.setImageResource(R.drawable.avatar_female_small);
			}
			nick.setText(bean.nick);
			// Any positive isInGame value marks the player as in a game.
			if (bean.isInGame > 0) {
				status.setText(R.string.status_gaming);
				status.setTextColor(getResources().getColor(R.color.gaming_color));
			} else {
				status.setText(R.string.status_free);
				status.setTextColor(getResources().getColor(R.color.free_color));
			}
			// Every bound row sets its highlight explicitly, so a recycled row never keeps a stale
			// one.
			selector.setVisibility(checked == pos ? View.VISIBLE : View.INVISIBLE);
			return view;
		}
		
	}

}
