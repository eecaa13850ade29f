/*
 * Drives the room-choosing screen. When the layout is inflated it wires the buttons and the title
 * and marquee widgets, and it reveals quick start only once a station list and station info exist.
 * It may also offer a one-time rating prompt. Commands of type 20001 are deferred through post and
 * dispatched in doCmd, which refreshes the title, requests alms, re-runs initViewData or enters a
 * room. The friend and piggy popups are inflated lazily from ViewStubs. onBack closes a popup
 * first, and otherwise releases the scene and forwards home.
 */
package com.nortator.game.client.scene;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ProgressBar;

import com.nortator.R;
import com.nortator.core.tools.DateTool;
import com.nortator.definition.GlobalDef;
import com.nortator.game.GameServerListManager;
import com.nortator.game.PlayerInfoManager;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.bean.StationInfoBean;
import com.nortator.game.client.BaseViewObject;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.activity.ActivityUtil;
import com.nortator.game.client.bean.UserBean;
import com.nortator.game.client.config.OnlineConfig;
import com.nortator.game.client.font.FontManager;
import com.nortator.game.client.resource.OnlineResource;
import com.nortator.game.client.ui.FriendPanel;
import com.nortator.game.client.ui.MarqueeBar;
import com.nortator.game.client.ui.PiggyPopup;
import com.nortator.game.client.ui.TitleUserInfo;
import com.nortator.game.client.ui.UserCard;
import com.nortator.game.client.web.WebInterface;

import java.util.Vector;

/**
 * Implements two onClick overloads: the View one for the three buttons and the DialogInterface
 * one, which only the rating dialog's positive button reaches.
 */
public class RoomChooseScene extends BaseViewObject implements SceneInterface, View.OnClickListener, TitleUserInfo.OnTitleItemClickListener, UserCard.OnActionListener, DialogInterface.OnClickListener{
	private static final String TAG = "RoomChooseScene";
	
	protected Button btnBack;
	protected Button btnRecord;
	protected Button btnQuickStart;
	protected MarqueeBar marqueeBar;
	protected TitleUserInfo titleUserInfo;
	
	protected ProgressBar waiting;
	
	/**
	 * Set once by release and never cleared, so later release calls do nothing.
	 */
	protected boolean released;
	
	//团购窗口
	protected PiggyPopup piggyPopup;
	//好友列表
	protected FriendPanel friendPanel;
	
	public RoomChooseScene(View root) {
		super(root);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// A negative value makes onReceiveServerDomain and onReceiveValidServer ignore their
		// callbacks.
		serverIndex = -1;
		Typeface typeface = FontManager.getInstance().getWending();
		
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setTypeface(typeface);
		btnRecord = (Button)findViewById(R.id.btn_record);
		btnRecord.setTypeface(typeface);
		btnQuickStart = (Button)findViewById(R.id.btn_quick_start);
		// Stays hidden until initViewData finds stations and station info.
		btnQuickStart.setVisibility(View.INVISIBLE);
		btnQuickStart.setTypeface(typeface);
		btnBack.setOnClickListener(this);
		btnRecord.setOnClickListener(this);
		btnQuickStart.setOnClickListener(this);
		
		//玩家信息
		View titleRoot = findViewById(R.id.titleUserInfo);
		titleUserInfo = new TitleUserInfo(titleRoot);
		titleUserInfo.setOnItemClickListener(this);
		
		waiting = (ProgressBar)findViewById(R.id.waiting);
		View marqueeRoot = findViewById(R.id.marqueeBar);
		marqueeBar = new MarqueeBar(marqueeRoot);
		
		initViewData();
		// Runs after the views are bound because showCommentDialog needs the context.
		checkCommentRating();
		
		//检测更新
		OnlineResource.getInstance().updateResource();
	}
	
	/**
	 * Only ever shows the views, never hides them again; command 10018 runs it again after the
	 * station list changes.
	 */
	private void initViewData(){
		//房间列表
		Vector<GlobalDef.tagGameStation> list = GameServerListManager.getInstance().getGameStationList(RuntimeData.GAME_KIND_ID);
		if(null != list && !list.isEmpty()){
			// waiting is nulled by release, so it is checked here.
			if(null != waiting){
				waiting.setVisibility(View.INVISIBLE);
			}
			
			//是否快速开始
			if(GameServerListManager.getInstance().hasStationInfo()){
				btnQuickStart.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Compares the clicked view by identity with the cached buttons.
		if(v == btnQuickStart){
			quickStart();
		}else if(v == btnBack){
			GameController.getInstance().back();
		}else if(v == btnRecord){
			String uid = UserInfo.getInstance().getUid();
			String url = WebInterface.getFormatUrl("/hall/gameRecord.php?uid=%s", uid);
			ActivityUtil.showWebViewActivity(getContext(), url);
		}
	}
	
	@Override
	public void onTitleItemClick(View view, int buttonID) {
		// Button IDs other than 9, 2 and 7 are ignored.
		switch(buttonID){
		case 9:{
			//免费金币开关由在线配置决定
			if("on".equals(OnlineConfig.getString("freeGold"))){
				ActivityUtil.showFreeGoldActivity(getContext());
			}else{
				showPiggyPopup();
			}
		}break;
		case 2:{
			showFriendPanel();
		}break;
		case 7:{
			showPiggyPopup();
		}break;
		}
	}

	/**
	 * 添加/删除好友
	 */
	@Override
	public void onAction(BaseViewObject parent, UserCard userCard, int action) {
		UserBean userBean = userCard.getUserBean();
		
		// Action 1 adds the friend and 2 deletes it; any other action does nothing.
		switch (action) {
		case 1:
			GameController.getInstance().addFriend(userBean.uidString, true);
			break;

		case 2:
			GameController.getInstance().delFriend(userBean.uidString, true);
			break;
		}
	}

	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// "comment_rating" is the flag checkCommentRating reads. It is set before the market is
		// opened, so the prompt is not shown again even if the launch fails.
		SharedPreferences sp = getContext().getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("comment_rating", true);
		editor.commit();
		
		String uid = UserInfo.getInstance().getUid();
		String uuid = RuntimeData.UUID;
		WebInterface.getInstance().addScore(null, uuid, uid, 0);
		
		// If no installed app handles the market scheme, startActivity throws
		// ActivityNotFoundException and a toast is shown instead.
		Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			getContext().startActivity(intent);
			RuntimeData.onEvent(getContext(), "room_rating");
		}catch(ActivityNotFoundException e){
			String tip = getContext().getString(R.string.rating_fail);
			GameController.getInstance().showToast(tip);
			RuntimeData.onEvent(getContext(), "center_rating_fail");
		}
	}
	
	
	private void showFriendPanel() {
		// A ViewStub can be inflated only once, so the panel is built on first use and reused
		// afterwards.
		if(null == friendPanel){
			ViewStub stub = (ViewStub)findViewById(R.id.friend_stub);
			friendPanel = new FriendPanel(stub.inflate());
			friendPanel.setOnFriendActionListener(this);
			friendPanel.setChallengeAble(true);
		}
		
		friendPanel.show();
	}
	
	//团购
	private void showPiggyPopup() {
		// Cached for the same reason as friendPanel: the stub cannot be inflated twice.
		if (null == piggyPopup) {
			ViewStub stub = (ViewStub) findViewById(R.id.piggy);
			piggyPopup = new PiggyPopup(stub.inflate());
		}
		piggyPopup.show();
	}
	
	private void quickStart(){
		int stationID = findFixedStationID();
		// 0 is the "not found" value from findFixedStationID.
		if(stationID == 0){
			String tip = getContext().getString(R.string.quick_start_fail);
			GameController.getInstance().showToast(tip);
			return ;
		}
		
		GameController.getInstance().enterNormalRoom(stationID);
	}
	
	private int findFixedStationID(){
		// Picks the type-1 station with the highest gold limit that the player's gold strictly
		// exceeds. With 5000 gold and type-1 limits of 1000, 3000 and 8000 plus a type-2 limit of
		// 4000, it returns the 3000 station.
		int stationID = 0;
		
		final GameServerListManager gslm = GameServerListManager.getInstance();
		Vector<GlobalDef.tagGameStation> list = gslm.getGameStationList(RuntimeData.GAME_KIND_ID);
		if(null != list && !list.isEmpty()){
			long gold = UserInfo.getInstance().getGold();
			// Starts at 0, so a station whose limit is 0 is never chosen, because 0 < 0 fails.
			long fixedLimitGold = 0;
			for(GlobalDef.tagGameStation gameStation : list){
				int id = gameStation.wStationID;
				StationInfoBean infoBean = gslm.getStationInfo(id);
				// Negative gold skips every station and leaves the result at 0.
				if(null != infoBean && gold >= 0){
					//选择金币门槛最高且可进入的固定类型房间
					if(gold > infoBean.getGoldLimit() 
							&& infoBean.getStationType() == 1
							&& fixedLimitGold < infoBean.getGoldLimit()){
						fixedLimitGold = infoBean.getGoldLimit();
						stationID = id;
					}
				}
			}
		}
		
		return stationID;
	}

	/**
	 * Both onBack and onDestroy reach this method; the flag makes sure the marquee is released and
	 * onRelease runs only once.
	 */
	private void release(){
		if(!released){
			released = true;
			if(null != marqueeBar){
				marqueeBar.release();
				marqueeBar = null;
			}
			waiting = null;
			dimissPopup();
			onRelease();
		}
	}
	
	/**
	 * Hook for subclasses that runs at the end of the first release.
	 */
	protected void onRelease(){
		
	}
	
	/**
	 * Returns true when a popup consumed the back action. A showing piggy popup takes priority,
	 * and the friend panel is asked only when that popup is not showing.
	 */
	protected boolean dimissPopup(){
		boolean back = false;
		
		//游戏外团购窗口
		if(null != piggyPopup && piggyPopup.isShowing()){
			piggyPopup.dismiss();
			back = true;
		}else if(null != friendPanel){
			back = friendPanel.onBack();
		}
		
		return back;
	}
	
	protected int serverIndex;
	//解析域名
	private void onReceiveServerDomain(int serverId){
		// Resets serverIndex before the lookup, so only the first domain or valid-server callback
		// can enter a room, even if the lookup then fails. Nothing happens while
		// RuntimeData.addressIP is true.
		if(serverIndex >= 0 && !RuntimeData.addressIP){
			serverIndex = -1;
			
			RuntimeData.log(TAG, "onReceiveServerDomain serverId=%d", serverId);
			GameServerListManager gsl = GameServerListManager.getInstance();
			GlobalDef.tagGameServer server = gsl.findServerByServerID(RuntimeData.GAME_KIND_ID, serverId);
			if(null != server && null != server.szDomain){
				String domain = server.szDomain;
				final int port = server.wServerPort;
				GameController.getInstance().enterRoom(domain, port, server.wServerID);
			}
		}
	}
	
	private void onReceiveValidServer(int serverId){
		if(serverIndex >= 0 && !RuntimeData.addressIP){
			serverIndex = -1;
			
			int id = RuntimeData.GAME_KIND_ID;
			GameServerListManager gsl = GameServerListManager.getInstance();
			GlobalDef.tagGameServer server = gsl.findServerByServerID(id, serverId);
			// Takes the domain from the manager rather than server.szDomain; an empty result means
			// no room is entered.
			String domain = gsl.getDomainByServerID(id, serverId);
			if(null != server){
				if(!TextUtils.isEmpty(domain)){
					GameController.getInstance().enterRoom(domain, server.wServerPort, server.wServerID);
				}
			}
		}
	}
	
	private void checkCommentRating(){
		// The rating prompt is only considered for this source, and only until the
		// "comment_rating" flag is stored.
		if(TextUtils.equals(RuntimeData.SOURCE, "a_21")){
			SharedPreferences sp = getContext().getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
			boolean commentRating = sp.getBoolean("comment_rating", false);
			if(!commentRating){
				PlayerInfo myInfo = PlayerInfoManager.getInstance().getMyUserInfo();
				int win = myInfo._UserInfo.UserScoreInfo.lWinCount;
				// Fires at 10 wins and then at every multiple of 50 (50, 100, 150...). The win >=
				// 10 check keeps 0 wins out even though 0 % 50 == 0; 60 wins does not qualify.
				if(win >= 10 && (win == 10 || win%50 == 0)){
					showCommentDialog();
				}
			}
		}
	}
	
	private void showCommentDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.title_comment_rating);
		builder.setMessage(R.string.content_comment_rating);
		builder.setPositiveButton(R.string.btn_comment_rating, this);
		// Cancel only dismisses the dialog and stores no flag, so the prompt can return at the
		// next qualifying win count.
		builder.setNegativeButton(R.string.btn_cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public boolean onBack() {
		// Always returns true. One back press closes an open popup, and a later press releases the
		// scene and forwards to the home layout.
		if(!dimissPopup()){
			release();
			GameController con =  GameController.getInstance();
			con.forward(con.getHomeMapLayoutID());
		}
		
		return true;
	}

	@Override
	public void onUpdate() {
		RuntimeData.log(TAG, "onUpdate");
	}

	@Override
	public void onReceiveMessage(Object msg) {
		
	}

	@Override
	public void onReceiveCmd(int type, final int cmd, final Bundle bundle) {
		// Commands of any other type are dropped; cmd and bundle are final so the posted Runnable
		// can capture them.
		if(type == 20001){
			post(new Runnable() {
				
				@Override
				public void run() {
					doCmd(cmd, bundle);
				}
			});
		}
	}
	
	private void doCmd(int cmd, Bundle bundle){
		switch(cmd){
		case 10002:{
			titleUserInfo.update();
			// Alms are requested only below 1000 gold, and skipped when the stored uid and date
			// match today and the fetch count equals the max count.
			if(UserInfo.getInstance().getGold() < 1000){
				//请求赠送记录
				String date = "";
				String fetchUid = "";
				int fetchCount = -1;
				int maxCount = 0;
				
				//今天已经领取
				SharedPreferences sp = getContext().getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE);
				date = sp.getString("alms_fetch_date", "");
				fetchUid = sp.getString("alms_fetch_uid", "");
				fetchCount = sp.getInt("alms_fetch_count", -1);
				maxCount = sp.getInt("alms_fetch_maxcount", 0);
				
				// The "MM-dd" format has no year, so the same day in another year compares equal.
				String today = DateTool.getCurrentDateString("MM-dd");
				String uid = UserInfo.getInstance().getUid();
				if(!TextUtils.equals(fetchUid, uid) || !TextUtils.equals(date, today) || fetchCount != maxCount){
					GameController.getInstance().getAlms();
				}
			}
		}break;
		case 10008:
		case 10019:{
			// A missing "gold" key reads as 0, and the gold display is refreshed only for positive
			// values.
			int myWinPower = bundle.getInt("gold", 0);
			if(myWinPower > 0){
				titleUserInfo.updateGold();
			}
		}break;
		case 10003:{
			titleUserInfo.updateAvator();
		}break;
		case 10018:{
			initViewData();
		}break;
		case 10005:{
			// A missing "serverid" key reads as 0.
			int serverId = bundle.getInt("serverid");
			onReceiveValidServer(serverId);
		}break;
		case 10004:{
			int serverId = bundle.getInt("serverid");
			onReceiveServerDomain(serverId);
		}break;
		case 10015:{
			// The panel exists only after it has first been shown.
			if(null != friendPanel){
				friendPanel.updateFriend();
			}
		}break;
		}
	}

	@Override
	public void onPause() {
		if(null != marqueeBar){
			marqueeBar.pause();
		}
	}
	
	@Override
	public void onResume() {
		if(null != marqueeBar){
			marqueeBar.resume();
		}
	}
	
	/**
	 * Stopping pauses the marquee just like onPause; only onResume restarts it.
	 */
	@Override
	public void onStop() {
		if(null != marqueeBar){
			marqueeBar.pause();
		}
	}
	
	@Override
	public void onDestroy() {
		// Does nothing if onBack has already released the scene.
		release();
	}

	@Override
	public View getSystemView() {
		return root;
	}
	
	@Override
	public Bundle getForwardParam() {
		return null;
	}

}
