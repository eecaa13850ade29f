/*
 * Mahjong room-choice scene built on the shared room-choose scene. Two buttons open normal and
 * match room popups, which are inflated lazily, and a friend-list action follows a friend into
 * their room. An announcement is requested at inflate time and shown when receiveData gets the
 * reply. A successful follow stores the friend's uid, which getForwardParam adds to the forwarded
 * parameters. Back handling closes this scene's popups before the base scene's.
 */
package com.nortator.game.client.mah.scene;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.nortator.core.util.JSONGetUtil;
import com.nortator.game.GameServerListManager;
import com.nortator.game.bean.StationInfoBean;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.bean.UserBean;
import com.nortator.game.client.config.OnlineConfig;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.mah.ui.MatchRoomChoosePopup;
import com.nortator.game.client.mah.ui.RoomChoosePopup;
import com.nortator.game.client.ui.UserCard;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;

import org.json.JSONObject;

/**
 * @description 房间选择页
 */
public class RoomChooseScene extends com.nortator.game.client.scene.RoomChooseScene
	implements DataListener
{
	private Button btnMah;
	private Button btnMatch;
	
	private RoomChoosePopup roomChoosePopup;
	private MatchRoomChoosePopup matchRoomChoosePopup;
	
	/**
	 * Set only on a successful follow into a normal room; any value above zero is added by
	 * getForwardParam.
	 */
	private int challengeFriendUid;		///<@hide			1.追请求的的uid
	
	public RoomChooseScene(View root)
	{
		super(root);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		btnMah = (Button)findViewById(R.id.room_mah);
		btnMah.setOnClickListener(this);
		
		btnMatch = (Button)findViewById(R.id.room_match);
		btnMatch.setOnClickListener(this);
		
		// In review mode no announcement request is sent, so receiveData never fills the
		// announcement.
		if (!OnlineConfig.inReview()) 
		{
			String uid = UserInfo.getInstance().getUid();
			WebInterface.getInstance().requestRoomGonggao(this, uid, 0);
		}
	}
	
	@Override
	protected void onRelease()
	{
		super.onRelease();
		
		btnMah.setOnClickListener(null);
		btnMatch.setOnClickListener(null);
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == btnMah)
		{
			showRoomChoosePopup();
		}
		else if (view == btnMatch)
		{
			showMatchRoomChoosePopup();
		}
		else
		{
			super.onClick(view);
		}
	}
	
	@Override
	public void onAction(BaseViewObject sender,			///< 用户对象基类
						 UserCard userCard,				///< 用户
						 int action)					///< 对用户的操作
	{
		switch (action)
		{
			case 4:										///< 追请求
				{
					UserBean userBean = userCard.getUserBean();
					// The friend panel is closed only when requestChallenge started a room entry.
					boolean success = requestChallenge(userBean);
					if (friendPanel != null && success)
					{
						friendPanel.dismiss();
					}
				}
				break;
			default: super.onAction(sender, userCard, action);
		}
	}
	
	/**
	 * @method
	 * @description 请求追
	 */
	private boolean requestChallenge(UserBean userBean)
	{
		// isInGame packs the game kind and room kind as gameKind * 1000 + roomKind; zero or
		// negative means the friend is not in a game. For example, 2003 gives gameKind 2 and
		// roomKind 3, and the station is looked up only when 2 equals RuntimeData.GAME_KIND_ID.
		if (userBean.isInGame <= 0)
		{
			return false;
		}
		else
		{
			int gameKind = userBean.isInGame / 1000;											///<@hide	1.游戏类型
			if (gameKind == RuntimeData.GAME_KIND_ID)
			{
				int roomKind = userBean.isInGame - gameKind * 1000;								///<@hide	1.房间id
				StationInfoBean stationInfo = GameServerListManager.getInstance().getStationInfo(gameKind, roomKind);
				if (stationInfo == null)
				{
					return false;
				}
				else
				{
					// Only station type 1 enters the room and returns true; types 2 and 3 show the
					// in-match toast, and every other path returns false.
					switch (stationInfo.getStationType())
					{
						case 1:
							{
								challengeFriendUid = userBean.uid;
								GameController.getInstance().enterNormalRoom(stationInfo.getStationid());
								return true;
							}
						case 2:
						case 3:
							{
								String toastString = getResources().getString(R.string.in_match);
								GameController.getInstance().showToast(toastString);								
							}
							break;
					}					
				}
			}
			else
			{
				String toastString = getResources().getString(R.string.in_game_notmatch);
				GameController.getInstance().showToast(toastString);
			}
		}
		
		return false;
	}
	
	/**
	 * @method
	 * @description 显示普通房间选择
	 */
	private void showRoomChoosePopup()
	{
		// A ViewStub can be inflated only once, so the popup is created on first use and the same
		// instance is shown afterwards.
		if (roomChoosePopup == null)
		{
			ViewStub viewStub = (ViewStub)findViewById(R.id.room_choose_stub);
			View root = viewStub.inflate();
			roomChoosePopup = new RoomChoosePopup(root);
		}
		roomChoosePopup.show();
	}
	
	/**
	 * @method
	 * @description 显示比赛房间选择
	 */
	private void showMatchRoomChoosePopup()
	{
		if (matchRoomChoosePopup == null)
		{
			ViewStub viewStub = (ViewStub)findViewById(R.id.match_room_choose_stub);
			View root = viewStub.inflate();
			matchRoomChoosePopup = new MatchRoomChoosePopup(root);
		}
		matchRoomChoosePopup.show();
	}
	
	@Override
	protected boolean dimissPopup()
	{
		// Dismisses at most one popup per call, room choice first, and returns true; the base
		// scene decides only when neither is showing.
		if ((roomChoosePopup != null) && roomChoosePopup.isShowing())
		{
			roomChoosePopup.dismiss();
			return true;
		}
		
		if ((matchRoomChoosePopup != null) && matchRoomChoosePopup.isShowing())
		{
			matchRoomChoosePopup.dismiss();
			return true;
		}
		return super.dimissPopup();		
	}
	
	@Override
	public Bundle getForwardParam()
	{
		Bundle bundle = super.getForwardParam();
		// The uid is added only after a successful follow; a new Bundle is made when the base
		// scene supplies none.
		if (challengeFriendUid > 0)
		{
			if (bundle == null)
			{
				bundle = new Bundle();
			}
			bundle.putInt("uid", challengeFriendUid);
		}
		return bundle;
	}
	
	@Override
	public void receiveData(DataHandler dataHandler)
	{
		// Expects a reply with a "msg" object holding "note"; an invalid handler, a missing object
		// or an empty note leaves the announcement untouched.
		if ((dataHandler != null) && (dataHandler.isValid()))
		{
			JSONObject msgJSON = JSONGetUtil.getJSONObject(dataHandler.getData(), "msg");
			if (msgJSON != null)
			{
				final String note = JSONGetUtil.getStringValue(msgJSON, "note");
				if (!TextUtils.isEmpty(note))
				{
					// note is final so the posted Runnable can capture it.
					post(new Runnable()
					{
						@Override
						public void run()
						{
							// 公告信息
							TextView tvAnnouncement = (TextView)findViewById(R.id.room_announcement);
							tvAnnouncement.setText(note);
						}
					});
				}
			}			
		}
	}
}
