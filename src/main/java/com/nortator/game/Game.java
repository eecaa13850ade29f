/*
 * Declares the callbacks a game implements to receive events from its hall and room connections:
 * connection state, login and seating results, user updates, game, match and scene payloads, chat,
 * tips, broadcasts, server lists, online counts and prize notices. Implementations react to each
 * event as it arrives.
 */
package com.nortator.game;

import com.nortator.definition.CMD_Game;
import com.nortator.definition.GlobalDef;
import com.nortator.definition.GlobalFrame;

import java.nio.ByteBuffer;

public interface Game {

	void onHallConnectFail();

	public void onReceiveMessage(Object msg);
	
	public void onHallConnected();

	public void onRoomConnected();

	public void onRoomDisconnected();

	public void onGameStart();

	public void onLoginResult(boolean bsuccess, String szInfo);

	public void onSitResult(boolean bsuccess);

	/**
	 * Three overloads update user information from a full user header, from a user ID alone, or
	 * from a status message.
	 */
	public void onUpdateUserInfo(GlobalDef.tagUserInfoHead uh);
	
	public void onUpdateUserInfo(int userID);
	
	public void onUpdateUserInfo(CMD_Game.CMD_GR_UserStatus uh);

	/**
	 * The payload callbacks pass a sub-command ID, or the scene status and lookon flag, together
	 * with a ByteBuffer and a data size, and leave decoding to the implementation.
	 */
	public boolean onReceiveGameMessage(int wSubCmdID, ByteBuffer wrap, int wDataSize);

	public boolean onReceiveMatchMessage(int wSubCmdID, ByteBuffer wrap, int wDataSize);

	public boolean onGameSceneMessage(short cbGameStatus,
			short bAllowLookon,
			ByteBuffer wrap, int wDataSize);
	public void onReceiveChatMessage(GlobalFrame.CMD_GF_UserChat userChat);
	/** 收到关闭有好网络*/
	public void  onReceiveValidServer(int wValidSocket);
	/**收到消息弹出框*/
	public void  onReceiveTip(String szTipMsg);
	
	/**收到广播消息*/
	public void  onReceiveBroadcast(CMD_Game.CMD_GR_Message2 pServerMessage);
	/** 收到所有OnlineSever列表 */
	public void onReceiveServerList();
	/** 收到ServerDomain **/
	public void onReceiveServerDomain(int dwClientAddrService);
	/** 收到进入房间成功**/
	public void onRoomEnterSuccess();
	/**收到房间在线人数**/
	public void  onReceivedOnlinePlayer();
	
	/**收到滚服游戏奖池消息**/
	public void setGiftPoolInof(CMD_Game.CMD_GR_GiftPoolInfo pGiftPoolInfo) ;
	/**收到滚服游戏奖池中奖用户消息**/
	public void setGiftPoolWinner(CMD_Game.CMD_GR_GiftPoolWinner pGiftPoolWinner);
	/** 收到中奖通知 **/
	public void setPrizeGoldEgg(CMD_Game.tagPrizeGoldEgg prizeInfo);
	
	/** 收到金蛋剩余数量活动开始、结束通知消息 **/
	public void setActiveGoldEgg(CMD_Game.tagGameGoldEgg goldEgg);
}
