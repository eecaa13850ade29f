/*
 * Keeps the player records for one match in a single shared instance: the local user's record, a
 * uid-keyed cache of other players with their arrival order, an ordered in-match list, and a set
 * of uids barred from the next round. Server messages for user header, status and score are routed
 * by uid to the local record, the cache or the in-match list. Header and status messages also
 * create cache entries for unknown uids. When a match starts, cached players move into the
 * in-match list, either all at once through copyCacheData or by match id through getMatchingList.
 * Call initPlayerCount before the list and array methods, since count sizes them.
 */
package com.nortator.game;

import android.util.Log;

import com.nortator.definition.CMD_Game;
import com.nortator.definition.CMD_Plaza;
import com.nortator.definition.GlobalDef;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.client.RuntimeData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class MatchPlayerInfoManager {
	private static final String TAG = "MatchPlayerInfoManager";
	
	private static MatchPlayerInfoManager instance;
	
	/**
	 * Stays 0 until setLogonSuc; any update carrying this uid goes to myInfo instead of the cache.
	 */
	private int myUid = 0;
	/**
	 * Seat index of the local user among the players; -1 means unseated, and getUidList and
	 * getUidArray then leave the local user out of seat placement.
	 */
	private int myPlaceNo = -1;
	private int matchId = -1;
	private int lackCount = -1;
	private int finishTime = -1;
	private PlayerInfo myInfo;
	/**
	 * A Hashtable keeps no order, so cacheUidList records arrival order; creatPlayerInfo and
	 * removeByUserID update both together.
	 */
	private Hashtable<Integer, PlayerInfo> cacheList;
	private ArrayList<Integer> cacheUidList;
	/**
	 * Created lazily by initMatchingList, which puts myInfo first.
	 */
	private ArrayList<PlayerInfo> matchingList;
	private HashSet<Integer> lostSet;
	/**
	 * Expected player count per match; sizes the uid array and bounds how many players
	 * getMatchingList pulls in.
	 */
	private int count;
	private volatile boolean released = false;
	private MatchPlayerInfoManager() {
		this.myInfo = new PlayerInfo();
		this.cacheList = new Hashtable<Integer, PlayerInfo>();
		this.cacheUidList = new ArrayList<Integer>(count);
	}
	
	/**
	 * 初始化比赛玩家个数
	 */
	public void initPlayerCount(int count){
		RuntimeData.log(TAG, "初始化比赛玩家%d个", count);
		this.count = count;
	}
	
	/**
	 * Sets the flag first so clear and its helpers become no-ops, then drops every collection; a
	 * second call does nothing.
	 */
	private void release(){
		if(!released){
			released = true;
			if(cacheList != null){
				cacheList.clear();
				cacheList = null;
			}
			if(cacheUidList != null){
				cacheUidList.clear();
				cacheUidList = null;
			}
			if(matchingList != null){
				matchingList.clear();
				matchingList = null;
			}
			if(lostSet != null){
				lostSet.clear();
				lostSet = null;
			}
			myInfo = null;
		}
	}
	
	public static MatchPlayerInfoManager getInstance() {
		if (instance == null) {
			instance = new MatchPlayerInfoManager();
		}
		return instance;
	}
	
	/**
	 * The next getInstance call builds a fresh, empty manager.
	 */
	public static void destroyInstance() {
		if(instance != null){
			instance.release();
			instance = null;
		}
	}

	/**
	 * Players moved into matchingList are removed from the cache, so the cache miss falls back to
	 * a linear scan by user id.
	 */
	private PlayerInfo findOtherByUserID(int userID) {
		PlayerInfo data = cacheList.get(userID);
		
		if (data == null && matchingList != null) {
			for (PlayerInfo info : matchingList) {
				if(info != null
						&& info._UserInfo.dwUserID == userID){
					data = info;
					break;
				}
			}
		}
		return data;
	}

	/**
	 * Adds to both the map and the order list, so later iteration over cacheUidList sees this
	 * player in arrival order.
	 */
	private PlayerInfo creatPlayerInfo(int uid) {
		PlayerInfo info = new PlayerInfo();
		cacheList.put(uid, info);
		cacheUidList.add(uid);
		return info;
	}
	
	/**
	 * 更新用户信息头
	 */
	protected void updateUserInfoHead(PlayerInfo userInfo) {
		// Only updates a player that is already known; an unknown uid is ignored and nothing is
		// created.
		if(userInfo != null){
			int userID = userInfo._UserInfo.dwUserID;
			PlayerInfo info = getPlayerInfoByUserID(userID);
			if (info != null) {
				RuntimeData.log(TAG, "**********更新用户信息头,uid=%d,gold=%d", userID,userInfo._UserInfo.UserScoreInfo.lGold);
				info.copyFrom(userInfo);
				print();
			}
		}
	}

	/**
	 * Routes by uid to myInfo, an existing record or a new cache entry, then mirrors table, chair
	 * and status into _UserStatus so both views agree.
	 */
	protected PlayerInfo setUserInfoHead(GlobalDef.tagUserInfoHead userInfoHead) {
		int uid = userInfoHead.dwUserID;
		RuntimeData.log(TAG, "**********设置用户信息头,uid=%d", uid);
		PlayerInfo info = null;
		if(uid == myUid){
			info = myInfo;
		}else{
			info = findOtherByUserID(uid);
			if(info == null){
				info = creatPlayerInfo(uid);
			}
		}
			
		// Stores the header object itself, so later changes to it show through this record.
		info._UserInfo = userInfoHead;
		info._UserStatus.dwUserID = uid;
		info._UserStatus.wTableID = userInfoHead.wTableID;
		info._UserStatus.wChairID = userInfoHead.wChairID;
		info._UserStatus.cbUserStatus = userInfoHead.cbUserStatus;
		print();
		
		return info;
	}

	/**
	 * Mirror of setUserInfoHead: replaces the status object and copies uid, chair and table back
	 * into _UserInfo.
	 */
	protected void setUserStatus(CMD_Game.CMD_GR_UserStatus userStatus) {
		int uid = userStatus.dwUserID;
		RuntimeData.log(TAG, "==========设置用户状态,uid=%d,status=%s", uid,PlayerInfo.getStatusString(userStatus.cbUserStatus));
		PlayerInfo info = null;
		if(uid == myUid){
			info = myInfo;
		}else{
			info = findOtherByUserID(uid);
			if(info == null){
				info = creatPlayerInfo(uid);
			}
		}
			
		info._UserStatus = userStatus;
		info._UserInfo.dwUserID = uid;
		info._UserInfo.wChairID = userStatus.wChairID;
		info._UserInfo.wTableID = userStatus.wTableID;
		print();
	}

	/**
	 * Unlike header and status, a score for an unknown uid is dropped rather than creating a cache
	 * entry.
	 */
	protected void setUserScore(CMD_Game.CMD_GR_UserScore userScore) {
		int uid = userScore.dwUserID;
		RuntimeData.log(TAG, "++++++++++设置用户积分,uid=%d,gold=%d", uid,userScore.UserScore.lGold);
		PlayerInfo info = null;
		if(uid == myUid){
			info = myInfo;
		}else{
			info = findOtherByUserID(uid);
		}
		if(info != null){
			info._UserInfo.UserScoreInfo = userScore.UserScore;
			print();
		}
	}

	protected void setUserScoreEx(CMD_Game.CMD_GR_UserScoreEx userScoreEx) {
		int uid = userScoreEx.dwUserID;
		RuntimeData.log(TAG, "++++++++++设置用户积分Ex,uid=%d,gold=%d", uid,userScoreEx.nGold);
		PlayerInfo info = null;
		if(uid == myUid){
			info = myInfo;
		}else{
			info = findOtherByUserID(uid);
		}
		if(info != null){
			info._UserData.giftCoupon = userScoreEx.nGiftCoupon;
			info._UserInfo.UserScoreInfo.lGold = userScoreEx.nGold;
			info._UserData.nWinCountGainEgg = userScoreEx.nWinCountGainEgg;
			info._UserData.nRoundID = userScoreEx.nRoundID;
			info._UserData.nMatchID = userScoreEx.nMatchID;
			print();
		}
	}
	
	
	
	protected void setLogonSuc(CMD_Plaza.CMD_GP_LogonSuccess logonSuccess) {
		GlobalDef.tagUserInfoHead userInfoHead = new GlobalDef.tagUserInfoHead();
		userInfoHead.wFaceID = logonSuccess.wFaceID;
		userInfoHead.cbGender = logonSuccess.cbGender;
		userInfoHead.cbMember = logonSuccess.cbMember;
		userInfoHead.dwUserID = logonSuccess.dwUserID;
		userInfoHead.dwGroupID = logonSuccess.dwGroupID;
		userInfoHead.dwUserRight = logonSuccess.dwUserRight;
		userInfoHead.dwMasterRight = logonSuccess.dwMasterRight;
		userInfoHead.lBeauty = logonSuccess.iBeauty;
		userInfoHead.gametime = logonSuccess.gametime;
		// -1 chair and table mark the user as not yet seated.
		userInfoHead.wChairID = -1;
		userInfoHead.wTableID = -1;
		// 处理游戏积分
		CMD_Game.CMD_GR_UserScore CGUS = new CMD_Game.CMD_GR_UserScore();
		CGUS.dwUserID = logonSuccess.dwUserID;
		CGUS.UserScore.lGold = logonSuccess.iGold;
		
		// myUid must be set before setUserInfoHead, otherwise the local user's header would be
		// stored as a new cache entry instead of in myInfo.
		myUid = logonSuccess.dwUserID;
		RuntimeData.log(TAG, "认证通过myUserId=%d", myUid);
		// 设置玩家信息
		setUserInfoHead(userInfoHead);
		// 设置积分
		setUserScore(CGUS);
	}

	public PlayerInfo getMyInfo() {
		return myInfo;
	}

	public int getMyUserID() {
		return myUid;
	}
	public void setMyPlaceNo(int placeNo){
		myPlaceNo = placeNo;
	}
	
	public int getMatchId() {
		return matchId;
	}
	
	public void setMatchId(int matchId) {
		this.matchId = matchId;
	}
	
	public int getLackCount() {
		return lackCount;
	}
	
	public void setLackCount(int lackCount) {
		this.lackCount = lackCount;
	}
	
	public int getFinishTime() {
		return finishTime;
	}
	public void setFinishTime(int finishTime) {
		this.finishTime = finishTime;
	}
	
	/**
	 * 获取缓存玩家数，包括自己
	 */
	public int getCacheCount(){
		// The +1 counts the local user, who is never in cacheList.
		return cacheList.size() + 1;
	}
	
	/**
	 * 通过uid获取玩家信息
	 */
	public PlayerInfo getPlayerInfoByUserID(int userID){
		if(userID == myUid){
			return myInfo;
		}else{
			return findOtherByUserID(userID);
		}
	}
	
	
	public void removeByUserID(int userID){
		if(cacheUidList == null || cacheList == null){
			return;
		}
		if(userID == myUid){
			myPlaceNo = -1;
		}else{
			// Boxing forces ArrayList.remove(Object); an int argument would remove by index
			// instead.
			Integer id = new Integer(userID);
			cacheUidList.remove(id);
			cacheList.remove(id);
		}
	}
	
	/**
	 * Example: cache [101,102,103], myPlaceNo 1 gives [101, me, 102, 103]; a myPlaceNo past the
	 * end appends the local uid.
	 */
	private List<Integer> getUidList(boolean addMe){
		List<Integer> uidList = new ArrayList<Integer>();
		
		if(cacheUidList != null
				&& !cacheUidList.isEmpty()){
			uidList.addAll(cacheUidList);
		}
		
		if(addMe && myPlaceNo >= 0){
			if(myPlaceNo < uidList.size()){
				uidList.add(myPlaceNo, myUid);
			}else{
				uidList.add(myUid);
			}
		}
		
		return uidList;
	}
	
	/**
	 * 检测下场次id
	 */
	private void checkMatchingData(){
		// With my match id 5, players whose id is 3 are removed, while ids 0 or 5 stay; nothing
		// happens until my own id is at least 1.
		if(matchingList == null || matchingList.isEmpty()){
			return;
		}
		int matchID = myInfo._UserData.nMatchID;
		if(matchID >= 1){
			// Removals are collected first, because removing from matchingList while iterating it
			// would throw ConcurrentModificationException.
			ArrayList<PlayerInfo> temp = new ArrayList<PlayerInfo>(matchingList.size());
			for(PlayerInfo info : matchingList){
				if(info != null){
					int mid = info._UserData.nMatchID;
					if(mid >= 1 && mid != matchID){
						RuntimeData.log(TAG, "checkMatchingData:remove uid=%d", info._UserInfo.dwUserID);
						temp.add(info);
					}
				}
			}
			
			for(PlayerInfo info : temp){
				matchingList.remove(info);
			}
		}
	}
	
	/**
	 * 获取用户id
	 */
	public int[] getUidArray(){
		// Example: count 4, cache [101,102,103], myPlaceNo 1 gives [101,me,102,103]; with
		// myPlaceNo -1 it gives [101,102,103,0]. Unfilled slots stay 0.
		int[] uidArray = new int[count];
		List<Integer> list = getUidList(true);
		int size = Math.min(list.size(), count);

		for(int i = 0; i < size; i++){
			int uid = list.get(i);
			// The local uid is skipped here and written only at myPlaceNo below, so it appears at
			// most once.
			if(uid != myUid){
				uidArray[i] = list.get(i);
			}
		}
		if(myPlaceNo < 0 || myPlaceNo >= count){
			return uidArray;
		}

		uidArray[myPlaceNo] = myUid;
		return uidArray;		
	}
	
	/**
	 * 取得进入场景后，有序的玩家列表
	 */
	public ArrayList<PlayerInfo> getMatchingList(){
		// Guarantees the list exists and starts with myInfo before the size test.
		initMatchingList();
		boolean valid = true;
		int matchId = myInfo._UserData.nMatchID;
		// Falls back to the id from setMatchId while the local user's record has no match id yet.
		if(matchId < 1){
			matchId = this.matchId;
		}
		if(matchingList.size() < count && matchId > 0){
			PlayerInfo info;
			// Iterates a copy, so removing entries from cacheUidList inside the loop is allowed.
			List<Integer> list = getUidList(false);
			for(Integer id : list){
				if(id == null){
					continue;
				}
				info = cacheList.get(id);
				if(info == null){
					continue;
				}
				int mid = info._UserData.nMatchID;
				if(mid == matchId){
					valid = false;
					matchingList.add(info);
					cacheUidList.remove(id);
					cacheList.remove(id);
				}
			}
			
		}

		// Pruning of foreign match ids runs only when no player was moved in on this call.
		if(valid){
			checkMatchingData();
		}
		
		RuntimeData.log(TAG, "getMatchingList size=%d", matchingList.size());
		
		return matchingList;
	}
	
	/**
	 * 检测比赛玩家数据是否被清理，如果已被清理，需要再加进去
	 */
	public void checkOrAddFromMatchingList(PlayerInfo info){
		// Does nothing while the list is empty, and skips adding when an entry with the same
		// object or the same user id is already present.
		if(info == null
				|| matchingList == null || matchingList.isEmpty()){
			return;
		}
		if(!matchingList.contains(info)){
			for(PlayerInfo pinfo : matchingList){
				if(pinfo != null
						&& pinfo._UserInfo.dwUserID == info._UserInfo.dwUserID){
					return;
				}
			}
			matchingList.add(info);
		}
	}
	
	public void clear(){
		if(!released){
			clearCacheData();
			clearMatchingData();
		}
	}
	
	/**
	 * Also resets matchId and lackCount to -1, so getMatchingList then relies on the local
	 * record's match id.
	 */
	public void clearCacheData(){
		if(!released){
			if(cacheList != null){
				cacheList.clear();
			}
			if(cacheUidList != null){
				cacheUidList.clear();
			}
			matchId = -1;
			lackCount = -1;
		}
	}
	
	/**
	 * Resetting the local match and round ids and the seat makes the next getMatchingList start
	 * from an unseated user.
	 */
	public void clearMatchingData(){
		if(!released){
			if(matchingList != null){
				matchingList.clear();
			}
			if(lostSet != null){
				lostSet.clear();
			}
			
			myInfo._UserData.nRoundID = 0;
			myInfo._UserData.nMatchID = 0;
			myPlaceNo = -1;
			finishTime = -1;
		}
	}
	
	/**
	 * Also re-seeds an emptied list, so myInfo is always at index 0 after this call.
	 */
	public void initMatchingList(){
		if(matchingList == null){
			matchingList = new ArrayList<PlayerInfo>(this.count);
			matchingList.add(myInfo);
		}else if(matchingList.isEmpty()){
			matchingList.add(myInfo);
		}
	}
	
	/**
	 * Rebuilds the list as myInfo followed by cached players in arrival order; the cache is
	 * cleared only after copying, since clearing first would leave nothing to copy.
	 */
	public void copyCacheData(){
		if(matchingList != null){
			matchingList.clear();
		}
		initMatchingList();
		if(cacheList != null){
			PlayerInfo pinfo;
			for(Integer uid : cacheUidList){
				pinfo = cacheList.get(uid);
				if(pinfo != null){
					matchingList.add(pinfo);
				}
			}
		}
		
		RuntimeData.log(TAG, "copyCacheData size=%d", matchingList.size());
		clearCacheData();
	}
	
	/**
	 * 设置丢失的玩家，不允许进入下一轮
	 */
	public void setMatchLostData(CMD_Game.CMD_GR_MatchLostUserID data){
		if(data == null){
			return;
		}
		// Taking the smaller of the declared count and the array length keeps the loop inside the
		// array.
		int userCount = Math.min(data.nUserCount, data.dwUserID.length);
		if(userCount <= 0){
			return;
		}
		if(lostSet == null){
			lostSet = new HashSet<Integer>(count);
		}
		
		for(int i = 0; i < userCount; i++){
			lostSet.add(data.dwUserID[i]);
		}
	}
	
	/**
	 * A uid added twice is stored once, so getLostCount counts distinct players.
	 */
	public void setPlayerLost(int uid){
		if(lostSet == null){
			lostSet = new HashSet<Integer>(count);
		}
		lostSet.add(uid);
	}
	/**
	 * 该玩家是否不允许进入下一轮
	 */
	public boolean isLostMatch(int uid){
		return lostSet != null ? lostSet.contains(uid) : false;
	}
	
	public int getMatchCount(){
		return this.count;
	}
	
	public int getLostCount(){
		return lostSet != null ? lostSet.size() : 0;
	}
	
	/**
	 * Example: count 6 with 2 lost uids gives 4.
	 */
	public int getActiveCount(){
		return getMatchCount() - getLostCount();
	}
	
	/**
	 * Dumps the local record, the cache in arrival order and the in-match list only when
	 * RuntimeData.LOG_ENABLE is set.
	 */
	private void print(){
		if(!RuntimeData.LOG_ENABLE){
			return;
		}
		Log.i(TAG, "------打印信息(start)------");
		Log.i(TAG, String.format("我的UID:%d", myUid));
		Log.i(TAG, String.format("我的座位号:%d", myPlaceNo));
		Log.i(TAG, String.format("我的昵称:%s", myInfo._UserData.szNickname));
		Log.i(TAG, String.format("我的金币:%s", myInfo._UserInfo.UserScoreInfo.lGold));
		Log.i(TAG, String.format("我的轮次:%d", myInfo._UserData.nRoundID));
		Log.i(TAG, String.format("我的场次:%d", myInfo._UserData.nMatchID));
		int cacheCount = 0;
		if(cacheList != null && cacheUidList != null){
			Log.i(TAG, "######cacheList######");
			PlayerInfo info;
			for(Integer uid : cacheUidList){
				info = cacheList.get(uid);
				if(info == null){
					continue;
				}
				Log.i(TAG, String.format("===第%d个用户:===", cacheCount));
				Log.i(TAG, String.format("用户ID:%d", info._UserInfo.dwUserID));
				Log.i(TAG, String.format("昵称:%s", info._UserData.szNickname));
				Log.i(TAG, String.format("金币:%s", info._UserInfo.UserScoreInfo.lGold));
				Log.i(TAG, String.format("轮次:%d", info._UserData.nRoundID));
				Log.i(TAG, String.format("场次:%d", info._UserData.nMatchID));
			
				cacheCount++;
			}
		}
		
		
		if(matchingList != null){
			cacheCount = 0;
			for(PlayerInfo _info : matchingList){
				Log.i(TAG, "######matchingList######");
				Log.i(TAG, String.format("===第%d个用户:===", cacheCount));
				Log.i(TAG, String.format("用户ID:%d", _info._UserInfo.dwUserID));
				Log.i(TAG, String.format("昵称:%s", _info._UserData.szNickname));
				Log.i(TAG, String.format("金币:%s", _info._UserInfo.UserScoreInfo.lGold));
				Log.i(TAG, String.format("轮次:%d", _info._UserData.nRoundID));
				Log.i(TAG, String.format("场次:%d", _info._UserData.nMatchID));
			
				cacheCount++;
			}
		}
		
		Log.i(TAG, "------打印信息(end)------");
	}
	
}
