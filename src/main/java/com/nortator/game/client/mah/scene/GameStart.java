/*
 * Drives the two-seat waiting and start screen of the mahjong table. onFinishInflate binds the
 * views and fills both seats from PlayerInfoManager, and later calls from the owning scene push
 * status, chat, base bet and seat changes into those views. The top seat is tracked by uidTop and
 * the bottom seat by uidBottom; these ids decide where chat lands, whom the kick button targets
 * and which profile the user card shows. The user card is inflated from a ViewStub on the first
 * avatar tap, reused after that, and reports its friend actions back through onAction. release and
 * every update method use fields set in onFinishInflate, so it must run first.
 */
package com.nortator.game.client.mah.scene;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.game.PlayerInfoManager;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.bean.StationInfoBean;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.VipLevel;
import com.nortator.game.client.bean.UserBean;
import com.nortator.game.client.bean.VipLevelBean;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.mah.protocol.CMD_Mah;
import com.nortator.game.client.mah.protocol.MahController;
import com.nortator.game.client.ui.UserCard;
import com.nortator.game.client.widget.ChatMessageView;
import com.nortator.game.util.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 游戏开始场景
 */
public class GameStart extends BaseViewObject implements View.OnClickListener, UserCard.OnActionListener {

	private static final String TAG = "GameStart";

    private TextView goldTop;
    private TextView goldMy;
    private ImageView avatorTop;
    private ImageView avatorMy;
    private ImageView statusTop;
    private ImageView statusMy;
    private TextView nickTop;
    private TextView nickMy;
    private TextView viewVipMy;
    private TextView viewVipTop;
    private TextView textBase;
    private ChatMessageView msgTop;
    private ChatMessageView msgMy;
    private Button btnKick;
    private View topViewRoot;
    private UserCard userCard;

    /**
     * User id of the player in the top seat; 0 means the seat is empty, which toperLeave and
     * playerLeave both rely on.
     */
    private int uidTop;

    /**
     * User id shown in the bottom seat; it starts at 0, so the first updateBottominfo call with a
     * nonzero id fills in the avatar, nickname and VIP badge.
     */
    private int uidBottom;
    
	protected GameStart(View view) {
		super(view);
	}

	/**
	 * Frees both chat bubbles; relies on onFinishInflate having assigned them.
	 */
	protected void release(){
		msgTop.release();
		msgMy.release();
	}
	
	@Override
	protected void onFinishInflate() {
        statusTop = (ImageView)findViewById(R.id.status_top);
        statusMy = (ImageView)findViewById(R.id.status_my);
        statusMy.setVisibility(View.INVISIBLE);
        avatorTop = (ImageView)findViewById(R.id.avatar_top);
        avatorMy = (ImageView)findViewById(R.id.avatar_my);
        avatorTop.setOnClickListener(this);
        avatorMy.setOnClickListener(this);
        nickTop = (TextView)findViewById(R.id.nick_top);
        nickMy = (TextView)findViewById(R.id.nick_my);
        goldTop = (TextView) findViewById(R.id.topPlayer_gold);
        goldMy = (TextView) findViewById(R.id.my_gold);
        msgTop = (ChatMessageView)findViewById(R.id.msg_top);
        msgMy = (ChatMessageView)findViewById(R.id.msg_my);
        msgTop.setVisibility(View.INVISIBLE);
        msgMy.setVisibility(View.INVISIBLE);

        viewVipMy = (TextView) findViewById(R.id.vip_my);
        viewVipTop = (TextView) findViewById(R.id.vip_top);
        viewVipMy.setText("");
        viewVipTop.setText("");
        viewVipMy.setVisibility(View.INVISIBLE);
        viewVipTop.setVisibility(View.INVISIBLE);

        textBase = (TextView)findViewById(R.id.textBaseStart);
        textBase.setText("");
        btnKick = (Button) findViewById(R.id.btn_kick);
        btnKick.setOnClickListener(this);
        topViewRoot = findViewById(R.id.topPlayerRoot);
        // The top seat starts hidden and is shown by updateTopinfo once a player occupies it.
        topViewRoot.setVisibility(View.INVISIBLE);

        // Runs last because it writes into all the views bound above.
        initPlayerinfo();
        
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v){
		if(v == btnKick){
			// Kicks whoever currently holds the top seat; the button is only visible for game type
			// 1, see setGameType.
			GameController.getInstance().sendKick(uidTop);
			RuntimeData.onEvent(getContext(), "GameStart_btnKick");
		} else if(v == avatorTop) {
			// Sends the check request for the top player, then opens the card from the locally
			// cached PlayerInfo without waiting for a reply.
			checkTopUser();
			showUserCard(uidTop);
		} else if(v == avatorMy){
			checkUser();
			showUserCard(uidBottom);
		} 
	}

	@Override
	public void onAction(BaseViewObject parent, UserCard userCard, int action) {
		// Actions 1 and 2 are the ones showUserCard activates: 1 when the player is not a friend,
		// 2 when they are. Any action, including an unknown one, closes the card.
		String friendUid = userCard.getUserBean().uidString;
		switch (action) {
		case 1:
			GameController.getInstance().addFriend(friendUid, false);
			break;
		case 2:
			GameController.getInstance().delFriend(friendUid, false);
			break;
		default:
			break;
		}
		userCard.setVisibility(View.INVISIBLE);
	}

	/**
	 * 设置游戏信息对象
	 * @param info
	 */
	protected void setStationInfo(StationInfoBean info){
		if(info != null){
			int base = info.getBaseBet();
			// The base bet is turned into a string and inserted into the mah_base resource text.
			String string = getResources().getString(R.string.mah_base, "" + base);
			textBase.setText(string);
		}
	}

	/**
	 * 设置游戏房间的类型
	 * @param gameType
	 */
	protected void setGameType(int gameType) {
		btnKick.setVisibility(gameType == 1 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 点击开始
	 */
	protected void clickStart(){
		sendReady();
	}

	/**
	 * 点击换桌
	 */
	protected void clickChange(){
        // Clears the own status mark and empties the top seat locally before asking for another
        // table.
        statusMy.setVisibility(View.INVISIBLE);
        toperLeave();
		sendChange();
	}

	/**
	 * 游戏开始时
	 */
	protected void onStart(){

        statusMy.setVisibility(View.INVISIBLE);

	}

	/**
	 * 翻牌
	 */
	protected void onFlipper(){
		// On the flip, every popup and chat bubble is closed, and the top seat's status icon is
		// reset to player_status1.
		dismissPop();

        msgTop.hidden();
        msgMy.hidden();
		
		statusMy.setVisibility(View.INVISIBLE);
        statusTop.setImageResource(R.drawable.player_status1);
	}

	/**
	 * 接收到聊天信息
	 * @param msg
	 * @param uid
	 */
	protected void onReceiveChatMessage(String msg, int uid) {
        // Messages from a uid that is in neither seat are dropped.
        if(uid == uidTop){
            msgTop.setMessage(msg);
        }else if(uid == uidBottom){
            msgMy.setMessage(msg);
        }
	}

	protected void updatePlayerInfo(int viewId, PlayerInfo playerInfo) {
		// View id 0 is the bottom seat and 1 is the top; any other id returns before the user card
		// is refreshed.
		switch (viewId) {
		case 0:
			updateBottominfo(playerInfo);
			break;
		case 1:
			updateTopinfo(playerInfo);
			break;
		default:
			return;
		}
		updateUserCard(playerInfo._UserInfo.dwUserID);
	}

	/**
	 * 设置底注信息
	 * @param basePoint
	 */
	protected void setBasePoint(String basePoint) {
		textBase.setText(basePoint);

	}

	/**
	 * 有用户离开
	 * @param uid
	 */
	protected void playerLeave(int uid){
		if(uid == uidTop){
			// Only a positive uid that matches the top seat clears it; a leave from any other
			// player changes nothing here.
			if(uidTop > 0){
				toperLeave();
			}
		}
	}

	/**
	 * Re-reads both seats from PlayerInfoManager, top first, then bottom.
	 */
	protected void onUpdate() {
		// 更新他人信息
		PlayerInfo info = PlayerInfoManager.getInstance().getUserInfoByViewID(1);
		updateTopinfo(info);
		// 更新自己信息
		info = PlayerInfoManager.getInstance().getUserInfoByViewID(0);
		updateBottominfo(info);
	}

    private void dismissPop(){
        msgTop.hidden();
        msgMy.hidden();
        dismissUserCard();
    }

	private void toperLeave(){
		// Resets the top seat to its empty look; the uidTop check makes a second call do nothing.
		if(uidTop != 0){
			uidTop = 0;
            statusTop.setImageResource(R.drawable.player_status0);
	        avatorTop.setImageResource(R.drawable.avatar_female);
	        viewVipTop.setVisibility(View.INVISIBLE);
			nickTop.setText(null);
			goldTop.setText(null);
            topViewRoot.setVisibility(View.INVISIBLE);
			// Lets an open user card react to the seat change.
			updateUserCard(uidTop);
		}
	}

	/**
	 * 更新上面用户的信息
	 */
	private void updateTopinfo(PlayerInfo playerInfo) {
		if(playerInfo == null){
			return;
		}

		RuntimeData.log(TAG,"top's uid=%d",playerInfo._UserInfo.dwUserID);

		// Status icon and gold are refreshed on every call, even when the player is unchanged.
		switch (playerInfo._UserStatus.cbUserStatus) {
		case 1:
			avatorTop.setImageResource(R.drawable.avatar_female);
            statusTop.setImageResource(R.drawable.player_status0);
			break;
		case 2:
            statusTop.setImageResource(R.drawable.player_status1);
			break;
		case 3:// 已准备
            statusTop.setImageResource(R.drawable.player_status_ready);
			break;
		default:
			break;
		}
		goldTop.setText(Utils.formatGold(playerInfo._UserInfo.UserScoreInfo.lGold, getResources()));

		// Avatar, nickname and VIP badge are only rewritten when a different player arrives or the
		// seat is still hidden, for example after toperLeave hid it; the same visible player stops
		// here.
		if(playerInfo._UserInfo.dwUserID == uidTop){
            if(topViewRoot.getVisibility() == View.VISIBLE){
                return;
            }
        }

		uidTop = playerInfo._UserInfo.dwUserID;

		switch (playerInfo._UserInfo.cbGender) {
		case 1:// 男
			avatorTop.setImageResource(R.drawable.avatar_male);
			break;
		default:
			avatorTop.setImageResource(R.drawable.avatar_female);
			break;
		}
		nickTop.setText(playerInfo._UserData.szNickname);
        int vip = playerInfo._UserInfo.UserScoreInfo.lRose;
        setVipView(viewVipTop, vip, false);

        topViewRoot.setVisibility(View.VISIBLE);
	}

	/**
	 * 更新底下用户的信息
	 */
	private void updateBottominfo(PlayerInfo playerInfo) {
		if(playerInfo == null){
			return;
		}
        int uid = playerInfo._UserInfo.dwUserID;
        RuntimeData.log(TAG,"bottom uid=%d",uid);
		int dwMyID = PlayerInfoManager.getInstance().getMyUserID();
		goldMy.setText(Utils.formatGold(playerInfo._UserInfo.UserScoreInfo.lGold, getResources()));
		// For status 2 the mark is hidden on the own player's seat but shown with player_status1
		// for anyone else. Status 3 always shows the ready icon. Other statuses hide the mark only
		// for the own player and leave it unchanged otherwise.
		switch (playerInfo._UserStatus.cbUserStatus) {
		case 2:
			if(uid == dwMyID) {
                statusMy.setVisibility(View.INVISIBLE);
            } else {
                statusMy.setImageResource(R.drawable.player_status1);
                statusMy.setVisibility(View.VISIBLE);
            }
			break;
		case 3:// 已准备
			statusMy.setImageResource(R.drawable.player_status_ready);
			statusMy.setVisibility(View.VISIBLE);
			break;
		default:
			if(uid == dwMyID) {
                statusMy.setVisibility(View.INVISIBLE);
			}
			break;
		}
		// Identity fields are only rewritten when the bottom seat changes hands; the VIP level
		// number is passed to be shown only when the seat holds the local user.
		if(uid != uidBottom) {
            uidBottom = playerInfo._UserInfo.dwUserID;
            switch (playerInfo._UserInfo.cbGender) {
            case 1:// 男
                avatorMy.setImageResource(R.drawable.avatar_male);
                break;
            default:
                avatorMy.setImageResource(R.drawable.avatar_female);
                break;
            }
            nickMy.setText(playerInfo._UserData.szNickname);
            int vip = playerInfo._UserInfo.UserScoreInfo.lRose;
            boolean isMyCard = (uidBottom == dwMyID);
            setVipView(viewVipMy, vip, isMyCard);
		}
	}

    private void setVipView(TextView view, int vip, boolean isMy){
        if(view != null){
            // Missing level info hides the badge. Example: the own seat with type 2 and level 5
            // shows "5" on the diamond background, and type 3 shows an empty crown. A type outside
            // 1 to 3 is hidden again after being made visible above.
            VipLevelBean vipBean = VipLevel.getVipLevelInfo(vip);
            if(vipBean == null){
                view.setVisibility(View.INVISIBLE);
            }else{
                view.setVisibility(View.VISIBLE);
                int vipType = vipBean.type;
                int vipLevel = vipBean.level;
                if(isMy){
                    if(vipType != 3){
                        view.setText("" + vipLevel);
                    }else{
                        view.setText("");
                    }
                }else{
                    view.setText("");
                }
                switch(vipType){
                case 1:
                    view.setBackgroundResource(R.drawable.vip);
                    break;
                case 2:
                    view.setBackgroundResource(R.drawable.diamond);
                    break;
                case 3:
                    view.setBackgroundResource(R.drawable.crown);
                    break;
                default:
                    view.setVisibility(View.INVISIBLE);;
                    break;
                }
            }
        }
    }

	/**
	 * 初始化自己和其他玩家信息
	 */
	private void initPlayerinfo() {
		// The bottom seat is filled from the local user's own info rather than from view id 0; the
		// top seat comes from view id 1.
		PlayerInfo info = PlayerInfoManager.getInstance().getMyUserInfo();
		updateBottominfo(info);

			PlayerInfo infoOrg = PlayerInfoManager.getInstance().getUserInfoByViewID(1);
			updateTopinfo(infoOrg);

	}

	private void updateUserCard(int uid) {
		// Only acts while the card exists and is not INVISIBLE. If the player is no longer known,
		// the card closes unless it shows the bottom player; if the card shows this uid, it is
		// rebuilt with fresh data.
		if (userCard != null && userCard.getVisibility() != View.INVISIBLE) {
			PlayerInfo playerInfo = PlayerInfoManager.getInstance()
					.getUserInfoByUserID(uid);
			if (playerInfo == null) {
                if(userCard.getUserBean().uid != uidBottom){ 
                    userCard.setVisibility(View.INVISIBLE);
                }
			} else if (userCard.getUserBean().uid == uid) {
				showUserCard(uid);
			}
		}
	}

	private void dismissUserCard() {
		if (userCard != null && userCard.getVisibility() == View.VISIBLE) {
            userCard.setVisibility(View.INVISIBLE);
		}
	}

	private void showUserCard(int uid) {
		PlayerInfo playerInfo = PlayerInfoManager.getInstance()
				.getUserInfoByUserID(uid);
		if (playerInfo != null) {
			UserBean bean;
			// 如果没有创建
			if (userCard == null) {
				// The ViewStub is inflated once; later calls reuse the same card and its UserBean.
				ViewStub stub = (ViewStub) findViewById(R.id.user_card);
                userCard = new UserCard(stub.inflate(), this);
                userCard.setOnActionListener(this);
				bean = new UserBean();
			} else {
				bean = userCard.getUserBean();
			}
			bean.uid = playerInfo._UserInfo.dwUserID;
			bean.uidString = "" + bean.uid;
			bean.nick = playerInfo._UserData.szNickname;
			bean.sex = playerInfo._UserInfo.cbGender;
			bean.bodyGold = playerInfo._UserInfo.UserScoreInfo.lGold;
            bean.levelName = playerInfo._UserData.szUserLevel;
            bean.vip = playerInfo._UserInfo.UserScoreInfo.lRose;
            bean.winCount = playerInfo._UserInfo.UserScoreInfo.lWinCount;
            // Packs room id and game kind into one int as room + kind * 1000, which
            // HomeMapScene.requestChallenge splits back with / 1000 and the remainder.
            bean.isInGame = GameController.getInstance().getCurrentRoomID() 
                    + RuntimeData.GAME_KIND_ID * 1000;
			userCard.setUserBean(bean);
			// 如果是自己则不提示加好友
			if(uid == uidBottom){
	            if (uid == PlayerInfoManager.getInstance().getMyUserID()) {
	                return;
	            }
			}
            if(isFriend(uid)){
                userCard.activeAction(2);
            }else{
                userCard.activeAction(1);
            }
		}
	}

    private boolean isFriend(int uid){
        // Ids of 0 or less and a null friend list count as not a friend; otherwise the list is
        // scanned linearly.
        if(uid > 0){
            ArrayList<UserBean> list = GameController.getInstance().getFriendList();
            if(list != null){
                for(UserBean bean : list){
                    if(bean.uid == uid){
                        return true;
                    }
                }
            }
        }
        return false;
    }

	private static void checkUser() {
		// A one-byte buffer holds the serialized flag, and its backing array is sent through
		// MahController.sendToRoom.
		ByteBuffer buffer = ByteBuffer.allocate(1);
		CMD_Mah.CMD_C_CheckUser s = new CMD_Mah.CMD_C_CheckUser();
		s.checkUser = 1;
		s.serialize(buffer);
		MahController.getInstance().sendToRoom(100,
				68, buffer.array(), 1);
	}

	private static void checkTopUser(){
	    // The same one-byte request as checkUser, sent with a different command number for the top
	    // player.
	    ByteBuffer buffer = ByteBuffer.allocate(1);
	    CMD_Mah.CMD_C_CheckTopUser s = new CMD_Mah.CMD_C_CheckTopUser();
	    s.checkUser = 1;
	    s.serialize(buffer);
	    MahController.getInstance().sendToRoom(100, 70, buffer.array(), 1);
	}
	
	private static void sendReady() {
		GameController.getInstance().sendReady();
	}

	/**
	 * 发送换桌
	 */
	private static void sendChange() {
		GameController.getInstance().changeTable();
	}

}
