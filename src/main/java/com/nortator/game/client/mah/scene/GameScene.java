/*
 * Runs the two-seat mahjong table screen. It builds the table widgets, takes server game messages
 * and controller commands, and passes them on to the top and own seat views, the start/play
 * flipper, the circle timer and the popups. Network input arrives through onReceiveMessage and
 * onReceiveCmd, is mostly posted to the UI thread, and is handled under a shared lock in doMessage
 * and doCmd, while match commands go through doMatchCmd. The flags gamePlaying, cleared and
 * released gate the moves between the start page, the play page and teardown. gameType 2 switches
 * on the match behaviour (match list, result dialogs, countdown); other requests are serialized
 * into ByteBuffers and sent through MahController.
 */
package com.nortator.game.client.mah.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nortator.core.util.ScreenShot;
import com.nortator.definition.CMD_Game;
import com.nortator.definition.GlobalDef;
import com.nortator.definition.GlobalFrame;
import com.nortator.game.GameServerListManager;
import com.nortator.game.MatchPlayerInfoManager;
import com.nortator.game.PlayerInfoManager;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.bean.StationInfoBean;
import com.nortator.game.client.BasePopupView;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.SoundManager;
import com.nortator.game.client.bean.UserBean;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.mah.player.BasePlayer;
import com.nortator.game.client.mah.player.MyselfPlayer;
import com.nortator.game.client.mah.player.TopPlayer;
import com.nortator.game.client.mah.protocol.CMD_Mah;
import com.nortator.game.client.mah.protocol.MahController;
import com.nortator.game.client.mah.protocol.MahImageManager;
import com.nortator.game.client.mah.protocol.MahSoundManager;
import com.nortator.game.client.mah.ui.MahAnimation;
import com.nortator.game.client.mah.ui.MahCircleTimer;
import com.nortator.game.client.mah.ui.RoomDescPopup;
import com.nortator.game.client.menu.MenuBar;
import com.nortator.game.client.resource.OnlineResource;
import com.nortator.game.client.scene.SceneInterface;
import com.nortator.game.client.ui.ChatPopup;
import com.nortator.game.client.ui.FriendPanel;
import com.nortator.game.client.ui.GuideHand;
import com.nortator.game.client.ui.MarqueeBar;
import com.nortator.game.client.ui.RoomPlayerPopup;
import com.nortator.game.client.ui.SettingPopup;
import com.nortator.game.client.ui.UserCard;
import com.nortator.game.util.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GameScene extends BaseViewObject implements SceneInterface,
        View.OnClickListener, PopupWindow.OnDismissListener,
        MyselfPlayer.OnActionPowerListener, MenuBar.OnItemClickListener, MyselfPlayer.OnMahHandListener,
        ChatPopup.OnSendMessageListener, GameButton.OnButtonClickListener, UserCard.OnActionListener {
	private static final String TAG = "GameScene";
    /**
     * Delay before the idle TimerTask from startReadyTask sends the player back: 20 * 1000 gives
     * 20000 ms, so 20 seconds.
     */
    private static final long TIME_READY = 20 * 1000L;

    private MenuBar menu;
	private TextView textBase;
	private View diceLayout;
	private View dice1;
	private View dice2;
	private Button btnRefresh;
	private Button btnEgg;
	private Button btnRoomPlayer;
	private Button btnFriendPlayer;
	private TopPlayer topPlayer;
	private MyselfPlayer myselfPlayer;
	private GameButton gameButton;
	private ViewFlipper flipper;
	private GameStart gameStart;
	private MahAnimation mahAnimation;
	private GameEnd gameEnd;
	private MahCircleTimer circleTimer;
	private ChatPopup chat;
	private SettingPopup setting;
	private RoomDescPopup roomDescPopup;
	private RoomPlayerPopup roomPlayerPopup;
	private FriendPanel friendPanel;
	/**
	 * True from showGameLayout until gameEnd, clear or showMatchResult resets it; chat, the egg
	 * button, TG toggling and the progress dialog all branch on it.
	 */
	private boolean gamePlaying;
	/**
	 * Makes clear() run once per game: it starts true, showGameLayout sets it false after its own
	 * clear() call, and clear() sets it true again.
	 */
	private boolean cleared;
	/**
	 * Set once by release(); the click, message and command entry points test it so nothing
	 * touches views after teardown.
	 */
	private boolean released;
	private MarqueeBar marqueeBar;
	private ProgressDialog requestProgress;
	
	//比赛相关的数据
	private ListView matchList;
	private TextView matchRound;
	private TextView matchTimeCD;
	private MatchAdapter matchAdapter;
	private Handler handler;
	private boolean isMatchFinals;
	
	private ImageView roomLogo;
	private TextView roomTitle;
	/**
	 * Last base point shown, -1 until the first base message; basePoint(int) compares it to skip
	 * redraws of an unchanged value.
	 */
	private int basePoint;
	/**
	 * Base bet of the current station, used as the reference for the colour thresholds in
	 * basePoint(int); -1 when the station is unknown.
	 */
	private int basePointInit;
	/**
	 * Latest tax message. It is stored straight from the network thread without posting and is
	 * handed to GameEnd.setGameEnd at settlement.
	 */
	private CMD_Mah.CMD_S_Tax tax;
	
	/**
	 * Set by command 10014. When my own leave event then arrives, changeTable runs; any later seat
	 * update clears it.
	 */
	private boolean kickStatus;
	/**
	 * Read from the shared preference "guide_refresh" and set true before the guide is shown, so
	 * the refresh hint appears once unless DEBUG is on.
	 */
	private boolean guideRefresh;
	private GuideHand guideHand;
	/**
	 * Serializes doMessage, doCmd and release, so a posted message cannot run halfway through
	 * teardown.
	 */
	private Object lock = new Object();
	private int gameType;
	/**
	 * Match subtype: 2 skips the match list, 3 adds the round label and the countdown, and 1, 2
	 * and 3 pick the logo and notification text.
	 */
	private int matchType;
	private boolean matchPlaying;
	/**
	 * Pending match result that picks the dialog in showMatchResult: 1 after command 610, 2 after
	 * 603, 3 after 611, and 0 when there is none.
	 */
	private int matchResult;
	private String matchLostString;
	private long matchResultGold;
	private TextView myOfficial;
	private String myOfficialName;
	/**
	 * True while a match result alert is up; it blocks a second dialog and keeps showHandMahView
	 * from animating the base label.
	 */
	private boolean matchResultShowing;
	/**
	 * True while a match settlement is on screen; it stops dismissGameEnd and showMatchResult
	 * until the GameEnd popup calls onDismiss.
	 */
	private boolean delayGameEndShow;
	private Timer timer;
	private TimerTask task;
	
	/**
	 * Friend uid waiting to be gaged after entering another room; onUpdate takes it, and
	 * cancelling the progress dialog clears it.
	 */
	private int requestGageUid;
	
	public GameScene(View root) {
		super(root);
	}
	
	@Override
	public View getSystemView() {
		return root;
	}

	@Override
	public Bundle getForwardParam() {
		return null;
	}

	/**
	 * 不再从栈中，当被销毁时。
	 */
	public void release(){
		// The flag is set before taking the lock, so a doMessage or doCmd that gets the lock
		// afterwards sees released and returns at once.
		if(!released){
			released = true;
			synchronized (lock) {
				// Clears the global station id picked for this room when the scene is torn down.
				RuntimeData.stationID = -1;
				if(gameEnd != null){
					gameEnd.release();
					gameEnd = null;
				}
				if(chat != null){
					chat.dismiss();
					chat = null;
				}
				if(setting != null){
					setting.dismiss();
					setting = null;
				}
				if(circleTimer != null){
					circleTimer.release();
					circleTimer = null;
				}
				if(requestProgress != null){
					requestProgress.dismiss();
					requestProgress = null;
				}
				if(roomPlayerPopup != null){
					roomPlayerPopup.dismiss();
					roomPlayerPopup = null;
				}
				if(friendPanel != null){
					friendPanel.dismiss();
					friendPanel = null;
				}
				tax = null;
				// The pending idle task is cancelled before the Timer is discarded. The child
				// views are then released while the lock is still held.
				cancelTask();
				cancelTimer();
				menu.release();
				gameStart.release();
				gameButton.release();
				topPlayer.release();
				myselfPlayer.release();
				MahImageManager.getInstance().clearBitmap();
			}
		}
	}
	
	/**
	 * 仅清空界面上与游戏相关的数据。
	 */
	private void clear(){
		// Only resets the game state (seats, circle timer, pending idle task, tax) and reopens the
		// menu; it does not change the flipper page, and it is skipped after release or when
		// already cleared.
		if(!released && !cleared){
			cleared = true;
			cancelTask();
			topPlayer.reset();
			myselfPlayer.reset();
			if(circleTimer != null)
				circleTimer.clearStates();
			gamePlaying = false;
			tax = null;
			
			menu.open();
			MahImageManager.getInstance().clearBitmap();
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// A missing station gives basePointInit -1, and then the thresholds in basePoint(int)
		// become -10 and -5, so any base of -10 or more gets the gold colour.
		StationInfoBean info = GameServerListManager.getInstance().getStationInfo(RuntimeData.stationID);
		if(info != null) basePointInit = info.getBaseBet();
		else basePointInit = -1;
		basePoint = -1;
		// Starting as cleared makes the first clear() called by showGameLayout a no-op, since
		// nothing has been played yet.
		cleared = true;
		// Defaults for the room path; receiveLoadParam (command 10011) overwrites gameType,
		// matchType and matchPlaying from the launch bundle.
		gameType = 1;
		matchType = 0;
		matchResult = 0;
		
		View menuRoot = findViewById(R.id.menu_bar);
		menu = new MenuBar(menuRoot);
		menu.setOnItemClickListener(this);
		
		textBase = (TextView)findViewById(R.id.text_base);
		textBase.setText("");
		
		diceLayout = findViewById(R.id.dice_layout);
		diceLayout.setVisibility(View.INVISIBLE);
		dice1 = findViewById(R.id.dice1);
		dice2 = findViewById(R.id.dice2);
		
		View topRoot = findViewById(R.id.player_top);
		topPlayer = new TopPlayer(topRoot);
		
		View myRoot = findViewById(R.id.player_myself);
		myselfPlayer = new MyselfPlayer(myRoot);
		myselfPlayer.setOnActionClickListener(this);
		myselfPlayer.setOnMahHandListener(this);
		
		btnRefresh = (Button)findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(this);
		
		flipper = (ViewFlipper)findViewById(R.id.game_flipper);
		View buttonRoot = findViewById(R.id.game_button);
		gameButton = new GameButton(buttonRoot);
		gameButton.setOnButtonClickListener(this);
		
		View startRoot = findViewById(R.id.game_start);
		gameStart = new GameStart(startRoot);
		
		btnEgg = (Button)findViewById(R.id.btn_egg);
		btnEgg.setOnClickListener(this);
		btnEgg.setVisibility(View.INVISIBLE);
		
		matchList = (ListView)findViewById(R.id.match_list);
		matchList.setVisibility(View.INVISIBLE);
		matchRound = (TextView)findViewById(R.id.match_round);
		matchRound.setVisibility(View.INVISIBLE);
		matchTimeCD = (TextView)findViewById(R.id.match_time_cd);
		matchTimeCD.setVisibility(View.INVISIBLE);
		
		View marqueeRoot = findViewById(R.id.marquee_bar);
		marqueeBar = new MarqueeBar(marqueeRoot);
		roomLogo = (ImageView)findViewById(R.id.room_logo);
		roomTitle = (TextView)findViewById(R.id.room_title);
		roomTitle.setOnClickListener(this);
		
		View mahAnimRoot = findViewById(R.id.mahAnimation);
		mahAnimation = new MahAnimation(mahAnimRoot);
		myselfPlayer.setMahAnimation(mahAnimation);
		
		// The guide flag is read here once; showGuideRefresh writes it back through the guide's
		// dismiss listener.
		SharedPreferences sp = getContext().
				getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
		guideRefresh = sp.getBoolean("guide_refresh", false);
		
		myOfficial = (TextView)findViewById(R.id.my_official);
		myOfficial.setVisibility(View.INVISIBLE);
		
		btnRoomPlayer = (Button)findViewById(R.id.btn_room_player);
		btnRoomPlayer.setOnClickListener(this);
		btnFriendPlayer = (Button)findViewById(R.id.btn_friend_player);
		btnFriendPlayer.setOnClickListener(this);
		
		// Must run last, because it uses roomTitle, gameStart and roomLogo, which are created
		// above.
		showNotice();
	}
	
	/**
	 * Resolves a uid to the top or own seat view. In match mode a uid known to the match manager
	 * also refreshes the match list. Uids of 0 or below are ignored.
	 */
	private void updatePlayerInfoByUid(int uid){
		log("根据用户ID更新uid:"+uid);
		if(uid <= 0) return;
		else {
			BasePlayer player = null;
			if(uid == topPlayer.getUid()){
				player = topPlayer;
			}else if(uid == myselfPlayer.getUid()){
				player = myselfPlayer;
			}
			if(gameType == 2){
				PlayerInfo info = 
						MatchPlayerInfoManager.getInstance().getPlayerInfoByUserID(uid);
				if(info != null) updateMatchData();
			}
			if(player != null){
				PlayerInfo info = 
						PlayerInfoManager.getInstance().getUserInfoByUserID(uid);
				updatePlayerInfo(player, info);
			}
		}
	}
	
	private void updatePlayerInfoByChair(int chairId){
		log("根据椅子号更新chairId="+chairId);
		// A negative chair means no seat. The info and the view are both looked up from the chair,
		// and the method stops if either is missing.
		if(chairId < 0) return;
		PlayerInfoManager pm = PlayerInfoManager.getInstance();
		PlayerInfo info = pm.getUserInfoByChairID(chairId);
		if(info == null) {
			log("info null:chair="+chairId);
			return;
		}
		log("player uid="+info._UserInfo.dwUserID);
		BasePlayer player = getPlayer(chairId);
		if(player == null) {
			log("player is null:chair="+chairId);
			return;
		}
		if(!pm.isMyLookon()) {
			dismissRequestProgress();
		}
		kickStatus = false;
		updatePlayerInfo(player, info);
		// The egg counter is refreshed only for my own chair, and showEggButton itself also
		// requires play in progress and gameType 1.
		if(chairId == pm.getMyChairID()){
			showEggButton();
		}
	}
	
	private void updatePlayerInfo(int chairId, int uid){
		log("收到用户状态变化chairId="+chairId+", uid="+uid);
		PlayerInfoManager pm = PlayerInfoManager.getInstance();
		int myUid = pm.getMyUserID();
		// A chair of -1 marks a leave event; any other chair is a join or a seat change.
		if(chairId != -1){ //用户加入桌子
			updatePlayerInfoByChair(chairId);
			// When my own join arrives, each seat view that is still inactive is filled from the
			// view-id lookup, 1 for the top seat and 0 for my own seat.
			if(uid == myUid){
				if(!topPlayer.isActive()){
					PlayerInfo info = pm.getUserInfoByViewID(1);
					if(info != null){
						log("receive my and update topPlayer");
						updatePlayerInfo(topPlayer, info);
					}
				}
				if(!myselfPlayer.isActive()){
					PlayerInfo info = pm.getUserInfoByViewID(0);
					if(info != null) {
						log("receive my and update myselfPlayer");
						updatePlayerInfo(myselfPlayer, info);
					}
				}
				kickStatus = false;
			}
		}else{ //用户离开游戏
			log("有人离开了");
			if(uid != myUid){
				// In match mode a leaving opponent stays in PlayerInfoManager and on screen.
				if(gameType != 2){
					pm.removeByUserID(uid);
					topPlayer.leaveTable(uid);
					myselfPlayer.leaveTable(uid);
					gameStart.playerLeave(uid);
				}
			}else{ 
				// My own leave only acts if a kick command came first; changeTable then clears the
				// opponent and asks the start page for a new table.
				if(kickStatus){
					log("自己被踢了");
					kickStatus = false;
					changeTable();
				}
			}
		}
	}
	
	private void updatePlayerInfo(BasePlayer player, PlayerInfo info){
		if(player != null && info != null ){
			// The comparison is by reference with my own info object; when not playing and its
			// status is 3, game button 1 is hidden before the views are updated.
			if(!gamePlaying && info == PlayerInfoManager.getInstance().getMyUserInfo() 
					&& info._UserStatus.cbUserStatus == 3){
				gameButton.hiddenButton(1);
			}
			gameStart.updatePlayerInfo(player.getViewID(), info);
			player.updatePlayerInfo(info);
		}
	}
	
	private void onReceiveChatMessage(GlobalFrame.CMD_GF_UserChat chat){
		log("receive chat,uid=" + chat.dwSendUserID);
		// Only chat from the current top player with a positive uid is shown. My own messages are
		// shown locally by onSendMessage.
		if(chat.dwSendUserID == topPlayer.getUid() && topPlayer.getUid() > 0){
			showChatMessage(chat.szChatMessage, chat.dwSendUserID);
		}
	}
	
	private void onReceiveMarqueeData(CMD_Game.CMD_GR_Message2 message){
		String text = message.szMessage;
		int textColor = message.dwColor;
		marqueeBar.addItem(text, textColor, message.nDelay);
	}
	
	private void showChatMessage(final String msg, final int uid){
		// Posted because chat can come from the network thread. During play it goes to the seat
		// bubble; otherwise the start page shows it.
		post(new Runnable() {
			@Override
			public void run() {
				RuntimeData.log("chat", "uid %d | gamePlaying %b", uid, gamePlaying);
				if(gamePlaying){
					RuntimeData.log("chat", "topuid %d | myuid %d", topPlayer.getUid(), myselfPlayer.getUid());
					if(uid == topPlayer.getUid()){
						topPlayer.setChatMessage(msg);
					}else if(uid == myselfPlayer.getUid()){
						myselfPlayer.setChatMessage(msg);
					}
				}else {
					gameStart.onReceiveChatMessage(msg, uid);
				}
			}
		});
	}
	
	private void changeTable() {
		// Drops the current top player from the info manager and the seat before the start page
		// performs its change-table click.
		int uid = topPlayer.getUid();
		PlayerInfoManager.getInstance().removeByUserID(uid);
		topPlayer.leaveTable(uid);
		gameStart.clickChange();
	}
	
	@Override
	public boolean onBack() {
		boolean consume = true;
		// During a running match, back asks for confirmation before exiting. Otherwise it closes
		// the first open panel (settings, room players, friends) and exits only when none is open;
		// the key is always consumed.
		if(matchPlaying){
			String msg = getResources().getString(R.string.alert_matching);
			String ok = getResources().getString(R.string.btn_ok);
			String back = getResources().getString(R.string.back);
			DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exitGameScene();
				}
			};
			DialogInterface.OnClickListener negtive = null;
			alert(msg, ok, positive, back, negtive);
		}else{
			if(setting != null && setting.isShowing()){
				setting.dismiss();
			}else if(roomPlayerPopup != null && roomPlayerPopup.isShowing()){
				roomPlayerPopup.dismiss();
			}else if(friendPanel != null && friendPanel.isShowing()){
				friendPanel.dismiss();
			}else{
				exitGameScene();
			}
		}
		return consume;
	}
	
	private void exitGameScene(){
		// Released first so that no message or command handled later can reach the views. The
		// target layout defaults to the room-choose screen.
		release();
		MahController controller = (MahController)MahController.getInstance();
		int backId = controller.getRoomChooseLayoutID();
		Bundle param = null;
		switch(gameType){
		case 1:
			controller.exitRoom();
			break;
		case 2:
			PlayerInfoManager.getInstance().clearTable();
			// A match still running is exited. A finished one clears its data, goes back to the
			// match layout and passes match_type so that screen can restore its tab.
			if(matchPlaying){
				matchPlaying = false;
				controller.exitMatch();
			}else{
				MatchPlayerInfoManager.getInstance().clearMatchingData();
				backId = controller.getMatchLayoutID();
				param = new Bundle();
				param.putInt("match_type", matchType);
				controller.leaveMatch();
			}
			break;
		}
		controller.requestMyInfo();
		controller.forward(backId, param);
	}
	
	@Override
	public void onUpdate() {
		gameStart.onUpdate();
		topPlayer.onUpdate();
		if(gameType == 2){
			updateMatchData();
		}else{
			// The pending uid is cleared before the request so a gage goes out only once;
			// requestToGage ignores 0.
			int uid = requestGageUid;
			requestGageUid = 0;
			requestToGage(uid);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(released)
			return;
		if(v == btnRefresh){
			connectRefresh(v);
			RuntimeData.onEvent(getContext(), "GameScene_btnRefresh");
		}else if(v == btnEgg){
			showEggToast();
		}else if(v == btnRoomPlayer){
			showRoomPlayerPanel();
		}else if(v == btnFriendPlayer){
			showFriendPanel();
		}else if(v == roomTitle){
			showRoomDescPopup();
		}
	}
	
	@Override
	public void onButtonClick(Button btn, int buttonId) {
		if(released)
			return;
		// Any game button cancels the idle back-timer. Button 1 starts and button 2 changes table;
		// both flip back to the start page first if a game was shown.
		cancelTask();
		switch (buttonId) {
		case 1:
			if(gamePlaying){
				flipToGameStart();
			}
			gameStart.clickStart();
			break;
		case 2:
			if(gamePlaying){
				flipToGameStart();
			}
			changeTable();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(MenuBar menu, View item, int id) {
		if(released)
			return;
		switch(id){
		case 1:
			MahController.getInstance().back();
			break;
		case 2:
			// Settings are inflated from the stub on first use, because a ViewStub can be inflated
			// only once.
			if(setting == null){
				ViewStub stub = (ViewStub)findViewById(R.id.setting);
				setting = new SettingPopup(stub.inflate());
			}
			setting.show();
			break;
		case 3:
			if(gamePlaying){
				// Toggling TG only works during play. With server TG the new state is also sent to
				// the room; otherwise it stays on the client.
				boolean tg = myselfPlayer.isTG()?false:true;
				if(RuntimeData.serverTG){//服务器拖管按钮
					myselfPlayer.setServerTG(tg);
					requestTG(tg);
				}else{ //客户端拖管按钮
					myselfPlayer.setClientTG(tg);
				}
			}
			break;
		case 4:
			// A new ChatPopup is made on each open, replacing the reference that release later
			// dismisses.
			chat = new ChatPopup(root);
			chat.setOnSendMessageListener(this);
			chat.show();
			break;
		case 5:
			connectRefresh(item);
			break;
		case 6:
			// Item 6 either writes the log capture or takes a screenshot, and opens the share
			// preview only when sharing is enabled and a picture path came back.
			if(RuntimeData.LOG_CATCH_ENABLE){
				RuntimeData.writeLogCat(getContext());
			}else {
				String picPath = ScreenShot.shoot((Activity) getContext(), root);
				if(RuntimeData.WEIBO_SHARE_ENABLE){
					String str = OnlineResource.getInstance()
							.getString(2, "camera");
					if(!TextUtils.isEmpty(picPath)){
						MahController.getInstance().showWeiboPreview(getContext(), str, picPath);
					}
				}
			}
			break;
		}
	}

	@Override
	public void onAction(BaseViewObject parent, UserCard userCard, int action) {
		UserBean bean = userCard.getUserBean();
		switch (action) {
		// Actions 1 and 2 add or delete the card's user as a friend. Action 4 closes the panel and
		// then invites (room player panel) or checks the friend's room (friend panel).
		case 1:
			MahController.getInstance().addFriend(bean.uidString, true);
			break;
		case 2:
			MahController.getInstance().delFriend(bean.uidString, true);
			break;
		case 4:
			if(parent instanceof BasePopupView){
				((BasePopupView)parent).dismiss();
			}else{
				parent.setVisibility(View.INVISIBLE);
			}
			if(parent == roomPlayerPopup){
				requestToInvite(bean);
			}else if(parent == friendPanel){
				checkFriendRoomAndRequestGage(bean);
			}
			break;
		default:
			break;
		}
	}
	
	private void checkFriendRoomAndRequestGage(UserBean bean){
		// isInGame packs a game id and a server id as gid * 1000 + serverId: for example 204017
		// gives gid 204 and serverId 17. Values of 0 or below mean not in a game.
		if(bean.isInGame <= 0) return;
		int gid = bean.isInGame / 1000;
		switch(gid){
		case 204:
			int serverId = bean.isInGame - gid * 1000;
			StationInfoBean info = 
					GameServerListManager.getInstance().getStationInfo(gid, serverId);
			if(info != null){
				switch(info.getStationType()){
				case 1:
					int currentRoom = MahController.getInstance().getCurrentRoomID();
					// Same room: the gage goes out at once. Another room: the uid is kept, the
					// room is entered, and onUpdate sends the gage there.
					if(currentRoom == serverId){
						requestToGage(bean.uid);
					}else{
						StationInfoBean info2 = GameServerListManager.getInstance()
								.getStationInfo(RuntimeData.GAME_KIND_ID, serverId);
						if(info2 != null){
							requestGageUid = bean.uid;
							MahController.getInstance().enterNormalRoom(info2.getStationid());
						}
					}
					break;
				case 2:
				case 3:
					String msg = getResources().getString(R.string.in_match);
					MahController.getInstance().showToast(msg);
					break;
				}
			}
			break;
		default:
			String msg = getResources().getString(R.string.in_game_notmatch);
			MahController.getInstance().showToast(msg);
			break;
		}
	}

	private void connectRefresh(View view){
		if(view != null){
			if(view != null){
				final View itemView = view;
				// The pressed view is disabled for 5000 ms so refresh cannot be pressed again at
				// once, and the reconnect request goes out right away.
				itemView.setEnabled(false);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if(itemView != null){
							itemView.setEnabled(true);
						}
					}
				}, 5000L);
			}
			MahController.getInstance().refreshRoomConnect();
		}
	}
	
	@Override
	public void onPowered() {
		// My power to act or my hand tap ends the opponent's turn display: the top seat's shown
		// tile is hidden and the circle is reset.
		topPlayer.hiddenPlayingMah();
		getCircleTimer().resetCircle();
	}
	
	@Override
	public void onMahHand(short mah) {
		topPlayer.hiddenPlayingMah();
		getCircleTimer().resetCircle();
	}

	@Override
	public void onDismiss() {
		// Runs when the GameEnd popup closes. In a normal room with TG on the scene exits;
		// otherwise the settlement delay ends and the A-kong check is turned back on.
		if(released)
			return;
		if(myselfPlayer.isTG() && gameType == 1){
			exitGameScene();
		}else{
			delayGameEndShow = false;
			myselfPlayer.setCheckAKong(true);
			switch(gameType){
			case 1:
				if(myselfPlayer.isTG()){
					exitGameScene();
				}else{
					// Normal room: the idle timer restarts, the start page returns, and the gold
					// egg appears 500 ms later.
					startReadyTask();
					flipToGameStart();
					getCircleTimer().hidden();
					postDelayed(new Runnable() {
						@Override
						public void run() {
							((MahController)MahController.getInstance()).showGoldEgg();
						}
					}, 500L);
				}
				break;
			case 2:
				// Match: a result held back during settlement is shown now; with no result the
				// next hand's view is shown.
				if(matchResult != 0){
					showMatchResult();
				}
				if(!matchResultShowing && matchResult == 0)
					showHandMahView();
				break;
			}
		}
	}
	
	private void showMatchResult(){
		// The three guards mean one dialog at a time and none during settlement. Results 1 and 3
		// go back when confirmed, and 2 continues with the next hand's view.
		if(!released && !matchResultShowing && !delayGameEndShow){
			gamePlaying = false;
			matchResultShowing = true;
			switch(matchResult){
			case 1:
				String ok = getResources().getString(R.string.btn_ok);
				String msg = matchLostString;
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						matchResultShowing = false;
						matchResult = 0;
						MahController.getInstance().back();
					}
				};
				alert(msg, ok, okListener, null, null);
				break;
			case 2:
				ok = getResources().getString(R.string.btn_ok);
				msg = getResources().getString(R.string.match_win);
				okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showHandMahView();
						matchResultShowing = false;
						matchResult = 0;
					}
				};
				alert(msg, ok, okListener, null, null);
				break;
			case 3:
				ok = getResources().getString(R.string.btn_ok);
				msg = getResources().getString(R.string.match_champion, 
						Utils.formatGold(matchResultGold, getResources()));
				okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						matchResultShowing = false;
						matchResult = 0;
						MahController.getInstance().back();
					}
				};
				alert(msg, ok, okListener, null, null);
				break;
			default:
				matchResultShowing = false;
				matchResult = 0;
				break;
			}
		}
	}
	
	private void receiveLoadParam(Bundle bundle){
		// The launch bundle picks the mode. In a normal room an optional "uid" asks to gage that
		// friend at once.
		gameType = bundle.getInt("game_type", 1);
		gameStart.setGameType(gameType);
		if(gameType == 1){
			textBase.setBackgroundDrawable(null);
            if(bundle.containsKey("uid")){
            	int friendUid = bundle.getInt("uid");
            	requestToGage(friendUid);
            }
		}else{
			// Match mode goes straight to the play page with the room buttons hidden; match_start
			// defaults to true and matchType 3 starts the countdown.
			matchPlaying = bundle.getBoolean("match_start", true);
			matchType = bundle.getInt("match_type");
			btnEgg.setVisibility(View.INVISIBLE);
			btnRoomPlayer.setVisibility(View.INVISIBLE);
			btnFriendPlayer.setVisibility(View.INVISIBLE);
			flipToGamePlay();
			showHandMahView();
			setRoomLogo();
			if(matchType == 3){
				int time = MatchPlayerInfoManager.getInstance().getFinishTime();
				startMatchCD(time);
			}
			updateMatchData();
			textBase.setBackgroundResource(R.drawable.base_point_bg);
		}
		log("receive param:gameType=" + gameType +", matchType=" + matchType);
	}
	
	@Override
	public void onReceiveCmd(int cmdType, final int cmdValue, final Bundle cmdObj) {
		// Type 20001 commands are posted to the UI thread before doCmd. Type 20003 runs doMatchCmd
		// on the calling thread, which posts its own UI work. Other types are ignored.
		if(cmdType == 20001){
			post(new Runnable() {
				@Override
				public void run() {
					doCmd(cmdValue, cmdObj);
				}
			});
		}else if(cmdType == 20003){
			doMatchCmd(cmdValue, cmdObj);
		}
	}

	@Override
	public void onReceiveMessage(final Object data) {
		if(released)
			return;
		if(data != null){
			// Tax is only stored and chat is passed on directly; every other non-null message is
			// posted to doMessage on the UI thread.
			if(data instanceof CMD_Mah.CMD_S_Tax){
				tax = (CMD_Mah.CMD_S_Tax)data;
			}else if(data instanceof GlobalFrame.CMD_GF_UserChat){
				onReceiveChatMessage((GlobalFrame.CMD_GF_UserChat) data);
			}else{
				post(new Runnable() {
					@Override
					public void run() {
						doMessage(data);
					}
				});
			}
		}
	}
	
	private void doMessage(Object data){
		// released is checked again under the lock because the post may run after release; message
		// classes not listed are ignored.
		synchronized (lock) {
			if(released)
				return;
			if(data instanceof CMD_Mah.CMD_S_StatusPlay){
				gsPlay();
			}else if(data instanceof CMD_Mah.CMD_S_StatusFree){
				gameFree((CMD_Mah.CMD_S_StatusFree) data);
			}else if(data instanceof CMD_Mah.CMD_S_BasePoint){
				basePoint((CMD_Mah.CMD_S_BasePoint) data);
			}else if(data instanceof CMD_Mah.CMD_S_BasePointEx){//扩展底注
				basePoint((CMD_Mah.CMD_S_BasePointEx) data);
			}else if(data instanceof CMD_Mah.CMD_S_DYNAMIC){//动态底
                basePoint((CMD_Mah.CMD_S_DYNAMIC)data);
            }else if(data instanceof CMD_Mah.CMD_S_Banker){
				banker((CMD_Mah.CMD_S_Banker) data);
			}else if(data instanceof CMD_Mah.CMD_S_GameDice){
				gameDice((CMD_Mah.CMD_S_GameDice) data);
			}else if(data instanceof CMD_Mah.CMD_S_HandMah){
				handMah((CMD_Mah.CMD_S_HandMah) data);
			}else if(data instanceof CMD_Mah.CMD_S_ActionPower){
				actionPower((CMD_Mah.CMD_S_ActionPower) data);
			}else if(data instanceof CMD_Mah.CMD_S_PlayingMah){
				playingMah((CMD_Mah.CMD_S_PlayingMah) data);
			}else if(data instanceof CMD_Mah.CMD_S_PlayedMah){
				playedMah((CMD_Mah.CMD_S_PlayedMah) data);
			}else if(data instanceof CMD_Mah.CMD_S_ComboMah){
				comboMah((CMD_Mah.CMD_S_ComboMah) data);
			}else if(data instanceof CMD_Mah.CMD_S_ActionType){
				actionType((CMD_Mah.CMD_S_ActionType) data);
			}else if(data instanceof CMD_Mah.CMD_S_TingState){
				tingState((CMD_Mah.CMD_S_TingState) data);
			}else if(data instanceof CMD_Mah.CMD_S_Clock){
				clock((CMD_Mah.CMD_S_Clock) data);
			}else if(data instanceof CMD_Mah.CMD_S_MingMah){
				mingMah((CMD_Mah.CMD_S_MingMah) data);
			}else if(data instanceof CMD_Mah.CMD_S_GameEnd){
				gameEnd((CMD_Mah.CMD_S_GameEnd) data);
			}else if(data instanceof CMD_Mah.CMD_S_WallMah){
                wallMah((CMD_Mah.CMD_S_WallMah) data);
			}else if(data instanceof CMD_Mah.CMD_S_TuoGuan){
                tuoGuan((CMD_Mah.CMD_S_TuoGuan)data);
            }else if(data instanceof CMD_Game.CMD_GR_Message2){
            	onReceiveMarqueeData((CMD_Game.CMD_GR_Message2) data);
            }
		}
	}
	
	private void doCmd(int cmd, Bundle bundle){
		synchronized (lock) {
			if(released)
				return;
			switch(cmd){
			// The command's keys pick the path: chair and uid together are a join or leave, chair
			// alone refreshes that seat, and uid alone refreshes by user.
			case 10010://收到用户状态变化
				boolean hasChairKey = bundle.containsKey("chairid");
				boolean hasUidKey = bundle.containsKey("uid");
				if(hasChairKey && hasUidKey){
					int chair = bundle.getInt("chairid");
					int uid = bundle.getInt("uid");
					updatePlayerInfo(chair, uid);
				}else if(hasChairKey){
					int chairId = bundle.getInt("chairid");
					updatePlayerInfoByChair(chairId);
				}else if(hasUidKey){
					int uid = bundle.getInt("uid");
					updatePlayerInfoByUid(uid);
				}
				break;
			case 10011:
				receiveLoadParam(bundle);
				break;
			case 10012:
				// Commands 10012 and 10013 both leave the scene the same way.
				exitGameScene();
				break;
			case 10013:
				exitGameScene();
				break;
			case 10014:
				kickStatus = true;
				break;
			case 10015:
				// Refreshes whichever of the two panels is open, trying the room player panel
				// first.
				if(roomPlayerPopup != null && roomPlayerPopup.isShowing()){
					roomPlayerPopup.updateUserCard();
				}else if(friendPanel != null && friendPanel.isShowing()){
					friendPanel.updateFriend();
				}
				break;
			case 10016:
				if(roomPlayerPopup != null && roomPlayerPopup.isShowing()){
					roomPlayerPopup.updateList();
				}
				break;
			case 10020:
				myselfPlayer.setOffline();
				break;
			}
		}
	}
	
	/**
	 * 比赛专用
	 */
	private void doMatchCmd(int cmd, Bundle bundle){
		if(released)
			return;
		// The result dialog is queued only when none is already open. It is also held back during
		// match settlement, where onDismiss shows it later.
		boolean needShowResult = false;
		switch(cmd){
		case 600:
			if(bundle != null && bundle.isEmpty() == false){
				int ret = bundle.getInt("ret", -1);
				long value = bundle.getLong("value", 0);
				// ret 5 keeps the value as the champion gold used by result 3; ret 9 restarts the
				// countdown with the value in seconds.
				switch(ret){
				case 5:
					matchResultGold = value;
					break;
				case 9:
					startMatchCD((int)value);
					break;
				}
			}
			break;
		case 603:
			matchResult = 2;
			if(!matchResultShowing)
				needShowResult = true;
			else needShowResult = false;
			break;
		case 610:
			// Command 610 marks me as lost and builds the text with the opponent's nick. Command
			// 611 marks the opponent as lost. Both end matchPlaying.
			MatchPlayerInfoManager.getInstance().setPlayerLost(myselfPlayer.getUid());
			matchLostString = getResources().getString(R.string.match_lost,
					topPlayer.getStrNick());
			matchResult = 1;
			matchPlaying = false;
			if(!matchResultShowing)
				needShowResult = true;
			else needShowResult = false;
			break;
		case 611:
			MatchPlayerInfoManager.getInstance().setPlayerLost(topPlayer.getUid());
			matchResult = 3;
			matchPlaying = false;
			if(!matchResultShowing)
				needShowResult = true;
			else needShowResult = false;
			break;
		case 612:
		case 613:
			log("更新比赛用户列表");
			if(gameType == 2){
				// 612 always refreshes the match list; 613 refreshes it only while no final result
				// (1 or 3) is recorded.
				if(cmd != 613 || 
						(matchResult != 3 && matchResult != 1)){
					post(new Runnable() {
						@Override
						public void run() {
							updateMatchData();
						}
					});
				}
			}
			break;
		}
		if(needShowResult && !delayGameEndShow){
			post(new Runnable() {
				@Override
				public void run() {
					showMatchResult();
				}
			});
		}
	}
	
	private void updateMatchData(){
		// Challenge matches (matchType 2) show no list. matchType 3 before the finals also shows
		// the round, hidden when it is 0 or less.
		if(matchType == 2)
			return;
		MatchPlayerInfoManager mpm = MatchPlayerInfoManager.getInstance();
		if(matchType == 3 && !isMatchFinals){
			PlayerInfo myinfo = mpm.getMyInfo();
			int round = myinfo._UserData.nRoundID;
			if(round > 0){
				String text = getResources().getString(R.string.match_round, round);
				matchRound.setText(text);
				matchRound.setVisibility(View.VISIBLE);
			}else{
				matchRound.setVisibility(View.INVISIBLE);
			}
		}
		PlayerInfo topInfo = 
				PlayerInfoManager.getInstance().getUserInfoByUserID(topPlayer.getUid());
		// Makes sure the current opponent is in the matching list before the adapter reads it.
		mpm.checkOrAddFromMatchingList(topInfo);
		ArrayList<PlayerInfo> list = mpm.getMatchingList();
		// The adapter is made once and the list is made visible then; later calls swap in the new
		// list and notify.
		if(matchAdapter == null){
			matchAdapter = new MatchAdapter(list);
			matchList.setVisibility(View.VISIBLE);
			matchList.setAdapter(matchAdapter);
		}else{
			matchAdapter.playerList = list;
			matchAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * 比赛倒计时
	 * @param time 剩余秒数，0表示进入决赛
	 */
	private void startMatchCD(int time) {
		// Negative times are ignored. 0 switches to the finals label and removes the countdown
		// messages.
		if(time >= 0){
			if(time == 0){
				isMatchFinals = true;
				matchTimeCD.setText(R.string.match_finals);
				matchRound.setVisibility(View.INVISIBLE);
				if(handler != null){
					handler.removeMessages(1);
				}
			}else{
				if(handler == null){
					// One Handler drives the countdown: each message shows the remaining seconds
					// and posts the next one a second later until the count reaches 0.
					handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if(!isMatchFinals){
								int cd = msg.arg1;
								String text = "";
								// For example cd 125 gives minute 2 and second 5 and shows
								// ":2分5秒"; cd 120 shows ":2分钟", and cd 45 shows ":45秒".
								int minute = cd / 60;
								int second = cd - minute * 60;
								if(minute > 0 && second>0){
									text = String.format(":%d分%d秒", minute, second);
								}else if(minute > 0 && second ==0){
									text = String.format(":%d分钟", minute);
								}else if(minute == 0 && second > 0){
									text = String.format(":%d秒", second);
								}
								if(!isMatchFinals){
									matchTimeCD.setText(text);
									if(--cd > 0){
										Message message = Message.obtain(handler, 1);
										message.arg1 = cd;
										handler.sendMessageDelayed(message, 1000L);
									}
								}
							}
						}
					};
				}else{
					// Removing pending messages keeps just one countdown chain running when the
					// time is restarted.
					handler.removeMessages(1);
				}
				Message messsage = Message.obtain(handler, 1);
				messsage.arg1 = time;
				messsage.sendToTarget();
			}
			matchTimeCD.setVisibility(View.VISIBLE);
		}
	}
	
	private void gsPlay(){
		// Restoring a game already running: the play layout and both hands are shown without the
		// dice animation.
		log("场景恢复");
		showGameLayout();
		showHandMahView();
	}
	
	private void wallMah(CMD_Mah.CMD_S_WallMah wall){
        getCircleTimer().mahCountLeft(wall.nWall);
    }
	
	private void tuoGuan(CMD_Mah.CMD_S_TuoGuan tg){
	    log("托管");
	    int myChair =
	            PlayerInfoManager.getInstance().getMyChairID();
	    // bTuoGuan is indexed by chair, so only chairs 0 and 1 are read.
	    if(myChair < 0 || myChair > 1)
	        return;
	    boolean isTG = tg.bTuoGuan[myChair];
	    myselfPlayer.receiveTGState(isTG);
    }
	
	private void gameFree(CMD_Mah.CMD_S_StatusFree free){
		log("空闲");
		// The free state brings back the start buttons and the idle timer only while no game is
		// shown.
		if(!gamePlaying){
			gameButton.show();
			startReadyTask();
		}
	}
	
	private void basePoint(CMD_Mah.CMD_S_DYNAMIC base){
	    log("动态底");
        // Each of the three base messages redraws only when the value changed, through
        // basePoint(int).
        if(basePoint != base.wBasePoint)
            basePoint(base.wBasePoint);
    }
	
	private void basePoint(CMD_Mah.CMD_S_BasePoint base){
		log("底注");
		if(basePoint != base.wBasePoint)
			basePoint(base.wBasePoint);
	}
	
	private void basePoint(CMD_Mah.CMD_S_BasePointEx base){
		log("底注Ex");
		if(basePoint != base.wBasePoint)
			basePoint(base.wBasePoint);
	}
	
	private void basePoint(int base){
		String string = getResources().getString(
				R.string.mah_base, Utils.formatGold(base, getResources()));
		int color = getResources().getColor(R.color.base);
		// Colour bands around the room's base bet: with basePointInit 100, a base of 1000 or more
		// is gold, 500 to 999 is milk, and anything lower keeps the base colour.
		if(base >= basePointInit * 10){
			color = getResources().getColor(R.color.gold);
		}else if(base >= basePointInit * 5){
			color = getResources().getColor(R.color.milk);
		}
		basePoint = base;
		textBase.setText(string);
		textBase.setTextColor(color);
		// The label is left hidden here; showHandMahView makes it visible with its animation. The
		// start page gets the same text.
		textBase.setVisibility(View.INVISIBLE);
		
		gameStart.setBasePoint(string);
	}
	
	private void banker(CMD_Mah.CMD_S_Banker bank){
		log("庄家");
		// Marks the banker's seat and clears the mark on the other seat.
		BasePlayer player = getPlayer(bank.nBanker);
		if(player != null){
			player.setBanker(true);
			if(player == topPlayer){
				myselfPlayer.setBanker(false);
			}else if(player == myselfPlayer){
				topPlayer.setBanker(false);
			}
		}
	}
	
	private void gameDice(final CMD_Mah.CMD_S_GameDice dice){
		RuntimeData.log("GameScene", "骰子:dice1=%d,dice2=%d", dice.nDice1, dice.nDice2);
		// Only the first dice before play counts: it asks for the protocol version and switches
		// layout. In a normal room the dice wait for the flipper's in-animation duration.
		if(!gamePlaying){
			((MahController)MahController.getInstance()).requesetProtocolVersion();
			showGameLayout();
			if(gameType == 1){
				postDelayed(new Runnable() {
					@Override
					public void run() {
						startDiceAnimation(dice);
					}
				}, flipper.getInAnimation().getDuration());
			}
		}
	}
	
	private void startDiceAnimation(final CMD_Mah.CMD_S_GameDice dice) {
		RuntimeData.log("GameScene", "开始骰子动画");
		if(gameType == 2){
			RuntimeData.log("GameScene", "比赛时，不需要骰子动画");
			showHandMahView();
		}else{
			Resources res = getResources();
			AnimationDrawable rotate1 = 
					Utils.createAnimationDrawableFromXml(res, R.anim.dice1_rotate);
			AnimationDrawable rotate2 = 
					Utils.createAnimationDrawableFromXml(res, R.anim.dice2_rotate);
			if(rotate1 != null && rotate2 != null){
				// The translate starts at minus the layout's own left and top, so the dice fly in
				// from the parent's top-left corner to their place over 1500 ms.
				int left = diceLayout.getLeft();
				int top = diceLayout.getTop();
				TranslateAnimation animation = 
						new TranslateAnimation(0F - left, 0F, 0F - top, 0F);
				animation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
				animation.setDuration(1500L);
				animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						Drawable d1 = dice1.getBackground();
						if(d1 instanceof AnimationDrawable) ((AnimationDrawable) d1).stop();
						Drawable d2 = dice2.getBackground();
						if(d2 instanceof AnimationDrawable) ((AnimationDrawable) d2).stop();
						
						// The final faces stay for 1000 ms before hiding; a face id of 0 hides
						// them at once. The hands are shown either way.
						int res1 = MahImageManager.getDiceResId(dice.nDice1);
						int res2 = MahImageManager.getDiceResId(dice.nDice2);
						
						if(res1 != 0 && res2 != 0){
							dice1.setBackgroundResource(res1);
							dice2.setBackgroundResource(res2);
							postDelayed(new Runnable() {
								@Override
								public void run() {
									diceLayout.setVisibility(View.INVISIBLE);
								}
							}, 1000L);
						}else{
							diceLayout.setVisibility(View.INVISIBLE);
						}
						showHandMahView();
					}
				});
				dice1.setBackgroundDrawable(rotate1);
				dice2.setBackgroundDrawable(rotate2);
				diceLayout.startAnimation(animation);
				diceLayout.setVisibility(View.VISIBLE);
				rotate1.start();
				rotate2.start();
			}
		}
	}
	
	private void handMah(CMD_Mah.CMD_S_HandMah hand){
		log("手牌");
		showGameLayout();
		// Tile counts are indexed by chair 0 and 1 and mapped to the top or own seat; a count of 0
		// is skipped.
		int topChair = PlayerInfoManager.getInstance().
				findChairIDFromViewID(1);
		int myChair = PlayerInfoManager.getInstance().getMyChairID();
		for (int i = 0; i < 2; i ++) {
			int mahCount = hand.nCount[i];
			if(mahCount == 0) continue;
			if(i == topChair){
				RuntimeData.log("GameScene", "top's handMah=%d", mahCount);
				topPlayer.setHandMah(hand.bMah, mahCount);
			}else if(i == myChair){
				RuntimeData.log("GameScene", "my's handMah=%d", mahCount);
				myselfPlayer.setHandMah(hand.bMah, mahCount);
				// Receiving my own hand may raise a status-bar notification while the app is in
				// the background.
				checkStatusAndNotify();
			}
		}
	}
	
	private void actionPower(CMD_Mah.CMD_S_ActionPower power){
		RuntimeData.log("GameScene", "actionPower=%d, canPlay=%b", power.dwActionType, power.bCanPlay);
		myselfPlayer.setActionPower(power);
		checkStatusAndNotify();
	}
	
	private void playingMah(CMD_Mah.CMD_S_PlayingMah play){
		log("打出的牌");
		BasePlayer player = getPlayer(play.nChair);
		if(player != null){
			if(player != myselfPlayer){
				myselfPlayer.setOtherPlayingMah(play.bMah);
				myselfPlayer.hiddenPlayingMah();
			}else{
				topPlayer.hiddenPlayingMah();
			}
			player.setPlayingMah(play.bMah);
		}
	}
	
	private boolean canNotification(){
		return  (myselfPlayer.isMahActive()||myselfPlayer.isActionShow()) &&
				MahController.getInstance().isLifeCycleBackground();
	}
	
	private String getNotificationContent(){
		String string = "";
		// Text depends on gameType and then matchType; combinations not listed give an empty
		// string.
		switch(gameType){
		case 1:
			string = getResources().getString(R.string.status_bar_content_normal);
			break;
		case 2:
			switch(matchType){
			case 2:
				int matchId = MatchPlayerInfoManager.getInstance().getMatchId();
				string = getResources().getString(
						R.string.status_bar_content_match_challenge, matchId);
				break;
			case 1:
				matchId = MatchPlayerInfoManager.getInstance().getMatchId();
				string = getResources().getString(
						R.string.status_bar_content_match_day, matchId);
				break;
			case 3:
				string = getResources().getString(R.string.status_bar_content_match_week);
				break;
			}
			break;
		}
		return string;
	}
	
	private void checkStatusAndNotify(){
		if(canNotification()){
			log("notification");
			String title = getResources().getString(R.string.status_bar_title_playingmah);
			String content = getNotificationContent();
			String ticker = title;
			MahController.getInstance().showNotification(ticker, title, content);
		}
	}
	
	private void playedMah(CMD_Mah.CMD_S_PlayedMah played){
		log("出过的牌");
		for(int i=0; i < 2; i++){
			BasePlayer player = getPlayer(i);
			if(player != null){
				int count = played.nCount[i];
				// Only counts from 1 to 19 are copied, into a new array of exactly that length,
				// before it goes to the seat.
				if(count > 0 && count <= 19){
				    short[] mah = new short[count];
		            System.arraycopy(played.bMah[i], 0, mah, 0, count);
					player.setOutMah(mah);
				}else log("playedMah count is invalid");
			}
		}
	}
	
	private void comboMah(CMD_Mah.CMD_S_ComboMah combo){
		log("组合牌");
		for(int i=0; i < 2; i++){
			BasePlayer player = getPlayer(i);
			if(player != null){
				int count = combo.nCount[i];
				// Seats with a count of 0 or less keep their combos; others get the raw array and
				// the count.
				if(count <= 0){
					RuntimeData.log("GameScene", "comboMah count is zero, chair=%d", i);
				}else{
					RuntimeData.log("GameScene", "comboMah count=%d,chair=%d", count, i);
					player.setComboMah(combo.bMah[i], count);
				}
			}
		}
	}
	
	private void actionType(CMD_Mah.CMD_S_ActionType actionType){
		RuntimeData.log("GameScene", "actionType=%d, chair=%d", actionType.dwActionType, actionType.nChair);
		int myChair = PlayerInfoManager.getInstance().getMyChairID();
		int topChair = PlayerInfoManager.getInstance().findChairIDFromViewID(1);
		// The opponent's action type is mapped to a sound and an animation index. Types not listed
		// return without either, and 256 also turns off my A-kong check.
		if(actionType.nChair == topChair){
			int actionSound = 0;
			int actionAnim = 0;
			switch(actionType.dwActionType){
			case 1:
			case 2:
			case 4:
				actionSound = 1;
				actionAnim = 1;
				break;
			case 8:
				actionSound = 2;
				actionAnim = 2;
				break;
			case 16:
			case 32:
			case 64:
				actionSound = 3;
				actionAnim = 3;
				break;
			case 256:
				actionSound = 4;
				myselfPlayer.setCheckAKong(false);
				break;
			case 512:
				actionAnim = 4;
				break;
			default: return;
			}
			SoundManager sm = MahSoundManager.getInstance();
			if(sm != null) ((MahSoundManager)sm).playAction(actionSound, topPlayer.isMale());
			if(mahAnimation != null) mahAnimation.startAnimation(actionAnim);
		}else if(actionType.nChair == myChair){
			if(actionType.dwActionType == 256 &&
					(myselfPlayer.isTing() || myselfPlayer.isTG())){
				SoundManager sm = MahSoundManager.getInstance();
				if(sm != null) ((MahSoundManager)sm).playAction(4, myselfPlayer.isMale());
			}
		}
	}
	
	private void tingState(CMD_Mah.CMD_S_TingState ting){
		log("听牌");
		boolean hasTing = false;
		for(int i=0; i < 2; i++){
			BasePlayer player = getPlayer(i);
			// A chair with no seat view stops the loop. Animation 4 plays once if any seat is in
			// ting.
			if(player == null) return;
			if(ting.bState[i]){
				if(player == topPlayer) getCircleTimer().onUpTing();
				else getCircleTimer().onDownTing();
				hasTing = true;
			}
			player.setTing(ting.bState[i]);
		}
		if(mahAnimation != null && hasTing) 
			mahAnimation.startAnimation(4);
	}
	
	private void clock(CMD_Mah.CMD_S_Clock clock){
		RuntimeData.log("GameScene", "clock id=%d,value=%d", clock.nID, clock.nSec);
		// Only positive seconds for clock ids 0 and 1 drive the circle, on the side of the chair's
		// seat.
		if(clock.nSec > 0){
			switch(clock.nID){
			case 0:
			case 1:
				BasePlayer player = getPlayer(clock.nChair);
				if(player == topPlayer) getCircleTimer().onUpTurn(clock.nSec);
				else if(player == myselfPlayer) getCircleTimer().onDownTurn(clock.nSec);
				break;
			}
		}
	}
	
	private void mingMah(CMD_Mah.CMD_S_MingMah mm){
		log("最后的明牌");
		PlayerInfoManager pim = PlayerInfoManager.getInstance();
		PlayerInfo myInfo = pim.getMyUserInfo();
		// Unless looking on, my status is set to 2 locally; the top seat's revealed tiles are read
		// at its chair index.
		if(myInfo != null){
		    if(!myInfo.isLookon())
		        myInfo._UserStatus.cbUserStatus = 2;
		}
		int chair = pim.findChairIDFromViewID(1);
		if(chair >= 0){
            short[] mah = mm.bMah[chair];
            int count = mm.nCount[chair];
            topPlayer.setMingMah(mah, count);
            myselfPlayer.showMingMah(false);
		}
	}
	
	private void gameEnd(CMD_Mah.CMD_S_GameEnd end){
		log("结算");
		// In a match delayGameEndShow is set before dismissPop, so the GameEnd popup stays up and
		// result dialogs wait until it is dismissed.
		gamePlaying = false;
		delayGameEndShow = (gameType == 2);
		dismissPop();
		getCircleTimer().resetCircle();
		myselfPlayer.hiddenPlayingMah();
		topPlayer.hiddenPlayingMah();
		GameEnd gameEnd = getGameEnd();
		gameEnd.setAutoDismiss(delayGameEndShow);
		if(gameType == 1){
			// The camera button is off in TG and in matches. End types 3 and 4 mark my seat or the
			// top seat as the winner.
			gameEnd.setCameraEnable(myselfPlayer.isTG()?false:true);
		}else gameEnd.setCameraEnable(false);
		gameEnd.setGameEnd(end, tax);
		gameEnd.show();
		int entType = end.endType;
		switch(entType){
		case 3:
			myselfPlayer.setVictory(true);
			break;
		case 4:
			topPlayer.setVictory(true);
			break;
		}
		
		if(PlayerInfoManager.getInstance().isMyLookon() && gameType == 1){
			topPlayer.kick();
		}
	}

	/**
	 * 第一次使用时再加载出来
	 */
	private GameEnd getGameEnd(){
		// Inflated once from its stub, registering this scene so onDismiss runs when it closes.
		if(gameEnd == null){
			ViewStub stub = (ViewStub)findViewById(R.id.gameEnd);
			gameEnd = new GameEnd(stub.inflate());
			gameEnd.setOnDismissListener(this);
		}
		return gameEnd;
	}
	
	/**
	 * 第一次使用时再加载出来
	 */
	private MahCircleTimer getCircleTimer(){
		// Inflated from its stub on first use, since a ViewStub can be inflated only once.
		if(circleTimer == null){
			ViewStub stub = (ViewStub)findViewById(R.id.circleTimer);
			circleTimer = new MahCircleTimer(stub.inflate());
		}
		return circleTimer;
	}
	
	private void alert(String msg, String okString, DialogInterface.OnClickListener okListener, 
			String cancelString, DialogInterface.OnClickListener cancelListener){
		// Buttons are added only for labels that are not empty. Any exception from create or show
		// is swallowed, so no dialog appears.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		builder.setTitle(R.string.app_name);
		builder.setMessage(msg);
		if(!TextUtils.isEmpty(okString))
			builder.setPositiveButton(okString, okListener);
		if(!TextUtils.isEmpty(cancelString))
			builder.setNegativeButton(cancelString, cancelListener);
		
		try{
			AlertDialog alert = builder.create();
			alert.show();
		}catch (Exception e) {
		}
	}

	private void showEggButton(){
		// Only during play in a normal room does the egg button show my win count.
		if(!gamePlaying)
			return;
		if(gameType == 1){
			PlayerInfo info = PlayerInfoManager.getInstance().getMyUserInfo();
			if(info != null){
				btnEgg.setVisibility(View.VISIBLE);
				btnEgg.setText(""+info._UserData.nWinCountGainEgg);
			}
		}
	}
	
	private void showGameLayout(){
		// Runs once per game. clear() must come before gamePlaying is set to true because it
		// resets that flag; cleared is then set false so the next clear() works.
		if(!gamePlaying){
			clear();
			dismissPop();
			menu.close();
			cleared = false;
			gamePlaying = true;
			gameStart.onFlipper();
			flipToGamePlay();
			getCircleTimer().show();
			if(gameType == 2){
				// forceDismiss is used because dismissGameEnd skips while delayGameEndShow is set.
				if(gameEnd != null && gameEnd.isShowing()){
					gameEnd.forceDismiss();
				}
				showHandMahView();
			}else{
				showEggButton();
				showGuideRefresh();
				showMyOfficialView();
				PlayerInfoManager pm = PlayerInfoManager.getInstance();
				pm.checkTable();
				if(pm.isMyLookon()){
					topPlayer.setKickEnable(true);
					MahController.getInstance().
						showToast(getResources().getString(R.string.mystatus_lookon));
				}else{
					topPlayer.setKickEnable(false);
				}
			}
		}
	}
	
	private void flipToGameStart(){
		// Page 0 is the start page and page 1 the play page. Going back shows the start buttons
		// and resets game state.
		if(flipper.getDisplayedChild() != 0){
			flipper.setDisplayedChild(0);
		}
		gameStart.onStart();
		gameButton.show();
		clear();
	}
	
	private void flipToGamePlay(){
		if(flipper.getDisplayedChild() != 1){
			flipper.setDisplayedChild(1);
		}
		gameButton.hidden();
	}
	
	private void showHandMahView(){
		topPlayer.showHandMahView();
		myselfPlayer.showHandMahView();
		// The base label animates in with a 1000 ms offset the first time it loads. It is skipped
		// for a base of 0 or while a result dialog is open.
		if(basePoint != 0 && !matchResultShowing){
			Animation animation = textBase.getAnimation();
			if(animation == null){
				animation = AnimationUtils.loadAnimation(getContext(), R.anim.accelerate);
				animation.setStartOffset(1000L);
			}
			textBase.startAnimation(animation);
			textBase.setVisibility(View.VISIBLE);
		}
	}
	
	private BasePlayer getPlayer(int chair){
		// View id 0 is my seat and 1 the top seat; any other id gives null, which callers skip.
		int viewId = PlayerInfoManager.getInstance().findViewIDFromChairID(chair);
		BasePlayer player = null;
		switch(viewId){
		case 0:
			player = myselfPlayer;
			break;
		case 1:
			player = topPlayer;
			break;
		}
		return player;
	}
	
	private void showEggToast(){
		PlayerInfo info = PlayerInfoManager.getInstance().getMyUserInfo();
		if(info != null){
			int c = info._UserData.nWinCountGainEgg;
			String text = String.format(btnEgg.getContext().getString(R.string.alert_egg), c);
			if(!TextUtils.isEmpty(text)){
				Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void showNotice(){
		StationInfoBean info = GameServerListManager.getInstance().
				getStationInfo(RuntimeData.stationID);
		// Shows the station notice and base bet name. Without station info the title is hidden;
		// gameStart still gets the possibly null info.
		if(info != null){
			String text = info.getNotice();
			if(!TextUtils.isEmpty(text)){
				Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
			}
			String name = info.getBaseBetName();
			roomTitle.setText(name);
		}else roomTitle.setVisibility(View.INVISIBLE);
		gameStart.setStationInfo(info);
		setRoomLogo();
	}
	
	private void showGuideRefresh(){
		// Shows when the preference is false or in DEBUG. It is made once and never queued twice
		// while showing; closing it stores the preference.
		if(!guideRefresh || RuntimeData.DEBUG){
			if(guideHand == null){
				ViewStub stub = (ViewStub)findViewById(R.id.guide_refresh);
				guideHand = new GuideHand(stub.inflate());
				guideHand.setText(R.string.guide_network);
				guideHand.setVisibility(View.INVISIBLE);
				guideHand.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						SharedPreferences sp = getContext().
								getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("guide_refresh", true);
						editor.commit();
					}
				});
			}else if(guideHand.isShowing())
				return;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					guideRefresh = true;
					guideHand.show();
				}
			}, 2000L);
		}
	}
	
	private void showMyOfficialView(){
		// Skipped when looking on or when the level name has not changed; the name and score
		// appear with a fade after 2000 ms.
		if(!PlayerInfoManager.getInstance().isMyLookon()){
			String levelName = myselfPlayer.getLevelName();
			if(TextUtils.equals(myOfficialName, levelName))
				return;
			else myOfficialName = levelName;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					Animation animation = myOfficial.getAnimation();
					if(animation == null)
						animation = AnimationUtils.loadAnimation(getContext(), R.anim.auto_fade);
					PlayerInfo info = PlayerInfoManager.getInstance().getMyUserInfo();
					int score = info._UserInfo.UserScoreInfo.lScore;
					myOfficial.setText(String.format("%s\n%d", myOfficialName, score));
					myOfficial.startAnimation(animation);
				}
			}, 2000L);
		}
	}
	
	private void showRoomDescPopup(){
		// The title is set only when the popup is first created.
		if(roomDescPopup == null){
			ViewStub stub = (ViewStub)findViewById(R.id.room_desc);
			roomDescPopup = new RoomDescPopup(stub.inflate());
			StationInfoBean info = GameServerListManager.getInstance().
					getStationInfo(RuntimeData.stationID);
			String s = info!=null? info.getBaseBetName():"";
			roomDescPopup.setTitle(s);
		}
		roomDescPopup.show();
	}
	
	private void showRoomPlayerPanel(){
		if(roomPlayerPopup == null){
			ViewStub stub = (ViewStub)findViewById(R.id.panel_stub);
			roomPlayerPopup = new RoomPlayerPopup(stub.inflate());
			roomPlayerPopup.setOnActionListener(this);
		}
		roomPlayerPopup.show();
	}
	
	private void showFriendPanel(){
		if(friendPanel == null){
			ViewStub stub = (ViewStub)findViewById(R.id.friend_stub);
			friendPanel = new FriendPanel(stub.inflate());
			friendPanel.setOnFriendActionListener(this);
			friendPanel.setChallengeAble(true);
			friendPanel.setSearchAble(false);
		}
		friendPanel.show();
	}
	
	private void setRoomLogo(){
		// Hidden first, so a matchType with no logo leaves it hidden.
		roomLogo.setVisibility(View.INVISIBLE);
		switch (gameType) {
		case 1:
			roomLogo.setImageResource(R.drawable.room_logo_normal);
			roomLogo.setVisibility(View.VISIBLE);
			break;
		case 2:
			switch (matchType) {
			case 1:
				roomLogo.setImageResource(R.drawable.room_logo_match);
				break;
			case 2:
				roomLogo.setImageResource(R.drawable.room_logo_challenge);
				break;
			case 3:
				roomLogo.setImageResource(R.drawable.room_logo_match_week);
				break;
			default:
				return;
			}
			roomLogo.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		release();
	}

	@Override
	public void onPause() {
		myselfPlayer.onPause();
		topPlayer.onPause();
		if(marqueeBar != null) marqueeBar.pause();
	}

	@Override
	public void onResume() {
		myselfPlayer.onResume();
		topPlayer.onResume();
		if(marqueeBar != null) marqueeBar.resume();
	}

	@Override
	public void onStop() {
		if(marqueeBar != null) marqueeBar.pause();
	}

	@Override
	public void onSendMessage(String message) {
		// Empty or null messages are dropped; sent ones also show on my own seat, since incoming
		// chat only shows the top player.
		if(message == null || message.length() == 0)
			return;
		MahController.getInstance().sendChat(message);
		showChatMessage(message, PlayerInfoManager.getInstance().getMyUserID());
	}
	
	private void showRequestProgress(){
		// Only while not playing. If reshowing the dialog throws, a new dialog is created.
		if(!gamePlaying){
			if(requestProgress == null){
				creatRequestProgress();
			}else if(!requestProgress.isShowing()){
				try{
					requestProgress.show();
				}catch(Exception e){
					creatRequestProgress();
				}
			}
		}
	}
	
	private void creatRequestProgress(){
		String title = getResources().getString(R.string.app_name);
		String message = getResources().getString(R.string.requesting);
		// The dialog can be cancelled, and cancelling clears the pending gage uid so onUpdate
		// sends nothing.
		requestProgress = ProgressDialog.show(getContext(), title, message, 
				false, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				requestGageUid = 0;
			}
		});
	}
	
	private void requestToInvite(UserBean bean){
		if(bean == null || bean.uid <= 0){
			log("requestToInvite fail for UserBean is invalid");
			return;
		}
		log("发起挑战uid="+bean.uid+", table="+bean.tableId+", chair="+bean.chairId);
		showRequestProgress();
		CMD_Game.CMD_GR_UserInviteReq req = new CMD_Game.CMD_GR_UserInviteReq();
		req.dwUserID = bean.uid;
		req.wTableID = bean.tableId;
		// The request asks for the seat opposite the target's: target chair 0 gives 1, and any
		// other chair gives 0. It is packed into 8 bytes.
		req.wChairID = bean.chairId==0?1:0;
        ByteBuffer buffer = 
                ByteBuffer.allocate(8);
        buffer.order(GlobalDef.BYTE_ORDER);
        req.serialize(buffer);
        int mainCmd = 2;
        int subCmd =301;
        MahController.getInstance().sendToRoom(mainCmd, subCmd,
                buffer.array(), 8);
	}

	private void requestToGage(int uid){
		if(uid <= 0)
			return;
		log("邀请好友uid=" + uid);
		
		showRequestProgress();
		// The uid alone is serialized into 4 bytes in GlobalDef byte order and sent with main 2,
		// sub 302.
		CMD_Game.CMD_GR_UserGage req = new CMD_Game.CMD_GR_UserGage();
		req.dwUserID = uid;
		ByteBuffer buffer = 
                ByteBuffer.allocate(4);
        buffer.order(GlobalDef.BYTE_ORDER);
        req.serialize(buffer);
        int mainCmd = 2;
        int subCmd =302;
        MahController.getInstance().sendToRoom(mainCmd, subCmd,
                buffer.array(), 4);
	}
	
	/**
	 * Static so it can be called without a scene. It sends only for chairs 0 and 1, as a 1-byte
	 * flag.
	 */
	public static void requestTG(boolean isTG){
	    RuntimeData.log("GameScene", "requestTG=%b", isTG);
        int myChair =
                PlayerInfoManager.getInstance().getMyChairID();
        if(myChair < 0 || myChair > 1)
            return;
        ByteBuffer buf = 
                ByteBuffer.allocate(1);
        CMD_Mah.CMD_C_TuoGuan tg = new CMD_Mah.CMD_C_TuoGuan();
        tg.bTuoGuan = isTG;
        tg.serialize(buf);
        int mainCmd = 100;
        int subCmd =59;
        MahController.getInstance().sendToRoom(mainCmd, subCmd,
                buf.array(), 1);
	}
	
	/**
	 * Feeds the match list from playerList, which updateMatchData swaps and then notifies.
	 */
	private class MatchAdapter extends BaseAdapter{
		ArrayList<PlayerInfo> playerList;
		LayoutInflater inflater;
		
		private MatchAdapter(ArrayList<PlayerInfo> playerList) {
			this.playerList = playerList;
			inflater = LayoutInflater.from(GameScene.this.getContext());
		}
		
		@Override
		public int getCount() {
			return playerList!=null?playerList.size(): 0;
		}
		@Override
		public Object getItem(int position) {
			return playerList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused: a recycled row is refilled and its colours set again for each
			// position.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_schedule_list, null);
			}
			PlayerInfo info = playerList.get(position);
			TextView nickText = (TextView)convertView.findViewById(R.id.nick);
			TextView goldText = (TextView)convertView.findViewById(R.id.gold);
			
			nickText.setText(info._UserData.szNickname);
			int uid = info._UserInfo.dwUserID;
			boolean lost = MatchPlayerInfoManager.getInstance().isLostMatch(uid);
			// Players out of the match get a grey nick and no gold; the others show gold in the
			// gold colour.
			if(lost){
				int color = getResources().getColor(R.color.gray);
				nickText.setTextColor(color);
				goldText.setText("");
			}else{
				goldText.setText(Utils.formatGold(info._UserInfo.UserScoreInfo.lGold, getResources()));
				int color = getResources().getColor(R.color.gold);
				nickText.setTextColor(color);
				goldText.setTextColor(color);
			}
			return convertView;
		}
	}
	
	/**
	 * Closes the popups before a game is shown; GameEnd stays open during match settlement.
	 */
	private void dismissPop(){
		dismissGameEnd();
		dismissFriendPanel();
		dismissRoomPlayerPopup();
		dismissRequestProgress();
	}
	
	private void dismissGameEnd(){
		if(gameEnd != null && !delayGameEndShow){
			gameEnd.dismiss();
		}
	}
	
	private void dismissFriendPanel(){
		if(friendPanel != null){
			friendPanel.dismiss();
		}
	}
	
	private void dismissRoomPlayerPopup(){
		if(roomPlayerPopup != null){
			roomPlayerPopup.dismiss();
		}
	}
	
	private void dismissRequestProgress(){
		if(requestProgress != null && requestProgress.isShowing()){
			requestProgress.dismiss();
		}
	}
	
	private static void log(String msg){
		RuntimeData.log(TAG, msg);
	}
	
	/**
	 * 倒计时，玩家太久没操作，返回大厅。
	 */
	private void startReadyTask(){
        // Only with CLIENT_TIMER. The previous task is replaced, and after TIME_READY the Timer
        // thread posts back() to the UI thread.
        if(RuntimeData.CLIENT_TIMER){
            cancelTask();
            
            task = new TimerTask() {
                @Override
                public void run() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            MahController.getInstance().back();
                        }
                    });
                }
            };
            getTimer().schedule(task, TIME_READY);
        }
	}
	
	private Timer getTimer(){
		// Made on demand because cancelTimer discards it, and a cancelled Timer cannot schedule
		// new tasks.
		if(timer == null) timer = new Timer();
		return timer;
	}
	
	private void cancelTask(){
		if(task != null){
			task.cancel();
			task = null;
		}
	}
	
	private void cancelTimer(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
}
