/*
 * Keeps one shared record of the local player and of the other players seen in a game room, fed by
 * logon, user-info, status and score messages from the server. The local player is held in myInfo
 * and matched by myUid, which is set at logon. Other players sit in a hashtable keyed by user id;
 * info and status messages create missing entries, score messages do not. After each info or
 * status update, my table and chair are re-read from myInfo, and chair/view mapping and per-table
 * lookups depend on them. initPlayerCount must run first, since it sets the seat count and creates
 * the hashtable.
 */
package com.nortator.game;

import android.util.Log;

import com.nortator.definition.CMD_Game;
import com.nortator.definition.CMD_Plaza;
import com.nortator.definition.GlobalDef;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.bean.UserBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * 负责所有玩家的数据维护
 */
public class PlayerInfoManager {
	private static final String	TAG				= "PlayerInfoManager";

	/**
	 * Created on the first getInstance call and dropped by destroyInstance, so the next
	 * getInstance starts from empty state.
	 */
	private static PlayerInfoManager	instance;

	/**
	 * Stays null until the first addOnlinePlayer call, and becomes null again after release.
	 */
	private ArrayList<UserBean>	onlineList;							// 当前房间在线列表
	private Hashtable<Integer, PlayerInfo>			otherInfoList;		// 除了自己之外的其它用户,key为userId
	private int			myUid				= 0;
	private int			myChairId			= -1;		// 进入房间后,我的chair和table ID
	private int			tableId				= -1;
	/**
	 * Seats per table, set by initPlayerCount; used as the modulus for chair/view mapping and as
	 * the upper bound for valid chair ids.
	 */
	private int			count;
	/**
	 * Set by release so that clearTable does nothing once the fields have been nulled.
	 */
	private volatile boolean		released;

	/**
	 * Filled by clearTable from tableId before tableId is reset to -1.
	 */
	private int			lastValidTableId	= -1;						// 上次坐下的有效桌子号

	private PlayerInfo	myInfo				= new PlayerInfo();

	private PlayerInfoManager() {
	}

	public void initPlayerCount(int playerCount) {
		RuntimeData.log(TAG, "初始化玩家%d个", playerCount);
		this.count = playerCount;
		// Capacity is count - 1 because the local player is not stored here; a playerCount of 0
		// gives -1, which Hashtable rejects.
		otherInfoList = new Hashtable<>(count - 1);
	}

	/**
	 * Sets released before nulling the fields; afterwards myInfo and otherInfoList are null, so
	 * the update and lookup methods must not be called on this instance.
	 */
	private void release() {
		released = true;

		otherInfoList.clear();
		otherInfoList = null;
		if (onlineList != null) {
			onlineList.clear();
			onlineList = null;
		}
		myInfo = null;
	}

	public static PlayerInfoManager getInstance() {
		if (instance == null) {
			instance = new PlayerInfoManager();
		}
		return instance;
	}

	public static void destroyInstance() {
		if (instance != null) {
			instance.release();

			instance = null;
		}
	}

	public boolean isMyLookon() {
		return myInfo.isLookon();
	}

	/**
	 * 根据userId查找其它用户信息,不包括我自己
	 */
	private PlayerInfo findOtherByUserID(int userID) {
		return otherInfoList.get(userID);
	}

	/**
	 * Acts only when the status is mine. Callers always pass myInfo._UserStatus, so this re-copies
	 * my chair and table after any player's update.
	 */
	private void updateRoomInfo(CMD_Game.CMD_GR_UserStatus userStatus) {
		if (myUid == userStatus.dwUserID) {
			myChairId = userStatus.wChairID;
			tableId = userStatus.wTableID;
		}
	}

	/**
	 * 创建一新的玩家
	 */
	private PlayerInfo creatPlayerInfo(int userID) {
		PlayerInfo playerInfo = new PlayerInfo();
		otherInfoList.put(userID, playerInfo);
		return playerInfo;
	}

	/**
	 * Sends the header to myInfo or to another player's entry, creating that entry if needed, then
	 * copies seat and status into _UserStatus so the two views of the player agree.
	 */
	protected PlayerInfo setUserInfoHead(GlobalDef.tagUserInfoHead userInfoHead) {
		int userId = userInfoHead.dwUserID;
		RuntimeData.log(TAG, "**********设置用户信息头,uid=%d", userId);
		PlayerInfo ui;
		if (userId == myUid) {
			ui = myInfo;
		} else {
			ui = findOtherByUserID(userId);
			if (ui == null) {
				ui = creatPlayerInfo(userId);
			}
		}
		// 设置用户信息头
		ui._UserInfo = userInfoHead;
		// 同步用户状态中的桌椅信息
		ui._UserStatus.dwUserID = userId;
		ui._UserStatus.wTableID = userInfoHead.wTableID;
		ui._UserStatus.wChairID = userInfoHead.wChairID;
		ui._UserStatus.cbUserStatus = userInfoHead.cbUserStatus;

		// Runs even when another player was updated, keeping myChairId and tableId in step with
		// myInfo.
		updateRoomInfo(myInfo._UserStatus);

		print();
		return ui;
	}

	/**
	 * Replaces the whole status object and then writes its user, chair and table back into the
	 * info header.
	 */
	protected void setUserStatus(CMD_Game.CMD_GR_UserStatus userStatus) {
		int userId = userStatus.dwUserID;
		RuntimeData.log(TAG, "==========设置用户状态,uid=%d, status=%s", userId, PlayerInfo.getStatusString(userStatus.cbUserStatus));
		PlayerInfo ui;

		if (userId == myUid) {
			ui = myInfo;
		} else {
			ui = findOtherByUserID(userId);
			if (ui == null) {
				ui = creatPlayerInfo(userId);
			}
		}
		// 设置用户状态
		ui._UserStatus = userStatus;
		// 同步用户信息头中的桌椅信息
		ui._UserInfo.dwUserID = userId;
		ui._UserInfo.wChairID = userStatus.wChairID;
		ui._UserInfo.wTableID = userStatus.wTableID;

		updateRoomInfo(myInfo._UserStatus);

		print();
	}

	/**
	 * A score for an unknown other player is dropped, because no entry is created here.
	 */
	protected void setUserScore(CMD_Game.CMD_GR_UserScore userScore) {
		int userId = userScore.dwUserID;
		RuntimeData.log(TAG, "++++++++++设置用户积分,uid=%d,gold=%d", userId, userScore.UserScore.lGold);
		PlayerInfo ui;
		if (userId == myUid) {
			ui = myInfo;
		} else {
			ui = findOtherByUserID(userId);
		}
		if (ui != null) {
			ui._UserInfo.UserScoreInfo = userScore.UserScore;
			print();
		}
	}

	/**
	 * Partial update: only gold changes in the score info, while coupons, egg count, round and
	 * match go into _UserData.
	 */
	protected void setUserScoreEx(CMD_Game.CMD_GR_UserScoreEx userScoreEx) {
		int userId = userScoreEx.dwUserID;
		RuntimeData.log(TAG, "++++++++++设置用户积分Ex,uid=%d,gold=%d,egg=%d", userId, userScoreEx.nGold, userScoreEx.nWinCountGainEgg);
		PlayerInfo ui;
		if (userId == myUid) {
			ui = myInfo;
		} else {
			ui = findOtherByUserID(userId);
		}
		if (ui != null) {
			ui._UserData.giftCoupon = userScoreEx.nGiftCoupon;
			ui._UserInfo.UserScoreInfo.lGold = userScoreEx.nGold;
			ui._UserData.nWinCountGainEgg = userScoreEx.nWinCountGainEgg;
			ui._UserData.nRoundID = userScoreEx.nRoundID;
			ui._UserData.nMatchID = userScoreEx.nMatchID;
			print();
		}
	}

	/**
	 * 设置登陆成功的信息
	 */
	protected void setLogonSuc(CMD_Plaza.CMD_GP_LogonSuccess loginSuc) {

		// The header starts with chair and table -1, so updateRoomInfo resets myChairId and
		// tableId to -1 right after logon.
		GlobalDef.tagUserInfoHead userInfoHead = new GlobalDef.tagUserInfoHead();
		userInfoHead.wFaceID = loginSuc.wFaceID;
		userInfoHead.cbGender = loginSuc.cbGender;
		userInfoHead.cbMember = loginSuc.cbMember;
		userInfoHead.dwUserID = loginSuc.dwUserID;
		userInfoHead.dwGroupID =loginSuc.dwGroupID;
		userInfoHead.dwUserRight = loginSuc.dwUserRight;
		userInfoHead.dwMasterRight = loginSuc.dwMasterRight;
		userInfoHead.lBeauty =  loginSuc.iBeauty;
		userInfoHead.gametime = loginSuc.gametime;
		userInfoHead.wChairID = -1;
		userInfoHead.wTableID = -1;

		CMD_Game.CMD_GR_UserScore CGUS = new  CMD_Game.CMD_GR_UserScore();
		CGUS.dwUserID = loginSuc.dwUserID;
		CGUS.UserScore.lGold = loginSuc.iGold;//金币
		
		// Must be set before setUserInfoHead, or the header would go into otherInfoList as a
		// stranger instead of into myInfo.
		myUid = loginSuc.dwUserID;
		RuntimeData.log(TAG, "认证通过myUserId=%d",myUid);
		
		setUserInfoHead(userInfoHead);
		setUserScore(CGUS);
	}

	/**
	 * 获取上次坐下的有效桌号
	 */
	protected int getLastTableId() {
		return lastValidTableId;
	}

	/**
	 * 将用户添加到在线列表,如果已经添加则忽略
	 */
	protected void addOnlinePlayer(UserBean userInfo) {
		// A null bean or a negative uid is ignored. A uid already in the list keeps its first
		// bean, and the new one is dropped.
		if (userInfo == null || userInfo.uid < 0) {
			return;
		}

		if (onlineList == null) {
			onlineList = new ArrayList<>(20);
		}
		boolean has = false;
		for (Iterator<UserBean> iterator = onlineList.iterator(); iterator.hasNext();) {
			UserBean availableUser = iterator.next();
			if (availableUser.uid == userInfo.uid) {
				has = true;// 已经有了
				break;
			}
		}
		if (!has) {
			// 加到尾部
			onlineList.add(userInfo);
		}
	}

	/**
	 * 获取自己的信息
	 */
	public PlayerInfo getMyUserInfo() {
		return myInfo;
	}

	/**
	 * 获取自己的椅子号
	 */
	public int getMyChairID() {
		return myChairId;
	}

	/**
	 * 获取自己的userId
	 */
	public int getMyUserID() {
		return myUid;
	}

	/**
	 * 获取自己的桌子号
	 */
	public int getTableID() {
		return tableId;
	}

	/**
	 * 根据viewId获取玩家信息
	 */
	public PlayerInfo getUserInfoByViewID(int viewID) {
		int chairID = findChairIDFromViewID(viewID);
		return chairID == -1 ? null : getUserInfoByChairID(chairID);
	}

	/**
	 * 根据chairId获取玩家信息(本地用户旁观时只查找其它用户)
	 */
	public PlayerInfo getUserInfoByChairID(int chairID) {
		// Valid chairs run from 0 to count - 1.
		if (chairID < 0 || chairID >= count) {
			// chairID非法
			return null;
		}
		if (chairID == myChairId && !myInfo.isLookon()) {
			// 说明是本地用户,但不是旁观状态
			return myInfo;
		} else {
			PlayerInfo userInfo;
			for (Enumeration<Integer>	enumerator = otherInfoList.keys(); enumerator.hasMoreElements();) {
				int key = enumerator.nextElement();
				userInfo = otherInfoList.get(key);
				if (userInfo != null) {
					int table = userInfo._UserStatus.wTableID;
					int chair = userInfo._UserStatus.wChairID;
					if (chair == chairID && table == tableId) {
						// 找到了
						return userInfo;
					}
				}
			}
			return null;
		}
	}

	/**
	 * 根据userId获取玩家信息(包括本地用户)
	 */
	public PlayerInfo getUserInfoByUserID(int userID) {
		if (userID == myUid) {
			return myInfo;
		} else {
			return findOtherByUserID(userID);
		}
	}

	/**
	 * 由chairId获取viewId
	 */
	public int findViewIDFromChairID(int chairID) {
		int viewID = -1;
		if (chairID >= 0 && chairID < count && chairID != -1 && chairID <= count) {
			if (myChairId != -1) {
				viewID = (chairID - myChairId + count) % count;
			}
		}
		return viewID;
	}

	/**
	 * 由viewId获取chairId
	 */
	public int findChairIDFromViewID(int viewID) {
		int chairID = -1;
		if (myChairId != -1) {
			// Inverse of findViewIDFromChairID: with count 4 and myChairId 2, view 2 gives (2 + 2)
			// % 4 = 0. viewID itself is not range-checked here.
			chairID = (myChairId + viewID) % count;
		}
		return chairID;
	}

	/**
	 * 根据userId删除用户
	 */
	public void removeByUserID(int userID) {
		RuntimeData.log(TAG, "准备删除用户uid=%d", userID);
		// An unknown id, including my own uid, changes nothing, but the state is still printed.
		if (otherInfoList.containsKey(userID)) {
			otherInfoList.remove(userID);
			RuntimeData.log(TAG, "可删除用户uid=%d", userID);
		}
		print();
	}

	/**
	 * 获取整个桌子的椅子号(包括自己)有序
	 */
	public List<Integer> getChairList() {
		List<Integer> chairs;
		if (myChairId == -1) {
			chairs = null;
		} else {
			chairs = new ArrayList<>(count);
			chairs.add(myChairId);
			PlayerInfo userInfo;
			for ( Enumeration<Integer> enumerator = otherInfoList.keys(); enumerator.hasMoreElements();) {
				int key = enumerator.nextElement();
				userInfo = otherInfoList.get(key);
				if (userInfo != null) {
					// 找到椅子号
					int chair = userInfo._UserStatus.wChairID;
					if (chair != -1 && userInfo._UserStatus.wTableID == tableId) {
						chairs.add(chair);
					}
				}
			}
			Collections.sort(chairs);
		}
		return chairs;
	}

	/**
	 * 检测桌子号,将非本桌的玩家删除
	 */
	public void checkTable() {
		// With no table there is nothing to compare against, so every entry is kept.
		if (tableId != -1) {
			PlayerInfo userInfo;
			// Hashtable's keys() Enumeration is not fail-fast, so removing the current key inside
			// this loop does not throw.
			for (Enumeration<Integer>	enumerator = otherInfoList.keys(); enumerator.hasMoreElements();) {
				int key = enumerator.nextElement();
				userInfo = otherInfoList.get(key);
				if (userInfo != null) {
					int table = userInfo._UserStatus.wTableID;
					if (table != tableId) {
						otherInfoList.remove(key);
					}
				}
			}
			print();
		}
	}

	/**
	 * 清空table(包括自己)
	 */
	public void clearTable() {
		// After release the fields are null, so the released flag turns this into a no-op.
		if (!released) {
			otherInfoList.clear();
			if (myInfo != null) {
				// Resets the seat held in _UserData and the status through resetStatus. myChairId
				// and tableId are reset separately below.
				myInfo._UserData.UserData.wChairID = -1;
				myInfo._UserData.UserData.wTableID = -1;
				myInfo.resetStatus();
			}
			// Keeps only a real table, so a second clearTable call does not overwrite
			// lastValidTableId with -1.
			if (tableId != -1) {
				lastValidTableId = tableId;
			}
			tableId = -1;
			myChairId = -1;
		}
	}

	/**
	 * Returns the live list, not a copy; it is null before any player is added.
	 */
	public ArrayList<UserBean> getOnlineList() {
		return onlineList;
	}

	/**
	 * Empties the list but keeps the object, unlike release, which sets it to null.
	 */
	public void clearOnlineList() {
		if (onlineList != null) {
			onlineList.clear();
		}
	}

	private void print() {
		// The state dump is written only when RuntimeData.LOG_ENABLE is on, yet every update path
		// calls it.
		if (!RuntimeData.LOG_ENABLE) {
			return;
		}

		Log.i(TAG, "------打印信息(start)------");
		Log.i(TAG, "===我的信息:===");
		Log.i(TAG, String.format("用户ID:%d", myInfo._UserInfo.dwUserID));
		Log.i(TAG, String.format("昵称:%s", myInfo._UserData.szNickname));
		Log.i(TAG, String.format("桌子号:%d", tableId));
		Log.i(TAG, String.format("椅子号:%d", myChairId));
		Log.i(TAG, String.format("我的金币:%s", myInfo._UserInfo.UserScoreInfo.lGold));
		Log.i(TAG, String.format("状态值:%s", PlayerInfo.getStatusString(myInfo._UserStatus.cbUserStatus)));
		Log.i(TAG, String.format("举手:%d", myInfo._UserStatus.cbSitReady));
		// Numbers the other players from 1 in hashtable iteration order, which is not the seat
		// order.
		int index = 1;
		PlayerInfo op;
		for (Enumeration<Integer>	enumerator = otherInfoList.keys(); enumerator.hasMoreElements();) {
			int key = enumerator.nextElement();
			op = otherInfoList.get(key);
			if (op != null) {
				Log.i(TAG, String.format("===第%d个用户:===", index++));
				Log.i(TAG, String.format("用户ID:%d", op._UserInfo.dwUserID));
				Log.i(TAG, String.format("昵称:%s", op._UserData.szNickname));
				Log.i(TAG, String.format("桌子号:%d", op._UserStatus.wTableID));
				Log.i(TAG, String.format("椅子号:%d", op._UserStatus.wChairID));
				Log.i(TAG, String.format("金币:%s", op._UserInfo.UserScoreInfo.lGold));
				Log.i(TAG, String.format("状态值:%s", PlayerInfo.getStatusString(op._UserStatus.cbUserStatus)));
				Log.i(TAG, String.format("举手:%d", op._UserStatus.cbSitReady));
			}
		}
		Log.i(TAG, "------打印信息(end)------");
	}
}
