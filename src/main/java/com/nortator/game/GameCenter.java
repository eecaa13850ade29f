/*
 * Runs the client side of two framed TCP links: one to the hall for login, registration and server
 * lists, and one to a game room for sitting, scores, chat, match and frame messages. Each connect
 * call replaces the ClientHandler and MessageClient for its link and opens the link on a new
 * thread. Later, comparing a handler against the current handler fields decides which link a
 * callback belongs to in didReceiveMessage, onConnected and onDisconnected. Parsed records go into
 * the PlayerInfoManager, MatchPlayerInfoManager, GameServerListManager and UserInfo singletons
 * before Game is notified. The usual order is connectToHall, loginHall, then connectToRomm and
 * loginRoom; a hall logon-complete message closes the hall link.
 */
package com.nortator.game;

import cn.pelletia.nanive.crossplatform.StringUtil;
import com.nortator.definition.CMD_Game;
import com.nortator.definition.CMD_Plaza;
import com.nortator.definition.GlobalDef;
import com.nortator.definition.GlobalField;
import com.nortator.definition.GlobalFrame;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.bean.UserBean;
import com.nortator.net.ClientHandler;
import com.nortator.net.MessageClient;
import com.nortator.net.MessageReceiver;

import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;

public class GameCenter implements MessageReceiver {
	private static final String TAG = "GameCenter";// 日志TAG
	/**用来区别已经建立的游戏大厅连接*/
	private static  int HALL_COUNT = 0;
	/**用来区别已经建立的游戏房间连接*/
	private static  int ROOM_COUNT = 0;
	/**
	 * Set by a frame status message (main 101, sub 100) and read when the following scene message
	 * (sub 101) arrives, which passes its game status and look-on flag to Game; it stays null
	 * until the first status message and is cleared by release.
	 */
	private GlobalFrame.CMD_GF_Option curGameOption;				//游戏框架的配置

	/** 游戏大厅消息句柄 */
	private ClientHandler hallMessageHandler;
	/** 游戏房间消息句柄 */
	private ClientHandler roomMessageHandler;
	/** 游戏大厅连接对象 */
	private MessageClient hallConnection;
	/** 游戏房间连接对象 */
	private MessageClient roomConnection;
	/** 游戏中心 */
	private Game game;
	/** 主机地址 */
	private String host;
	/** 端口 */
	private int port;
	/** 需要起立的桌号 */
	private int standUpingTableId;

	/**
	 * Builds initial hall and room handlers so the isConnected checks have a handler to ask before
	 * any connect call; no connection object exists until connectToHall or connectToRomm runs. The
	 * static counters number handler descriptions across all instances, so each description is
	 * distinct.
	 */
	public GameCenter(Game game) {
		this.game = game;
		// RuntimeData.addressIP chooses between the two fixed host forms; setHost can replace the
		// choice before connectToHall.
		final String OFFICIAL_DOMAIN = RuntimeData.addressIP?"203.0.113.8":"game.example";//游戏的主ip或者域名
		host = OFFICIAL_DOMAIN;
		port = 9000;

		hallMessageHandler = new ClientHandler(this);
		// The post-increment uses the current count and then advances it, e.g. the first instance
		// gets description hall0 and leaves HALL_COUNT at 1.
		hallMessageHandler.setDescription("hall"+HALL_COUNT++);
		
		roomMessageHandler = new ClientHandler(this);
		
		roomMessageHandler.setDescription("room"+ROOM_COUNT++);
	}
	/**
	 * 释放游戏中心。一般是在销毁游戏的时候调用
	 */
	public void release(){
		// Both links are closed while the connection fields are still set; the closing itself runs
		// on background threads, so it may finish after the references below are dropped.
		disconnectRoom();
		disconnectHall();
		hallMessageHandler = null;
		roomMessageHandler = null;
		game = null;
		curGameOption = null;
	}

	/*
	 * 获得主机地址
	 */
	public String getHost() {
		return this.host;
	}

	/**
	 * 设置主机地址
	 * 
	 * @param host
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/*
	 * 获得主机端口
	 */
	public int getPort() {
		return this.port;
	}

	/**
	 * 设置主机端口
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 连接大厅
	 */
	public void connectToHall() {
		String address = host;
		// With RuntimeData.CONNECT_TO_TEST set, the fixed address replaces the configured host for
		// this call only; the host field is not changed.
		if(RuntimeData.CONNECT_TO_TEST){
			address = "192.168.0.98";//测试服
		}
		// The local host variable shadows the field so the thread below captures the address
		// chosen above.
		String host = address;
		int port = this.port;
		RuntimeData.log(TAG, "connect to hall %s : %d", host, port);
		// Any previous hall link is closed first so only one hall connection is held at a time.
		this.disconnectHall();
		
		//每次连接都重新创建handler,client
		hallMessageHandler = new ClientHandler(this);
		hallMessageHandler.setDescription("hall"+HALL_COUNT++);
		
		hallConnection = new MessageClient();
		hallConnection.setClientHandler(hallMessageHandler);
		
		// The tag reads the counter after the increment above, so its number is one past the
		// description's, e.g. description hall1 with tag hall2.
		hallConnection.setTag("hall" +  HALL_COUNT);
		final MessageClient connection = hallConnection;

		// The connect call runs off the calling thread; an exception from it is only printed, so
		// the caller gets no result here and must rely on isHallConnected and the MessageReceiver
		// callbacks.
		new Thread() {
			@Override
			public void run() {
				try {
					connection.connect(host, port);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();

	}
	/**
	 * 断开大厅。
	 * 断开连接一般在收到登陆完成，取消登陆等情况下调用
	 * */
	public void disconnectHall() {
		if (hallConnection != null) {
			final MessageClient connection = hallConnection;//先保存实例，避免线程中访问已置空的字段
			//在线程中关闭连接，避免阻塞调用线程
			new Thread(){
				@Override
				public void run() {
					connection.close();
				}
			}.start();
			// The field is nulled at once so a following connectToHall can create a new client
			// while the old one is still closing; hallMessageHandler is left as it is, so
			// isHallConnected keeps asking that handler until a new connect replaces it.
			hallConnection = null;
		}
	}

	/**
	 * 连接房间  == 游戏服
	 * @param host
	 * @param port
	 */
	public void connectToRomm(final String host, final int port) {
		// Mirrors connectToHall for the room link, but host and port come from the caller; there
		// is no test-address override and the host and port fields are not touched.
		RuntimeData.log(TAG, "connect to room %s : %d", host, port);
		this.disconnectRoom();
		//每次连接都重新创建handler,client
		roomMessageHandler = new ClientHandler(this);
		roomMessageHandler.setDescription("room"+ROOM_COUNT++);
		
		roomConnection = new MessageClient();
		roomConnection.setClientHandler(roomMessageHandler);
		// As with the hall, the tag number is one past the description number.
		roomConnection.setTag("room" + ROOM_COUNT);
		final MessageClient connection = roomConnection;
		
		new Thread(){
			@Override
			public void run() {
				try {
					connection.connect(host, port);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * 断开房间
	 * */
	public void disconnectRoom() {
		// Unlike disconnectHall, this also clears roomMessageHandler. isRoomConnected therefore
		// returns false at once, and requestGameInfo, sendToRoom, sendChat and loginRoom do
		// nothing until connectToRomm runs again.
		if (roomConnection != null) {
			final MessageClient connection = roomConnection;
			new Thread(){
				@Override
				public void run() {
					connection.close();
				}
			}.start();
			roomConnection = null;
			roomMessageHandler = null;
		}
	}

	/**
	 * 返回是否已经连接到游戏房间服
	 * @return true：已经连接到游戏房间服,false：已经断开游戏房间服
	 */
	public boolean isRoomConnected() {
		return roomMessageHandler != null ? roomMessageHandler.isConnected() : false;
	}
	
	/**
	 * 返回是否已经连接到游戏大厅服
	 * @return true：已经连接到游戏大厅服,false：已经断开游戏大厅服
	 */
	public boolean isHallConnected() {
		return hallMessageHandler != null ? hallMessageHandler.isConnected() : false;
	}

	/*
	 * 收到服务器消息后 Handler 会回调该函数 根据收到的消息不同做相应的处理
	 */
	@Override
	public boolean didReceiveMessage(ClientHandler handler, int mainCmd,
			int subCmd, ByteBuffer buf, int len) {
		// Main command 100 goes straight to Game whichever link it came on. Everything else is
		// routed by handler identity, and a handler that matches neither current field, such as
		// one replaced by a newer connect, gets false.
		boolean ret = true;
		RuntimeData.log(TAG, "mainCmd:%d | subCmd:%d", mainCmd, subCmd);
		if (mainCmd == 100) {
			log("mainCmd 100 ");
			game.onReceiveGameMessage(subCmd, buf, len);
		} else if (handler == hallMessageHandler) {
			log("hallMessageHandler ");
			handleHallMessage(mainCmd, subCmd, buf, len);
		} else if (handler == roomMessageHandler) {
			log("roomMessageHandler ");
			handleRoomMessage(mainCmd, subCmd, buf, len);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * 处理房间服消息
	 * 
	 * @param nMainCmdId
	 *            命令码
	 * @param buffer
	 *            缓存
	 * @param length
	 *            消息长度
	 * @return true：非未知消息。false：未知消息。
	 */
	private boolean handleRoomMessage(int nMainCmdId, int nSubCmdId,
			ByteBuffer buffer, int length) {
		boolean rfVal = true;
		// Main 4 and 11 are accepted for any subcommand and so return true even when nothing is
		// done; only table subcommand 102 triggers Game.onGameStart.
		switch (nMainCmdId) {
		case 1: // 登陆命令
			rfVal = onReceiveRoomLogon(nSubCmdId, buffer, length);
			break;
		case 2: // 用户信息
			log("用户信息 (用户加入或者用户状态改变)");
			rfVal = onReceiveRoomUserInfo(nSubCmdId, buffer, length);
			break;
		case 3:
			log("服务器信息");
			rfVal = onReceiveRoomInfo(nSubCmdId, buffer, length);
			break;
		case 4:
			log("桌面信息");
			if(nSubCmdId == 102){
				this.game.onGameStart();//开始游戏
			}
			break;
		case 10: // 系统消息
				log("系统消息");
				rfVal = onReceiveRoomMessage(nSubCmdId, buffer, length);
			break;
		case 11: //房间信息
			log("房间信息");
			
			break;
		case 101:		//游戏框架的消息
			log("游戏框架的消息");
			switch (nSubCmdId) {
			//游戏状态
			case 100:
				// The status record is parsed only when the body is exactly 2 bytes; other lengths
				// keep the previous option and still return true.
				if(2 == length){
					curGameOption = GlobalFrame.CMD_GF_Option.create(buffer, length);
				}
				break;
			//游戏场景
			case 101:
				// Reads the option stored by the preceding status message, so this relies on sub
				// 100 having arrived earlier on this room link.
				this.game.onGameSceneMessage(this.curGameOption.bGameStatus, this.curGameOption.bAllowLookon, buffer, length);
				break;
			//游戏服务端通过这个消息发送一个系统消息
			case 300: {
				GlobalFrame.CMD_GF_Message msg = GlobalFrame.CMD_GF_Message.create(buffer, length);
				this.game.onReceiveMessage(msg);
			}break;
			//用户聊天信息
			case 200: {
				GlobalFrame.CMD_GF_UserChat chat = GlobalFrame.CMD_GF_UserChat.create(buffer, length);
				this.game.onReceiveChatMessage(chat);
			}break;
			// Unknown frame subcommands return false, which makes the failure log below fire.
			default:
				rfVal = false;
				break;
			}
			break;
		default:
			RuntimeData.log(TAG,
					"didReceiveMessage___未知消息 mainCmd %d | subCmd %d",
					nMainCmdId, nSubCmdId);
			rfVal = false;
			break;
		}

		if (!rfVal) {
			RuntimeData.log(TAG,
					"roomConnect__网络数据包处理失败 mainCmd %d | subCmd %d",
					nMainCmdId, nSubCmdId);
		}
		return rfVal;
	}

	/**
	 * 用户信息可能发生改变。 如切换到别的页面回到游戏的时候或用户其他信息发生改变时
	 * 
	 * @param msg
	 *            消息码
	 * @param buf
	 *            消息数据
	 * @param len
	 *            消息长度
	 * @return true：非未知消息。false：未知消息。
	 */
	private boolean onReceiveRoomUserInfo(int msg, ByteBuffer buf, int len) {
		// Returns false only for subcommands that are not listed; listed ones return true even
		// when a length check skips parsing.
		boolean ret = true;
		switch (msg) {
		case 100:
				this.setUserInfoHead(buf,len);
			break;
		case 101:
				this.setUserStatus(buf,len);
			break;
		case 102: // 用户分数
				CMD_Game.CMD_GR_UserScore userScore = CMD_Game.CMD_GR_UserScore.create(buf, len);
				PlayerInfoManager.getInstance().setUserScore(userScore);
				// Score updates go to both the normal and the match player managers so both views
				// hold the same numbers; Game is then told which user changed.
				MatchPlayerInfoManager.getInstance().setUserScore(userScore);
				game.onUpdateUserInfo(userScore.dwUserID);
				
			break;
		case 103: // 用户坐下失败
				log("坐下失败");
				// Only a 259-byte body is parsed for the failure text; any other length still
				// reports a failed sit, just without a tip.
				if (259== len) {
					CMD_Game.CMD_GR_SitFailed data = CMD_Game.CMD_GR_SitFailed.create(
							buf, len);
					String hint = data.szFailedDescribe;
					showTip(hint);
				}
				game.onSitResult(false);
			break;
		case 105: // 用户分数
				// Bodies shorter than 20 bytes are dropped without notifying Game.
				if(len >= 20) {
					CMD_Game.CMD_GR_UserScoreEx data = CMD_Game.CMD_GR_UserScoreEx.create(buf, len);
					PlayerInfoManager.getInstance().setUserScoreEx(data);
					MatchPlayerInfoManager.getInstance().setUserScoreEx(data);
					game.onUpdateUserInfo(data.dwUserID);
				}
			break;
		case 106:
				// The prize record needs at least 202 bytes and the active record below at least
				// 94; shorter bodies are ignored.
				if(len >= 202){
					CMD_Game.tagPrizeGoldEgg data = CMD_Game.tagPrizeGoldEgg.create(buf, len);
					this.game.setPrizeGoldEgg(data);
				}
			break;
		case 107:
				if(len >= 94){
					CMD_Game.tagGameGoldEgg data = CMD_Game.tagGameGoldEgg.create(buf, len);
					this.game.setActiveGoldEgg(data);
				}
			break;
		case 108:
				this.setOnlineUserInfoHead(buf,len);
			break;
			case 109:
				this.game.onReceivedOnlinePlayer();
			break;
		//比赛协议
			case 600:
			case 601:
			case 602:
			case 603:
			case 604:
			case 605:
			case 606:
			case 607:
			case 608:
			case 609:
			case 610:
			case 611:
			case 612:
			case 614:
			case 615:
			case 616:
			case 617: {
				log("比赛信息");
				game.onReceiveMatchMessage(msg,buf,len);
			}break;
			case 613: {            // 比赛用户进入
				// The entering player is recorded first and the same buffer is forwarded
				// afterwards. For a non-look-on player, setUserInfoHeadMatch moves the position
				// past the header and reads the extra items, so Game receives the buffer at that
				// later position.
				this.setUserInfoHeadMatch(buf,len);
				game.onReceiveMatchMessage(msg,buf,len);
			}break;
			case 618: // 用户分数
				// Handled exactly like subcommand 105: at least 20 bytes, both managers updated,
				// then Game notified.
				if(len >= 20) {
					CMD_Game.CMD_GR_UserScoreEx data = CMD_Game.CMD_GR_UserScoreEx.create(buf, len);
					PlayerInfoManager.getInstance().setUserScoreEx(data);
					MatchPlayerInfoManager.getInstance().setUserScoreEx(data);
					game.onUpdateUserInfo(data.dwUserID);
				}
				break;
			default:
				ret = false;
				log("mdmGrUser 未处理的信息");

			break;
		}
		return ret;
	}

	/**
	 * 设置用户状态
	 * @param buf 消息数据
	 * @param len 消息数据长度
	 */
	private void setUserStatus(ByteBuffer buf, int len) {
		PlayerInfoManager ui= PlayerInfoManager.getInstance();
		// Counts two conditions toward a scene request. The first is that this client's own stored
		// status before the update is at most 1; the record is read before ui.setUserStatus, so it
		// still holds the previous value. The second is that the new status for this client is 2
		// or 5. Example: previous status 1 and new status 2 gives a count of 2, so
		// onSitResult(true) runs and requestGameInfo is sent. Previous 2 and new 5 gives 1, so
		// nothing is sent.
		int nNeedSendFrameInfoRequest = 0;
		PlayerInfo pi = ui.getMyUserInfo(); 
		if(pi != null){
			if(pi._UserStatus.cbUserStatus <= 1)
				nNeedSendFrameInfoRequest++;
		}
		
		CMD_Game.CMD_GR_UserStatus pUserStatus = CMD_Game.CMD_GR_UserStatus
				.create(buf, len);
		
		// Status 4 only changes the log text here; the record is stored the same way.
		if(pUserStatus.cbUserStatus == 4){
			RuntimeData.log(TAG,"状态:旁观者用户id=%d ",pUserStatus.dwUserID );
		}else{
			RuntimeData.log(TAG,"状态改变者 id=%d ",pUserStatus.dwUserID );
		}
		ui.setUserStatus(pUserStatus);
		// Only this client's own ID can trigger the sit result and the scene request; Game gets
		// onUpdateUserInfo for every status change.
		if (pUserStatus.dwUserID == ui.getMyUserID()) { // 自己的状态改变
			log("我的状态改变");

			if(pUserStatus.cbUserStatus == 2){//坐下
				nNeedSendFrameInfoRequest++;
				log("坐下成功");
				game.onSitResult(true);
			}
			if(pUserStatus.cbUserStatus == 5){
				nNeedSendFrameInfoRequest++;
			}
			if(nNeedSendFrameInfoRequest == 2){
				log("requestGameInfo");
				requestGameInfo();
			}
		} else {
			log("其他玩家的状态改变");
		}
		game.onUpdateUserInfo(pUserStatus);
	}

	/**
	 * 请求游戏信息
	 */
	public void requestGameInfo() {
		log("场景请求1");
		// Sends main 101, sub 1 with a single zero byte, and does nothing when the room link is
		// down or cleared.
		if(roomConnection != null && roomMessageHandler != null ){
			log("场景请求2");
			int mainCmd = 101;
			int subCmd = 1;
			roomConnection.send(roomMessageHandler.buildPackage(mainCmd,
					subCmd, new byte[1], 1));
		}
	}

	/**
	 * 请求坐下
	 */
	public void requestToSit() {
		log("requestToSit 坐下");
		short mainCmd = 2;
		short subCmd = 1;

		// Asks for chair 0 at the table remembered by requestToLeaveTable, so a stand-up followed
		// by a sit returns to the same table; before any leave, that table field holds 0.
		CMD_Game.CMD_GR_UserSitReq tagSitReq = new CMD_Game.CMD_GR_UserSitReq();
		tagSitReq.wChairID = 0;
		tagSitReq.wTableID = this.standUpingTableId;
		tagSitReq.cbPassLen = 0;
		tagSitReq.szTablePass = null;
		tagSitReq.wNetTimelag = 10;
		
		ByteBuffer buffer = ByteBuffer.allocate(40);
		buffer.order(GlobalDef.BYTE_ORDER);
		tagSitReq.serialize(buffer);
		// The request is serialized into a 40-byte buffer, but only its first 7 bytes are sent.
		this.sendToRoom(mainCmd, subCmd, buffer.array(), 7);
	}
	/*
	*正在游戏中的玩家请求离开桌子。
	 *
	*/
	public void requestToLeaveTable(){
		log("requestToLeaveTable 离开桌子");
		// The last table is recorded before sending so requestToSit can target it later; the
		// stand-up request itself has no body.
		this.standUpingTableId = PlayerInfoManager.getInstance().getLastTableId();
		short mainCmdID = 2;
		short subCmdID = 3;
		this.sendToRoom(mainCmdID, subCmdID, null, 0);
	}

	public void requestAskForLeave(int dwTargetUserID) {

		int dwSendUserID = PlayerInfoManager.getInstance().getMyUserID();
		GlobalFrame.CMD_GF_AskForLeave tagAskForLeave = new GlobalFrame.CMD_GF_AskForLeave();
		tagAskForLeave.dwSendUserID = dwSendUserID;
		tagAskForLeave.dwTargetUserID = dwTargetUserID;

		// Only the first 8 bytes of the 2046-byte buffer are sent with main 101, sub 400.
		int nSendLen = 8;
		ByteBuffer buffer = ByteBuffer.allocate(2046);
		buffer.order(GlobalDef.BYTE_ORDER);
		tagAskForLeave.serialize(buffer);
		this.sendToRoom(101, 400, buffer.array(), nSendLen);
	}



	/**
	 * 发送准备就绪
	 */
	public void sendReady() {
		log("sendReady 准备就绪");
		short mainCmdID = 101;
		short subCmdID = 2;
		// Ready carries no body; like every room send, it is skipped when the room link is
		// cleared.
		this.sendToRoom(mainCmdID, subCmdID, null, 0);
	}

	/**
	 * 请求踢出玩家
	 */
	public void sendKick(int dwUserId) {
		// Builds the same packet as requestAskForLeave: this client's ID as sender, the given user
		// as target, main 101, sub 400, 8 bytes sent.
		GlobalFrame.CMD_GF_AskForLeave info= new GlobalFrame.CMD_GF_AskForLeave();
		info.dwSendUserID= PlayerInfoManager.getInstance().getMyUserID();
		info.dwTargetUserID=dwUserId;
		ByteBuffer buffer = ByteBuffer.allocate(2046);
		buffer.order(GlobalDef.BYTE_ORDER);
		info.serialize(buffer);
		int nSendLen = 8;
		this.sendToRoom(101, 400, buffer.array(), nSendLen);
	}
	/** 
	* @Title: sendReadToMatch 
	* @Description: 请求参赛
	 */
	public void sendReadToMatch() {
		log("sendReadToMatch 请求参赛");
		// Joining and leaving a match both use main 2 with no body, differing only in subcommand
		// 606 or 608.
		short mainCmdID =2;
		short subCmdID = 606;
		this.sendToRoom(mainCmdID, subCmdID, null, 0);
	}
	/** 
	* @Title: requestToLeaveMatch 
	* @Description: 退出比赛
	 */
	public void requestToLeaveMatch() {
		log("requestToLeaveMatch 退出比赛");
		short mainCmdID =2;
		short subCmdID = 608;
		this.sendToRoom(mainCmdID, subCmdID, null, 0);
	}

	/** 用户头像信息 */
	private void setUserInfoHead (ByteBuffer buffer, int len) {
		// The start position is kept because the header has a fixed size of 113 bytes; the
		// position is later set to start plus 113, so the extra items are read from the right
		// place whatever create consumed.
		int oldPosition = buffer.position();//记录位置
		GlobalDef.tagUserInfoHead userInfoHead= GlobalDef.tagUserInfoHead.create(buffer, len);
		int userStatus =userInfoHead.cbUserStatus;
		int uid =userInfoHead.dwUserID;
		if(userInfoHead.cbUserStatus == 4){
			RuntimeData.log(TAG,"用户头:旁观者id=%d ",uid);
		}
		PlayerInfoManager pim=PlayerInfoManager.getInstance();
		PlayerInfo info=pim.setUserInfoHead(userInfoHead);
		// For this client's own record, status 1 sends a sit request followed by a scene request,
		// and status 5 sends only a scene request.
		if(pim.getMyUserID()== uid){//结构内部用户ID ，对应我自己的ID
			if(userStatus== 1)
			{
				this.requestToSit();// CMD_GR_UserSitReq
				this.requestGameInfo();
			}else if(userStatus== 5){
				    this.requestGameInfo();
			}
		}

		GlobalField.tagDataDescribe dataDescribe = new GlobalField.tagDataDescribe();
		int nSize = 113;//用户头部结构大小
		// The helper gets only the bytes after the header, e.g. a 150-byte body leaves 37 bytes of
		// descriptor-tagged items.
		GlobalField.CRecvPacketHelper recvPacket =new GlobalField.CRecvPacketHelper(len - nSize);
		// 头部之后是按数据描述读取的附加数据项
		buffer.position(oldPosition + nSize);
		// Each GetData call returns one item's bytes and fills dataDescribe, and a descriptor of 0
		// ends the loop. Descriptors 2, 10 and 213 are decoded as GB2312 text, 216 as an integer
		// in GlobalDef.BYTE_ORDER, and 3, 301 and 1001 are passed over.
		for(;;){
			byte [] pDataBuffer= recvPacket.GetData(dataDescribe,buffer);
			if (dataDescribe.wDataDescribe == 0) {
				break;
			}

			switch(dataDescribe.wDataDescribe){
			case 2:
				/*用户帐号*/
				{
					String str=StringUtil.getString_ENCODING_GB2312(pDataBuffer);
					info._UserData.UserData.szName  = str;
				}
				break;
			case 10:
				{
					String str= StringUtil.getString_ENCODING_GB2312(pDataBuffer);
					info._UserData.szNickname = str; 
				}
				break;
			case 213:
				{
					String str= StringUtil.getString_ENCODING_GB2312(pDataBuffer);
					info._UserData.szUserLevel = str; 
				}
				break;
			case 216:{
				// The coupon needs at least 4 bytes; shorter or null data keeps the previous value
				// and is only logged when logging is enabled.
				if(pDataBuffer != null && pDataBuffer.length >= 4){
					ByteBuffer temp = ByteBuffer.allocate(pDataBuffer.length);
					temp.order(GlobalDef.BYTE_ORDER);
					temp.put(pDataBuffer);
					temp.flip();
					info._UserData.giftCoupon = temp.getInt();
				}else{
					if(RuntimeData.LOG_ENABLE)
						 RuntimeData.log(TAG,"用户礼券：DataBuffer's length is invalid:length=%d",(pDataBuffer != null ? pDataBuffer
										.length : 0));
				}
			}break;
			case 3:
			case 301:
			case 1001:
				
				break;
				
			default:log("mdmGrUser___未知消息");
			} // end switch
		}// end for

		// The updated normal record is copied into the match manager before Game is notified.
		MatchPlayerInfoManager.getInstance().updateUserInfoHead(info);

		this.game.onUpdateUserInfo(userInfoHead);
	}
	/** 比赛用户头像信息 */
	public void setUserInfoHeadMatch (ByteBuffer buffer, int len) {
		// Uses the same header-plus-items layout as setUserInfoHead but writes into
		// MatchPlayerInfoManager. Look-on players (status 4) are only logged, with no record, no
		// item parsing and no Game update. No sit or scene request is ever made here.
		int oldPosition = buffer.position();//记录位置
		GlobalDef.tagUserInfoHead userInfoHead= GlobalDef.tagUserInfoHead.create(buffer, len);
		int uid =userInfoHead.dwUserID;
		if(userInfoHead.cbUserStatus == 4){
			RuntimeData.log(TAG,"比赛信息:旁观者用户id=%d ",uid);
		}else{
			PlayerInfo info=MatchPlayerInfoManager.getInstance().setUserInfoHead(userInfoHead);
			GlobalField.tagDataDescribe dataDescribe = new GlobalField.tagDataDescribe();
			int nSize = 113;//用户头部结构大小
			GlobalField.CRecvPacketHelper recvPacket =new GlobalField.CRecvPacketHelper(len - nSize);
			// 头部之后是按数据描述读取的附加数据项
			buffer.position(oldPosition + nSize);
			for(;;){
				byte [] pDataBuffer= recvPacket.GetData(dataDescribe,buffer);
				if (dataDescribe.wDataDescribe == 0) {
					break;
				}

				switch(dataDescribe.wDataDescribe){
				case 2:
					/*用户帐号*/
					{
						String str=StringUtil.getString_ENCODING_GB2312(pDataBuffer);
						info._UserData.UserData.szName  = str;
					}
					break;
				case 10:
					{
						String str= StringUtil.getString_ENCODING_GB2312(pDataBuffer);
						info._UserData.szNickname = str;
					}
					break;
				case 213:
					{
						String str= StringUtil.getString_ENCODING_GB2312(pDataBuffer);
						info._UserData.szUserLevel = str;
					}
					break;
				case 216:{
					if(pDataBuffer != null && pDataBuffer.length >= 4){
						ByteBuffer temp = ByteBuffer.allocate(pDataBuffer.length);
						temp.order(GlobalDef.BYTE_ORDER);
						temp.put(pDataBuffer);
						temp.flip();
						info._UserData.giftCoupon = temp.getInt();
					}else{
						if(RuntimeData.LOG_ENABLE)
							RuntimeData.log(TAG,"用户礼券：DataBuffer's length is invalid:length=%d",(pDataBuffer != null ? pDataBuffer
									.length : 0));
					}
				}break;
				case 3:
				case 301:
				case 1001:

					break;

				default:log("比赛mdmGrUser___未知消息");
				} // end switch
			}// end for

			this.game.onUpdateUserInfo(uid);
		}
	}
	/** 用户头像信息（在线用户列表使用） */
	private void setOnlineUserInfoHead (ByteBuffer buffer, int len)
	{
		int oldPosition = buffer.position();//记录位置
		// Builds a standalone UserBean for the online list instead of updating PlayerInfo records.
		// isInGame is set to the current game kind only for status 5 and otherwise keeps the value
		// UserBean was created with.
		UserBean eu = new UserBean();
		GlobalDef.tagUserInfoHead userInfoHead= GlobalDef.tagUserInfoHead.create(buffer, len);
		if(userInfoHead.cbUserStatus == 5){
			eu.isInGame = RuntimeData.GAME_KIND_ID;
		}
		eu.uid = userInfoHead.dwUserID;
		eu.uidString = (userInfoHead.dwUserID +"");
		eu.sex = userInfoHead.cbGender;
		eu.bodyGold = userInfoHead.UserScoreInfo.lGold;
		eu.winCount = userInfoHead.UserScoreInfo.lWinCount;
		eu.vip = userInfoHead.UserScoreInfo.lRose;
		eu.tableId = userInfoHead.wTableID;
		eu.chairId = userInfoHead.wChairID;
		GlobalField.tagDataDescribe dataDescribe = new GlobalField.tagDataDescribe();
		int nSize = 113;//用户头部结构大小
		GlobalField.CRecvPacketHelper recvPacket =new GlobalField.CRecvPacketHelper(len - nSize);
		buffer.position(oldPosition + nSize);
		for(;;){
			byte [] pDataBuffer= recvPacket.GetData(dataDescribe,buffer);
			if (dataDescribe.wDataDescribe == 0) {
				break;
			}
			// Only nickname, level and coupon items are kept here; the account and all other
			// descriptors are ignored without the log line the other parsers write.
			switch(dataDescribe.wDataDescribe){
				case 10:
									
					eu.nick = StringUtil.getString_ENCODING_GB2312(pDataBuffer);
					break;
				case 213:
					eu.levelName = StringUtil.getString_ENCODING_GB2312(pDataBuffer);
					break;
				case 216:{
					if(pDataBuffer != null && pDataBuffer.length >= 4){
						ByteBuffer temp = ByteBuffer.allocate(pDataBuffer.length);
						temp.order(GlobalDef.BYTE_ORDER);
						temp.put(pDataBuffer);
						temp.flip();
						eu.giftCoupon = temp.getInt();
					}
				}break;
			} // end switch
		}// end for
		
		PlayerInfoManager.getInstance().addOnlinePlayer(eu);
	}



	/** 房间服更新消息处理 */
	private boolean onReceiveRoomInfo(int msg, ByteBuffer buf,int len) {
		// Always returns true, including for subcommands it does not recognise.
		switch (msg) {
			case 103:		//发送房间信息
			case 104:
			{
				byte temp[] = new byte[len];
				// Reads the body into a scratch array only to move the buffer position past it;
				// the content is not used.
				buf.get(temp);
			}
				
			break;

			case 105:
			{
				CMD_Game.CMD_GR_GiftPoolInfo info = CMD_Game.CMD_GR_GiftPoolInfo.creat(buf, len);
				this.game.setGiftPoolInof(info);
				RuntimeData.log(TAG, "礼券池信息server=%d, gift=%d, add=%d", info.dwServerID,info.dwGift,info.dwAddGift);
			}
			break;
			case 106: {
				CMD_Game.CMD_GR_GiftPoolWinner info = CMD_Game.CMD_GR_GiftPoolWinner.creat(buf, len);
				this.game.setGiftPoolWinner(info);
				RuntimeData.log(TAG, "获奖者信息server=%d, gift=%d, uid=%d, msg=%s", info.dwServerID,info.dwGift,info.dwUserID,info.msg);
			}
			break;
			//其他信息
			default: break;
		}
		return true;
	}

	private boolean onReceiveRoomMessage(int msg, ByteBuffer buf,int len) {
		// Subcommands 100 and 102 are parsed and forwarded; every other subcommand is dropped
		// while still reporting success.
		switch (msg) {
		
		case 100: {//系统消息
				CMD_Game.CMD_GR_Message data = CMD_Game.CMD_GR_Message.create(buf, len);
				this.game.onReceiveMessage(data);
			}break;
		
		case 102: {//大喇叭消息
				CMD_Game.CMD_GR_Message2 data = CMD_Game.CMD_GR_Message2.create(buf, len);
				this.game.onReceiveBroadcast(data);
			}break;
		//其他信息
		default: break;
		}
		return true;
	}

	/** 房间登陆 */
	private boolean onReceiveRoomLogon(int reason, ByteBuffer buf,int len) {
		// Success (100) counts only with a 4-byte body, and the error (101) is parsed only when
		// the body is at most 132 bytes; otherwise ret stays false and handleRoomMessage logs a
		// failed packet.
		boolean ret = false;
		switch (reason) {
		case 100: // 登录成功
			log("房间登录成功");
			if(4 == len){
				ret = true;
				this.game.onRoomEnterSuccess();
			}
			break;
		case 101: // 登录失败
			log("房间登录失败");
			if(len <= 132){
				CMD_Game.CMD_GR_LogonError curGameLogError = CMD_Game.CMD_GR_LogonError
						.create(buf, len);
				RuntimeData.log(TAG, "login error code:%d",curGameLogError.lErrorCode);
				String curGameLoginErrorMessage = curGameLogError.szErrorDescribe;
				showTip(curGameLoginErrorMessage);
				ret = true;
			}
			break;
		case 102: // 登录完成
			log("登录完成");
			ret = true;
			break;
		case 106:{
				CMD_Game.CMD_GR_ValidServer vs = CMD_Game.CMD_GR_ValidServer.create(buf, len);
				this.game.onReceiveValidServer(vs.wServerID);
			}
			break;
		default:
			log("mdmGrLogon___未知消息");
			break;
		}
		return ret;
	}

	/** 大厅消息处理 */
	private boolean handleHallMessage(int mainCmd, int subCmd,
			ByteBuffer buffer, int length) {
		boolean result = true;
		switch (mainCmd) {
		// Main 3 and 4 are accepted and ignored, so they return true; any other unknown main
		// command returns false.
		case 1:
			result = onReceiveLogon(subCmd, buffer, length);
			break;
		case 2:
			result = onReceiveServerList(subCmd, buffer, length);
			break;
		case 3:

			break;
		case 4:

			break;
		default:
			result = false;
			log("未知消息!");
			break;
		}
		return result;
	}

	/** 服务器列表 */
	private boolean onReceiveServerList(int reason, ByteBuffer buf, int len) {
		RuntimeData.log(TAG, "onReceiveServerList subCmd%d", reason);
		GameServerListManager gm = GameServerListManager.getInstance();
		boolean ret = false;
		switch (reason) {
		case 100:		//类型信息
			// The list is cleared before the length check, so a body that is not a whole number of
			// 36-byte records leaves the type list empty and returns false. Example: 108 bytes
			// gives three records, and entries with a null name are skipped.
			gm.clearGameType();

			if (len % 36 != 0) {
				assert (false);
				return false;
			}

			int nGameTypeCount = len / 36;
			for (int i = 0; i < nGameTypeCount; i++) {
				len -= 36;
				GlobalDef.tagGameType tagType = GlobalDef.tagGameType.create(buf);
				if (tagType.szTypeName != null) {
					gm.addGameType(tagType);
				}
			}
			ret = true;
			break;
			
		case 101://种类列表
			
			// Kind records are 81 bytes each and use the same clear-then-check order, e.g. 162
			// bytes gives two kinds.
			gm.clearGameKind();

			if (len % 81 != 0) {
				assert (false);
				return false;
			}

			int nGameKindCount = len / 81;
			for (int i = 0; i < nGameKindCount; i++) {
				len -= 81;
				GlobalDef.tagGameKind tagKind = GlobalDef.tagGameKind.create(buf);
				if (tagKind.szKindName != null) {
					gm.addGameKind(tagKind);
					
				}
			}// end for
			ret = true;
			break;

		case 102: // 站点列表
			// Only 102 clears the stations. It then falls through so 120, 122 and 124 share the
			// reading code and append to the existing list. Records are 40 bytes, and an empty or
			// uneven body reads nothing.
			gm.clearStations();
			// 继续读取站点数据
		case 120:
		case 122:
		case 124:
		{				
			int countOfStation = len / 40;
				if (len % 40 != 0 || countOfStation == 0) {
					assert (false);
					ret = false;
				}else {
					for(int i = 0; i < countOfStation; i++ ){
						len = len - 40;
						GlobalDef.tagGameStation tagStation = GlobalDef.tagGameStation.create(buf);
						gm.addGameStation(tagStation);
					}
				} 
			break;
		}
		case 103: // 服务器列表
           //清除服务器列表 
			gm.clearServers();
			// 继续读取服务器数据
		case 108:
		case 121:
		case 123:
		case 125:{
			int countOfServer = len / 59;
			if (len % 59 != 0|| countOfServer == 0) {
				assert (false);
				return false;
			} else {
				for (int i = 0; i < countOfServer; i++) {
					len = len - 59;
					GlobalDef.tagGameServer tagServer = GlobalDef.tagGameServer.create(buf);
					gm.addGameServer(tagServer);
				}// end
			
			ret = true;
			break;
		  }
      } 
		case 104:
			// Carries no body to parse; Game is only notified.
			this.game.onReceiveServerList();
			ret = true;
			break;
		case 105:
			// The body must be exactly one byte, read as the show-online-count flag.
			if(len != 1){
				assert(false);
				return false;
			}
			CMD_Plaza.CMD_GP_ListConfig config = new CMD_Plaza.CMD_GP_ListConfig();
			config.bShowOnLineCount = (short) buf.get();
			gm.setListConfig(config);
			ret = true;
			break;
		case 109:
			CMD_Plaza.CMD_GP_ServerInfoEx serverEx = CMD_Plaza.CMD_GP_ServerInfoEx.read(buf,len);
			gm.updateServerDomain(serverEx);
			this.game.onReceiveServerDomain(serverEx.wServerID);
			ret = true;
			break;
		case 110:
		{
				// Domain records are 260 bytes each, and the list is cleared before the length is
				// checked.
				gm.clearDomains();
				int count = len / 260;
				if(len % 260 != 0 || count == 0){
					assert(false);
					return false;
				}else {
					for(int i = 0; i < count; i++ ){
						len = len  - 260;
						CMD_Plaza.CMD_GP_Domain domain = CMD_Plaza.CMD_GP_Domain.read(buf);
						gm.addGameDomain(domain);
					}
				}
				ret = true;
		}
		
			break;
		case 111:
		{
			// Server map entries are 6 bytes each, e.g. 18 bytes gives three entries; the list is
			// cleared before the check.
			gm.clearServerMapList();
			
			int count = len / 6;
			if(len % 6 != 0 || count == 0){
				assert(false);
				return false;
				
			}else {
				for(int i = 0; i < count;i++){
					len = len - 6;
					CMD_Plaza.CMD_GP_ServerInfo2 info = CMD_Plaza.CMD_GP_ServerInfo2.read(buf);
					gm.addServerInfo(info);
				}
				ret = true;
			}
		}
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/** 登陆消息处理 */
	private boolean onReceiveLogon(int subCmd, ByteBuffer buf,int len ) {
		boolean ret = false;
		switch (subCmd) {
		case 100:// 登录成功
			ret = onLogonSuccess(buf,len);
			break;
		case 101: // 登录失败
			ret = onLogonError(buf,len);
			break;
		case 102: // 登录完成
			// The hall link is closed after the logon-complete body is handled, whatever
			// onLogonFinish returned; subcommands other than 100 to 102 return false.
			ret = onLogonFinish(buf,len);
			//登陆完成则断开大厅连接
			this.disconnectHall();
			break;
		}
		return ret;
	}

	/** 登陆完成消息 */
	private boolean onLogonFinish(ByteBuffer buf, int len) {
		// Reads the completion body with the logon-error layout and shows its description as a tip
		// when present; an empty body returns false and shows nothing.
		boolean ret = false;
		if (buf != null && len > 0) {
			CMD_Plaza.CMD_GP_LogonError pError=CMD_Plaza.CMD_GP_LogonError.create(buf,len);
			String hint = pError.szErrorDescribe;
			if (hint!= null) {
				showTip(hint);
			}
			ret = true;
		}
		return ret;
	}
	/** 登陆错误 */
	private boolean onLogonError(ByteBuffer buf, int len) {
		// A non-empty body reports a failed login with the server's description; an empty one
		// returns false and Game is not told.
		boolean ret = false;
		if (buf != null && len > 0) {
			CMD_Plaza.CMD_GP_LogonError pError=CMD_Plaza.CMD_GP_LogonError.create(buf,len);
			this.game.onLoginResult(false, pError.szErrorDescribe);
			ret =true;
		} 
		return ret;
	}
	
	/** 登陆成功 */
	private boolean onLogonSuccess(ByteBuffer buf, int len) {
		boolean ret = false;
		// The fixed success record is 55 bytes and anything after it is tagged extra data, e.g. a
		// 90-byte body leaves 35 bytes for the helper. Shorter bodies are rejected without
		// notifying Game.
		if (len >= 55) {
			//记录位置
			int oldposition=buf.position();
			CMD_Plaza.CMD_GP_LogonSuccess pLogonSuccess =CMD_Plaza.CMD_GP_LogonSuccess.createFromBuf(buf,len);
			byte[] pDataBuffer = null;		//数据缓存
			GlobalDef.tagUserDataEx g_UserDataEx = new GlobalDef.tagUserDataEx();//自己账号信息
			// This local record is the source for the UserInfo values set below; the managers get
			// the same logon record through setLogonSuc.
			g_UserDataEx.isLogonSuc = true;
			g_UserDataEx.isInit = true;
			g_UserDataEx.UserData.wFaceID = pLogonSuccess.wFaceID;
			g_UserDataEx.UserData.cbGender= pLogonSuccess.cbGender;
			g_UserDataEx.UserData.cbMember= pLogonSuccess.cbMember;
			g_UserDataEx.UserData.dwUserID= pLogonSuccess.dwUserID;
			g_UserDataEx.UserData.dwGroupID = pLogonSuccess.dwGroupID;
			g_UserDataEx.UserData.lExperience = pLogonSuccess.dwExperience;
			g_UserDataEx.UserData.dwUserRight = pLogonSuccess.dwUserRight;
			g_UserDataEx.UserData.dwMasterRight = pLogonSuccess.dwMasterRight;
			g_UserDataEx.UserData.lGold= pLogonSuccess.iGold;
			g_UserDataEx.UserData.lBeauty = pLogonSuccess.iBeauty;
			g_UserDataEx.UserData.gametime = pLogonSuccess.gametime;
			PlayerInfoManager pim= PlayerInfoManager.getInstance();
			MatchPlayerInfoManager mpm = MatchPlayerInfoManager.getInstance();
			pim.setLogonSuc(pLogonSuccess);
			mpm.setLogonSuc(pLogonSuccess);
			// Both own records must exist after setLogonSuc, because account and nickname are
			// written into them directly below.
			PlayerInfo infoNormal= pim.getMyUserInfo();
			PlayerInfo infoMatch = mpm.getMyInfo();
			
			GlobalField.tagDataDescribe	DataDescribe	 = new GlobalField.tagDataDescribe();
			//读取登录成功结构之后的附加数据
			GlobalField.CRecvPacketHelper RecvPacketHelper = new GlobalField.CRecvPacketHelper( len - 55);
			for(;;){			
				//获取内容
				pDataBuffer = RecvPacketHelper.GetData(DataDescribe,buf);
				//标签
				if (DataDescribe.wDataDescribe == 0) break;
			
				switch (DataDescribe.wDataDescribe) {
					case 3:
					case 301:
					case 1001:
						break;
					case 2: // 用户帐号
						assert (pDataBuffer != null);
						assert (DataDescribe.wDataSize > 0);
						assert (DataDescribe.wDataSize <= 32);
						// Names longer than 32 bytes are skipped. ret becomes true only if an
						// account or nickname was stored, and that decides whether gender, account
						// and nick are copied to UserInfo.
						if (DataDescribe.wDataSize <= 32) {
							String str= StringUtil.getString_ENCODING_GB2312(pDataBuffer);
							g_UserDataEx.UserData.szName  = str;
							infoMatch._UserData.UserData.szName = str;
							infoNormal._UserData.UserData.szName = str;
							ret = true;
						}
						break;
					case 10:
						if (DataDescribe.wDataSize <= 32) {								
							String str= StringUtil.getString_ENCODING_GB2312(pDataBuffer);
							g_UserDataEx.szNickname = str;
							infoMatch._UserData.szNickname = str;
							infoNormal._UserData.szNickname = str;			
							ret = true;
						}
						break;
					default: log("onLogonSuccess___未知消息");
						break;
				}
			}
			UserInfo userInfo = UserInfo.getInstance();
			String uidString = (pLogonSuccess.dwUserID + "");
			// The UID is stored and saved even when no name item arrived; the login result sent to
			// Game depends only on a positive user ID, not on ret.
			userInfo.setUid(uidString);
			if(ret){
				userInfo.setGender(g_UserDataEx.UserData.cbGender);
				userInfo.setAccount(g_UserDataEx.UserData.szName);
				userInfo.setNick(g_UserDataEx.szNickname);
			}

			userInfo.save();
			buf.position(oldposition);//恢复读取位置

			this.game.onLoginResult(g_UserDataEx.UserData.dwUserID > 0, null);
		}else {
			assert(false);
		}
		
		return ret ;
	}

	/**
	 * 显示错误信息
	 * 
	 * @param text
	 *            错误信息
	 */
	private void showTip(String text) {	
		RuntimeData.log(TAG, "Tip=%s", text);
		// Every tip is logged and then passed to Game for display.
		this.game.onReceiveTip(text);
	}

	@Override
	public void onConnected(ClientHandler handler) {
		// Decides which link came up by comparing against the current handler fields; a handler
		// already replaced by a newer connect matches neither.
		if(handler == hallMessageHandler){
			this.game.onHallConnected();
		}else if(handler == roomMessageHandler){
			this.game.onRoomConnected();
		}
	}

	/**
	 * 登录，发送账号、密码到服务器
	 */
	public void loginHall(String name, String pw) {
		// The lowercase 32-character MD5 hex of the password is copied into a 33-byte array whose
		// last byte stays 0 as a terminator.
		byte[] md5Pass = new byte[33];
		byte[] temp = StringUtil.md5String(pw)
				.toLowerCase().getBytes();
		System.arraycopy(temp, 0, md5Pass, 0, 32);// md5 密码结束符填0
		CMD_Plaza.CMD_GP_LogonByAccounts logonByAccount = new CMD_Plaza.CMD_GP_LogonByAccounts();
		logonByAccount.dwPlazaVersion= CMD_Plaza.VER_PLAZA_FRAME;
		logonByAccount.szAccounts= name;
		logonByAccount.szPassWord= md5Pass;
		logonByAccount.szRealityPass=pw;
		logonByAccount.byRequestAutoUpdate= 0;
		logonByAccount.szLocalMac = "";
		byte[] clientSerialData = new byte[12];

		ByteBuffer buffer = ByteBuffer.allocate(2046);
		buffer.order(GlobalDef.BYTE_ORDER);
		buffer.clear();
		logonByAccount.serialize(buffer);
		// A 12-byte zero block is added after the serialized logon record as an extra item with
		// descriptor 1000.
		GlobalField.CSendPacketHelper sendPacket = new GlobalField.CSendPacketHelper(buffer);
		sendPacket.AddPacket(clientSerialData, 12, 1000);

		int mainCmd = 1;// 主命令
		int subCmd = 1;// 子命令	
		// The package length is the buffer position at this point rather than a fixed record size.
		// This uses hallConnection and hallMessageHandler without a check, so connectToHall must
		// have run first.
		ChannelBuffer channelBuffer =hallMessageHandler.buildPackage(mainCmd,subCmd, buffer.array(), buffer.position());
		hallConnection.send(channelBuffer);
		
	}

	/**
	 * 登录房间，发送用户ID、密码到房间
	 * @param userId
	 * @param pw
	 */
	public void loginRoom( int userId,String pw) {
		// Does nothing when the room link is cleared; otherwise sends the user ID and the
		// lowercase MD5 hex of the password as main 1, sub 2.
		if(roomConnection == null || roomMessageHandler == null) return;
		CMD_Game.CMD_GR_LogonByUserID logonById = new CMD_Game.CMD_GR_LogonByUserID();
		logonById.dwPlazaVersion= CMD_Plaza.VER_PLAZA_FRAME;
		logonById.dwProcessVersion = 0;
		logonById.dwUserID= userId;
		logonById.szPassWord= StringUtil.md5String(pw).toLowerCase();
			
		//建立存储数据
		ByteBuffer buffer = ByteBuffer.allocate(2046);
		buffer.order(GlobalDef.BYTE_ORDER);
		logonById.serialize(buffer);

		int mainCmd = 1;// 主命令
		int subCmd = 2;// 子命令	
		ChannelBuffer channelBuffer =roomMessageHandler.buildPackage(mainCmd,subCmd, buffer.array(), buffer.position());
		roomConnection.send(channelBuffer);
	}

	/**
	 * 注册
	 * 
	 * @param name
	 * @param pw
	 */
	public boolean signup(String name, String pw, String nick, int sex) {
		// A null name or password returns false and sends nothing. Otherwise the registration is
		// serialized, the same 12-byte item with descriptor 1000 is appended, and the result goes
		// over the hall link as main 1, sub 3. The method returns true once send has been called.
		if (name != null && pw != null) {
			RuntimeData.log(TAG, "login name=%s", name);
			ByteBuffer buffer = ByteBuffer.allocate(2046);
			buffer.order(GlobalDef.BYTE_ORDER);
			
					CMD_Plaza.CMD_GP_RegisterAccounts pRegisterAccounts	= new CMD_Plaza.CMD_GP_RegisterAccounts();
					pRegisterAccounts.szAccounts=name ;
					pRegisterAccounts.szPassWord= StringUtil.md5String(pw)
							.toLowerCase();
					pRegisterAccounts.dwPlazaVersion= CMD_Plaza.VER_PLAZA_FRAME;
					pRegisterAccounts.byRequestAutoUpdate = 0;
					pRegisterAccounts.NickName= nick;
					pRegisterAccounts.cbGender= (short) sex;
					pRegisterAccounts.serialize(buffer);
					RuntimeData.debug(TAG, buffer, " ");
					byte[] clientSerialData = new byte[12];
					GlobalField.CSendPacketHelper sendPacket = new GlobalField.CSendPacketHelper(buffer);
					sendPacket.AddPacket(clientSerialData, 12, 1000);
					RuntimeData.debug(TAG, buffer, " ");
					int mainCmd = 1;// 主命令
					int subCmd = 3;// 子命令
					ChannelBuffer channelBuffer =hallMessageHandler.buildPackage(mainCmd,
							subCmd, buffer.array(), buffer.position());
					hallConnection.send(channelBuffer);
			return true;
		} else {
			return false;
		}
	}


	/**
	 * 发送到大厅
	 * @param mainCmd
	 * @param subCmd
	 * @param buffer
	 * @param len
	 */
	public void sendToHall(int mainCmd, int subCmd, byte[] buffer, int len) {
		RuntimeData.log("sendToHall", mainCmd,subCmd,buffer,len);
		// Unlike sendToRoom this has no null check, so it needs a prior connectToHall.
		hallConnection.send(hallMessageHandler.buildPackage(mainCmd, subCmd, buffer, len));
	}
	/**
	 * 发送到房间
	 * @param mainCmd
	 * @param subCmd
	 * @param buffer
	 * @param len
	 */
	public void sendToRoom(int mainCmd, int subCmd, byte[] buffer, int len) {
		RuntimeData.log("sendToRoom", mainCmd,subCmd,buffer,len);
		// Returns silently when the room link has been cleared, so callers get no signal that
		// nothing was sent.
		if(roomConnection==null|| roomMessageHandler==null) return;
		roomConnection.send(
				roomMessageHandler.buildPackage(mainCmd, subCmd, buffer, len));
	}
	/**
	 * 发送聊天
	 * @param text 内容
	 */
	public void sendChat(String text){
		if(roomConnection==null|| roomMessageHandler==null) return;
		GlobalFrame.CMD_GF_UserChat userChat = new GlobalFrame.CMD_GF_UserChat();
		// The length is two bytes per character, capped at 512, plus 14 for the fixed fields.
		// Example: "hello" sends 10 + 14 = 24 bytes, and a 300-character message is cut to 512 +
		// 14 = 526.
		userChat.wChatLength= text.length() *2;
		userChat.crFontColor=0xff00;
		userChat.dwTargetUserID=0;
		userChat.dwSendUserID = PlayerInfoManager.getInstance().getMyUserID();
		userChat.szChatMessage = text;
		if( userChat.wChatLength > 512)  userChat.wChatLength = 512;		//聊天长度上限512
		int nSendLen =userChat.wChatLength+ 14;
		ByteBuffer buffer = ByteBuffer.allocate(2046);
		buffer.order(GlobalDef.BYTE_ORDER);
		userChat.serialize(buffer);
		this.sendToRoom(101, 200, buffer.array(), nSendLen);
	}
	
	private static void log (String  msg) {
		RuntimeData.log(TAG, msg);
	}

	@Override
	public void onDisconnected(ClientHandler handler) {
		if(handler == roomMessageHandler){
			this.game.onRoomDisconnected();
		}
		// A hall disconnect reports a connection failure only when the handler never reached the
		// connected state, so a hall link that did connect produces no call to Game when it
		// closes. Room disconnects from the current handler always notify Game.
		if(handler == hallMessageHandler && !hallMessageHandler.hasConnected()){
			this.game.onHallConnectFail();
		}
	}
}
