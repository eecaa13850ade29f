/*
 * Customises the shared lobby scene for the mahjong client: it swaps the main game icon, opens the
 * rules screen from the service grid and handles the challenge action on a friend's user card. A
 * successful challenge stores the friend's uid and enters that friend's room, and getForwardParam
 * then hands the uid on in a Bundle.
 */
package com.nortator.game.client.mah.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.nortator.game.GameServerListManager;
import com.nortator.game.bean.StationInfoBean;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.activity.ActivityUtil;
import com.nortator.game.client.bean.UserBean;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.mah.RuleActivity;
import com.nortator.game.client.ui.ServiceCenterPopup;
import com.nortator.game.client.ui.UserCard;

import java.util.ArrayList;

/**
 * 游戏大厅场景
 * 
 */
public class HomeMapScene extends
com.nortator.game.client.scene.HomeMapScene {

	/**
	 * Set only by a challenge that enters a normal room; getForwardParam forwards it while it is
	 * positive.
	 */
	private int challengeFriendUid;

	public HomeMapScene(View view) {
		super(view);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		itemGameMain.setImageResource(R.drawable.btn_house_mah);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item id is narrowed to int; 14 opens the rules activity and every other id goes to
		// the base lobby handler.
		int cmd = (int)id;
		switch(cmd){
		case 14:
			Intent intent = new Intent(getContext(), RuleActivity.class);
			ActivityUtil.startActivity(getContext(), intent);
			break;
		default:
			super.onItemClick(parent, view, position, id);
		}
	}

	/**
	 * The grid of this game adds the rules item (id 14), which onItemClick opens.
	 */
	@Override
	protected ServiceCenterPopup makeServiceCenterPopup(View root) {
		return new ServiceCenterPopup(root) {
			@Override
			protected ArrayList<Item> initItemList() {
				ArrayList<Item> list = super.initItemList();
				list.add(new Item(R.drawable.item_rule, R.string.item_rule, ID_RULE));
				return list;
			}
		};
	}

	@Override
	public void onAction(BaseViewObject parent, UserCard userCard, int action) {
		switch(action){
		case 4:
			// Action 4 is the challenge request; the friend panel closes only when
			// requestChallenge reports success.
			if(requestChallenge(userCard.getUserBean())){
				dismissFriendPanel();
			}
			break;
		default:
			super.onAction(parent, userCard, action);
			break;
		}
	}

	@Override
	public Bundle getForwardParam() {
		// Returns null when no challenge is pending.
		Bundle bundle = null;
		if (challengeFriendUid > 0) {
			bundle = new Bundle();
			bundle.putInt("uid", challengeFriendUid);
		}
		return bundle;
	}

	private boolean requestChallenge(UserBean bean) {
		boolean ret = false;
		// isInGame packs kind * 1000 + room, so 204007 gives game id 204 and station 7. Only game
		// id 204 is handled; any other id shows the in_game_notmatch toast. An unknown station
		// does nothing, station type 1 enters the room and returns true, and types 2 and 3 show
		// the in_match toast.
		if(bean.isInGame > 0){
			int gameId = bean.isInGame  / 1000;
			switch (gameId) {
			default: {
				String tips = getResources().getString(R.string.in_game_notmatch);
				GameController.getInstance().showToast(tips);
				break;
			}
			case 204: {
	            int station = bean.isInGame - gameId * 1000;
				StationInfoBean info = GameServerListManager.getInstance().getStationInfo(gameId, station);
				if(info == null){
					break;
				}
				switch(info.getStationType()){
				case 1:
					challengeFriendUid = bean.uid;
					GameController.getInstance().enterNormalRoom(info.getStationid());
					ret = true;
					break;
				case 2:
				case 3:
					String tips = getResources().getString(R.string.in_match);
					GameController.getInstance().showToast(tips);
					break;
                default:
                    break;
				}
				break;
			}
			}
		}
		return ret;
	}
}
