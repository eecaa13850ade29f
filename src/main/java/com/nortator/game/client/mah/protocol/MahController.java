/*
 * Routes mahjong server traffic into the client's scenes: game-status and in-game packets are
 * parsed into CMD_Mah objects and handed to the game scene, while match packets update
 * MatchPlayerInfoManager and become numbered commands for the current scene. Packets parsed while
 * the game layout is not on screen go into cacheMessageList, and afterForward replays them once
 * the game layout is shown. The class also picks which scene to build for each layout id and keeps
 * a queue of gold-egg prizes. sendGainGoldEgg takes prizes off the front of that queue and sends
 * each claim to the room server.
 */
package com.nortator.game.client.mah.protocol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.nortator.definition.CMD_Game;
import com.nortator.definition.GlobalDef;
import com.nortator.game.MatchPlayerInfoManager;
import com.nortator.game.PlayerInfoManager;
import com.nortator.game.bean.PlayerInfo;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;
import com.nortator.game.client.activity.ActivityUtil;
import com.nortator.game.client.mah.GoldEggActivity;
import com.nortator.game.client.mah.R;
import com.nortator.game.client.mah.scene.GameScene;
import com.nortator.game.client.mah.scene.HomeMapScene;
import com.nortator.game.client.mah.scene.MatchScene;
import com.nortator.game.client.mah.scene.RoomChooseScene;
import com.nortator.game.client.scene.RegisterScene;
import com.nortator.game.client.scene.SceneInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MahController extends GameController
{
	private static final String TAG = "MahController";
	
	/**
	 * Parsed messages that arrived while the game layout was not current, in arrival order;
	 * created on first need, and replayed then set to null by afterForward.
	 */
	private Vector<Object> cacheMessageList = null;
	/**
	 * Rank tables from match subCmd 605, keyed by their period; created on the first such packet.
	 */
	private Hashtable<Integer, CMD_Game.CMD_GR_MatchRankTotal> matchRankList;
	
	/**
	 * Replaced wholesale by setActiveGoldEgg.
	 */
	private ArrayList<CMD_Game.tagGoldEgg> gameEgg = new ArrayList<CMD_Game.tagGoldEgg>();
	/**
	 * Prize queue for the local player, consumed from index 0 by sendGainGoldEgg; filled by
	 * setPrizeGoldEgg or by game subCmd 65.
	 */
	private ArrayList<CMD_Game.tagGoldEgg> prizeEgg = new ArrayList<CMD_Game.tagGoldEgg>();
	
	public MahController(Activity activity)
	{
		super(activity);
	}
	
	@Override
	protected void release()
	{
		// Every list is nulled here, so later code that touches prizeEgg or gameEgg re-creates it
		// when it finds null.
		super.release();
		if (cacheMessageList != null)
		{
			cacheMessageList.clear();
			cacheMessageList = null;
		}
		
		if (matchRankList != null)
		{
			matchRankList.clear();
			matchRankList = null;
		}
		
		if (gameEgg != null)
		{
			gameEgg.clear();
			gameEgg = null;
		}
		
		if (prizeEgg != null)
		{
			prizeEgg.clear();
			prizeEgg = null;
		}
	}
	
	@Override
	protected void afterForward()
	{
		super.afterForward();

		// The cast below relies on getScene having built a GameScene for the game layout id.
		if (currentLayoutId == getGameLayoutID() && cacheMessageList != null)
		{
			// With no scene yet, the cache is kept for a later forward instead of being lost.
			if (currentScene != null)
			{
				log(TAG, "tempMessageList");
				GameScene scene = (GameScene)currentScene;
				Enumeration<Object> iterator = cacheMessageList.elements();
				while (iterator.hasMoreElements())
				{
					scene.onReceiveMessage(iterator.nextElement());
				}
				cacheMessageList.clear();
				// Nulling after the replay makes the next off-screen message start a fresh Vector.
				cacheMessageList = null;
			}
		}
	}
	
	/**
	 * 模板方法，开始游戏
	 */
	@Override
	public void onGameStart()
	{
		// If the game layout is already showing, nothing happens; when currentConn is 3 the game
		// layout is opened with game_type 2, the current match type and match_start set, instead
		// of the base behavior.
		if (currentLayoutId != getGameLayoutID())
		{
			if (currentConn == 3)
			{
				log(TAG, "onGameStart match");
				Bundle loadParam = new Bundle();
				loadParam.putInt("game_type", 2);
				loadParam.putInt("match_type", currentMatchType);
				loadParam.putBoolean("match_start", true);
				forwardOnUiThread(getGameLayoutID(), loadParam);
			}
			else
			{
				super.onGameStart();
			}
		}
	}
	
	/**
	 * 根据当前的状态选择发出的消息   游戏消息下发
	 */
	@Override
	public boolean onReceiveGameMessage(int subCmd, ByteBuffer buffer, int length)
	{
		boolean handled = false;
		if (!released)
		{
			closeWait();
			// Every subCmd counts as handled, including unknown ones, as long as the controller is
			// not released.
			handled = true;

			Object message = null;
			switch (subCmd)
			{
			case 41:// 游戏开始
				log(TAG, "游戏开始");
				// Each parsing case sets message; cases that only log leave it null, so nothing
				// reaches a scene for them.
				message = CMD_Mah.CMD_S_GameDice.creat(buffer, length);
				break;
			case 42:// 设置墙牌
				log(TAG, "设置墙牌");
				message = CMD_Mah.CMD_S_WallMah.creat(buffer, length);
				break;
			case 43:// 手牌信息
				log(TAG, "手牌信息");
				message = CMD_Mah.CMD_S_HandMah.creat(buffer, length);
				break;
			case 44:// 已经出牌信息
				log(TAG, "已经出牌信息");
				message = CMD_Mah.CMD_S_PlayedMah.creat(buffer, length);
				break;
			case 45:// 吃碰杠牌
				log(TAG, "吃碰杠牌");
				message = CMD_Mah.CMD_S_ComboMah.creat(buffer, length);
				break;
			case 48:// 最后的明牌
				log(TAG, "最后的明牌");
				message = CMD_Mah.CMD_S_MingMah.creat(buffer, length);
				break;
			case 51:// 出牌信息
				log(TAG, "出牌信息");
				message = CMD_Mah.CMD_S_PlayingMah.creat(buffer, length);
				break;
			case 47:// 庄家
				log(TAG, "庄家");
				message = CMD_Mah.CMD_S_Banker.creat(buffer, length);
				break;
			case 49:// 操作类型
				log(TAG, "操作类型");
				message = CMD_Mah.CMD_S_ActionType.creat(buffer, length);
				break;
			case 50:// 权限信息
				log(TAG, "权限信息");
				message = CMD_Mah.CMD_S_ActionPower.creat(buffer, length);
				break;
			case 2:// 游戏结束
				log(TAG, "游戏结束");
				message = CMD_Mah.CMD_S_GameEnd.creat(buffer, length);
				// The end type is filled in before delivery so the scene receives endType and info
				// already set.
				setGameEndType((CMD_Mah.CMD_S_GameEnd) message);
				break;
			case 54:// 墙牌，开牌
				log(TAG, "墙牌，开牌");
				break;
			case 55:// 墙牌最后两张
				log(TAG, "墙牌最后两张");
				break;
			case 3:// 游戏消息
				log(TAG, "游戏消息");
				break;
			case 4:// 申请看牌
				log(TAG, "申请看牌4");
				break;
			case 5:// 申请看牌
				log(TAG, "申请看牌5");
				break;
			case 6:
				log(TAG, "CLOCK");
				message = CMD_Mah.CMD_S_Clock.creat(buffer, length);
				break;
			case 57:// 听牌
				log(TAG, "听牌");
				message = CMD_Mah.CMD_S_TingState.creat(buffer, length);
				break;
			case 62:// 房间任务
				log(TAG, "房间任务");
				break;
			case 61:// 抽水
				log(TAG, "抽水");
				message = CMD_Mah.CMD_S_Tax.creat(buffer, length);
				break;
			case 58:// 托管状态
				log(TAG, "托管状态");
				message = CMD_Mah.CMD_S_TuoGuan.creat(buffer, length);
				break;
			case 56:// 底注
				log(TAG, "底注");
				message = CMD_Mah.CMD_S_BasePoint.creat(buffer, length);
				break;
			case 67:// 底注
				log(TAG, "底注");
				message = CMD_Mah.CMD_S_BasePointEx.creat(buffer, length);
				break; 
			case 69://动态底注
				log(TAG, "动态底注");
				message = CMD_Mah.CMD_S_DYNAMIC.creat(buffer, length);
				break;
			case 65: //获奖的金蛋
			    log(TAG, "获奖的金蛋");
			    CMD_Game.tagGoldEgg dummy = null;
			    // Eggs for other users are parsed and dropped; the user id is compared as a string
			    // because getUid returns one.
			    CMD_Game.tagGoldEggWithUserID eggData = CMD_Game.tagGoldEggWithUserID.create(buffer, length);
			    if (UserInfo.getInstance().getUid().equals(eggData.dwUserID + ""))
			    {
			        dummy = new CMD_Game.tagGoldEgg();
			        dummy.m_nEggID = eggData.m_nEggID;
			        dummy.goldData = eggData.goldData;
			        dummy.goldEggType = eggData.goldEggType;
			        if (prizeEgg == null)
			        {
			            prizeEgg = new ArrayList<CMD_Game.tagGoldEgg>();
			        }
			        
			        // 只保存20条数据
			        if (prizeEgg.size() < 20)
			        {
			            prizeEgg.add(dummy);
			        }
			    }
			    break;
				
			default:
				log(TAG, "Game_unknow, subCmd=%d", subCmd);
				break;
			}

			if (message != null)
			{
				// Off-screen messages are queued for afterForward; on-screen ones go straight to
				// the scene, and are dropped if no scene exists.
				if (currentLayoutId != getGameLayoutID())
				{
					log(TAG, "not game");
					if (cacheMessageList == null)
					{
						cacheMessageList = new Vector<Object>(1);
					}
					cacheMessageList.add(message);
				}
				else if (currentScene != null)
				{
					currentScene.onReceiveMessage(message);
				}
			}
		}
		return handled;
	}
	
	/**
	 * Only a winner chair of 0 or 1 with a non-empty fan list counts as a win. If that winner is
	 * the local chair, endType is 3 with the local info; if it is the chair shown at view 1,
	 * endType is 4 with that player's info; any other chair gives 0 and null info. Every other
	 * case gives endType 2 with the local info. Example: nWinner 1, my chair 0, view-1 chair 1
	 * gives endType 4.
	 */
	private void setGameEndType(CMD_Mah.CMD_S_GameEnd end)
	{
	    RuntimeData.log(TAG, "game_end fantype=%d, banker=%d, winner=%d, loser=%d", 
	            end.dwFanType,
	            end.nBanker,
	            end.nWinner,
	            end.nLoser);
	    
	    int nWinner = end.nWinner;
	    PlayerInfoManager mgr = PlayerInfoManager.getInstance();
	    
	    // fanList is stored before the check below, which calls isEmpty on it, so getFanList must
	    // not return null.
	    end.fanList = GameFanType.getInstance().getFanList(end.dwFanType);
	    
	    if (nWinner >= 0 && nWinner < 2 && !end.fanList.isEmpty())
		{
	        int myChairId = mgr.getMyChairID();
	        int typeChairId = mgr.findChairIDFromViewID(1);
	    	if (nWinner == myChairId)
	    	{
                end.endType = 3;
                end.info = mgr.getMyUserInfo();
	    	}
	    	else if (nWinner == typeChairId)
	    	{
                end.endType = 4;
                end.info = mgr.getUserInfoByChairID(typeChairId);
	    	}
	    	else
	    	{
	    	    end.endType = 0;
	    	    end.info = null;
	    	    RuntimeData.log(TAG, "game_end nWinner error:%d", nWinner);
	    	}
		}
	    else
	    {
	        end.endType = 2;
	        end.info = PlayerInfoManager.getInstance().getMyUserInfo();

	    }
	}
	
	/**
	 * 根据当前的状态选择发出的消息 游戏状态消息下发
	 */
	@Override
	public boolean onGameSceneMessage(short gameStatus, short IsLookOn, ByteBuffer buffer, int length)
	{
		boolean handled = false;
		if (!released)
		{
			handled = true;
			Object message = null;
			// Only status 0 and status 100 produce a message; any other status is logged and
			// ignored.
			switch (gameStatus)
			{
			case 0:// 空闲状态
				log(TAG, "GS_空闲状态");
				message = CMD_Mah.CMD_S_StatusFree.creat(buffer, length);
				break;
			case 100:
				log(TAG, "GS_游戏状态");
				message = CMD_Mah.CMD_S_StatusPlay.creat(buffer, length);
				break;

			default:
				log(TAG, "GS_unknow");
				break;
			}
			if (message != null)
			{
				if (currentLayoutId != getGameLayoutID())
				{
					log(TAG, "GS_not game");
					if (cacheMessageList == null)
					{
						cacheMessageList = new Vector<Object>(1);
					}
					cacheMessageList.add(message);
					// For currentConn 3 the game layout is also opened here, and the cached status
					// message is replayed by afterForward after that forward.
					if (currentConn == 3)
					{
						Bundle loadParam = new Bundle();
						loadParam.putInt("game_type", 2);
						loadParam.putInt("match_type", currentMatchType);
						loadParam.putBoolean("match_start", true);
						forwardOnUiThread(getGameLayoutID(), loadParam);
					}
				}
				else if (currentScene != null)
				{
					currentScene.onReceiveMessage(message);
				}
			}
		}
		return handled;
	}
	
	@Override
	public boolean onReceiveMatchMessage(int subCmd, ByteBuffer buffer, int length)
	{
		log("match", "subCmd=%d", subCmd);

		// Scenes receive cmd 20003 with code as the sub-command; the default branch zeroes cmd,
		// and a zero code also suppresses delivery.
		int cmd = 20003;
		int code = 0;
		Bundle data = null;

		switch (subCmd)
		{
		// Code stays 600 except for ret 0 or an unlisted ret, which clear it. A packet shorter
		// than 12 bytes still leaves code 600 with a null bundle. Example: ret 2, value 5 calls
		// setLackCount(5), and the scene gets 20003/600 with ret=2 and value=5.
		case 600:
			code = subCmd;
			if (12 <= length)
			{
				CMD_Game.CMD_GR_MatchRet match = CMD_Game.CMD_GR_MatchRet.create(buffer, length);
				int retId = match.dwRetID;
				long retValue = match.dwInfo;
				log("match", "ret=%d,value=%s", retId, retValue);
				data = new Bundle();
				data.putInt("ret", retId);
				data.putLong("value", retValue);
				switch (retId)
				{
				case 0:
					code = 0;
					break;
				case 1:
				case 5:
				case 8:
					break;
				case 2:
					// The long dwInfo is narrowed to int for each manager call.
					MatchPlayerInfoManager.getInstance().setLackCount((int) retValue);
					break;
				case 3:
					MatchPlayerInfoManager.getInstance().clearCacheData();
					MatchPlayerInfoManager.getInstance().setLackCount((int) retValue);
					break;
				case 4:
					MatchPlayerInfoManager.getInstance().removeByUserID((int) retValue);
					break;
				case 6:
					MatchPlayerInfoManager.getInstance().initPlayerCount((int) retValue);
					break;
				case 7:
					MatchPlayerInfoManager.getInstance().setMatchId((int) retValue);
					break;
				case 9:
					MatchPlayerInfoManager.getInstance().setFinishTime((int) retValue);
					break;
				default:
					code = 0;
					break;
				}
			}
			break;
		case 601:
			// Only switches layout; code stays 0, so the scene gets no command.
			if (currentLayoutId != getMatchLayoutID())
			{
				log(TAG, "forward to matchLayout");
				Bundle param = new Bundle();
				param.putInt("match_type", currentMatchType);
				forwardOnUiThread(getMatchLayoutID(), param);
			}
			break;
		case 602:
		case 604:
		case 606:
		case 608:
		case 609:
		case 616:
		case 617:
			break;
		case 603:
			code = subCmd;
			break;
		case 605:
			// Rank packets are ignored when the match type is 3.
			if (currentMatchType != 3)
			{
				if (matchRankList == null)
				{
					matchRankList = new Hashtable<Integer, CMD_Game.CMD_GR_MatchRankTotal>(3);
				}
				CMD_Game.CMD_GR_MatchRankTotal rtotal = CMD_Game.CMD_GR_MatchRankTotal.create(buffer, length);
				if (rtotal != null)
				{
					long[] scores = rtotal.szGold;
					int[] playerList = rtotal.dwUserID;

					// Assumes both arrays hold at least five entries. Each slot with a user id
					// above 0 but a score of 0 or less lowers nUserCount by one; e.g. count 5 with
					// one slot scoring 0 for user 12 becomes 4.
					for (int i = 0; i < 5; i++)
					{
						if (scores[i] <= 0 && playerList[i] > 0)
						{
							// 胜分值错误，数据错误
							rtotal.nUserCount -= 1;
						}
					}

					log("match", "英雄榜数据,count=%d,peroid=%d", rtotal.nUserCount, rtotal.nPeroid);
					// 以周期为key值保存
					matchRankList.put(rtotal.nPeroid, rtotal);
					// Only the period travels in the bundle; the scene is expected to fetch the
					// table through getMatchRank.
					data = new Bundle();
					data.putInt("peroid", rtotal.nPeroid);
					code = subCmd;
				}
			}
			break;
		case 607:
			code = subCmd;
			break;
		case 610:
			code = subCmd;
			break;
		case 611:
			code = subCmd;
			break;
		case 612:
			// 掉线列表
			{
			    CMD_Game.CMD_GR_MatchLostUserID lostData = CMD_Game.CMD_GR_MatchLostUserID.create(buffer, length);
                MatchPlayerInfoManager.getInstance().setMatchLostData(lostData);
                code = subCmd;
			}
			break;
		case 613:
			// Delivered only while the game layout is current.
			if (currentLayoutId == getGameLayoutID())
			{
				code = subCmd;
			}
			break;
		case 614:
			// 比赛开始
			MatchPlayerInfoManager mmgr = MatchPlayerInfoManager.getInstance();
			
			// Captured now so the notification text below reflects the match type at start time.
			final int matchType = currentMatchType;
			
			PlayerInfo dummyInfo = mmgr.getMyInfo();
			// The match id is read before copyCacheData clears it; the local player's record
			// takes it when it has none.
			final int matchId = mmgr.getMatchId();
			if (dummyInfo._UserData.nMatchID <= 0)
			{
			    dummyInfo._UserData.nMatchID = matchId;
			}
			
			mmgr.copyCacheData();

			final Bundle data_param = new Bundle();
			data_param.putInt("game_type", 2);
			data_param.putInt("match_type", currentMatchType);
			data_param.putBoolean("match_start", true);
			
			// Already in game: the scene gets command 20001/10011 with the start bundle; otherwise
			// the game layout is opened with it. Code stays 0 here, so no 20003 command follows.
			if (currentLayoutId == getGameLayoutID() && currentScene != null)
			{
				log("match", "load param");
				currentScene.onReceiveCmd(20001, 10011, data_param);
			}
			else
			{
				log("match", "forward with param");
				forwardOnUiThread(getGameLayoutID(), data_param);
			}

			// 如果是在后台运行，则发notification发布消息
			if (isLifeCycleBackground())
			{
				String content;
				switch (matchType)
				{
				case 1:
					content = activity.getString(R.string.status_bar_content_match_day, matchId);
					break;
				case 2:
					mmgr.getMatchId();
					content = activity.getString(R.string.status_bar_content_match_challenge, matchId);
					break;
				case 3:
					content = activity.getString(R.string.status_bar_content_match_week);
				    break;
				default:
					content = activity.getString(R.string.status_bar_background, getAppName());
					break;
				}
				final String ticker = activity.getString(R.string.status_bar_title_matchstarted);
				final String content_text = content;
				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showNotification(ticker, ticker, content_text);
					}
				});
			}
			break;
		case 615:
			showAlert(activity.getString(R.string.player_full), null);
			code = subCmd;
			break;
		default:
			cmd = 0;
			break;
		}

		// A scene command is sent only when both cmd and code are positive.
		if ((cmd > 0 && code > 0) && currentScene != null)
		{
			currentScene.onReceiveCmd(cmd, code, data);
		}

		// Returns true for every subCmd, unknown ones included.
		return true;
	}

	@Override
	protected SceneInterface getScene(int sceneID)
	{
		SceneInterface scene = null;

		LayoutInflater inflater = activity.getLayoutInflater();
		// A fresh view is inflated on every call, and a layout id matching no branch returns null.
		View rootView = inflater.inflate(sceneID, null);

		if (sceneID == getRegisterLayoutID())
		{
			scene = new RegisterScene(rootView);
		}
		else if (sceneID == getRoomChooseLayoutID())
		{
			scene = new RoomChooseScene(rootView);
		}
		else if (sceneID == getGameLayoutID())
		{
			scene = new GameScene(rootView);
		}
		else if (sceneID == getHomeMapLayoutID())
		{
			scene = new HomeMapScene(rootView);
		}
		else if (sceneID == getMatchLayoutID())
		{
			scene = new MatchScene(rootView);
		}
		
		return scene;
	}

	@Override
	public String getAppName()
	{
		return activity.getString(R.string.app_name);
	}

	@Override
	public int getNotificationIcon()
	{
		return R.drawable.logo_status_bar;
	}

	public int getGameKindID()
	{
		return 204;
	}
	
	@Override
	public int getRegisterLayoutID()
	{
		return R.layout.scene_register;
	}

	@Override
	public int getHomeMapLayoutID()
	{
		return R.layout.scene_homemap;
	}

	@Override
	public int getRoomChooseLayoutID()
	{
		return R.layout.scene_room;
	}

	@Override
	public int getGameLayoutID()
	{
		return R.layout.scene_game;
	}

	@Override
	public int getMatchLayoutID()
	{
		return R.layout.scene_match;
	}

	public void requesetProtocolVersion()
	{
		// Version is fixed at 1, so the branch always runs; it sends a 2-byte buffer as main
		// command 100, sub 60.
		int version = 1;

		if (version > 0)
		{
			// No byte order is set on this buffer, so ByteBuffer's default big-endian order
			// applies unless serialize sets one.
			ByteBuffer buffer = ByteBuffer.allocate(2);
			CMD_Mah.CMD_C_Version msg = new CMD_Mah.CMD_C_Version();
			msg.wVersion = version;
			msg.serialize(buffer);
			sendToRoom(100, 60, buffer.array(), 2);
		}
	}
	
	public CMD_Game.CMD_GR_MatchRankTotal getMatchRank(int period)
	{
		// Null when no rank packet has arrived or none matched this period.
		return matchRankList != null ? matchRankList.get(period) : null;
	}
	
	public boolean hasMatchRankData()
	{
		return matchRankList != null && !matchRankList.isEmpty();
	}

	/**
	 * 得到即将弹出的列表数据
	 */
    public List<CMD_Game.tagGoldEgg> getPrizeEggData()
    {
        // Returns the live queue, possibly null after release, so changes by callers affect what
        // sendGainGoldEgg sends.
        return prizeEgg;
    }

    /**
     * 发送GAINGOLDEGG后，本地数据也立即清除
     */
    public CMD_Game.tagGoldEgg sendGainGoldEgg()
    {
        // Returns the egg that was claimed, or null when the queue is empty or null and nothing is
        // sent.
        CMD_Game.tagGoldEgg sentObj = null;
        if (prizeEgg != null && !prizeEgg.isEmpty())
        {
            // 按列表的顺序获奖
            sentObj = prizeEgg.remove(0);
            
            CMD_Game.CMD_C_GainGoldEgg msg = new CMD_Game.CMD_C_GainGoldEgg();
            // Integer.parseInt throws NumberFormatException if the uid is not numeric, after the
            // egg has already been removed.
            msg.dwUserID = Integer.parseInt(UserInfo.getInstance().getUid());
            msg.nEggID = (int) sentObj.m_nEggID;
            msg.nData = (int) sentObj.goldData;
            msg.nType = sentObj.goldEggType;
            
            // The 16 bytes are written in GlobalDef.BYTE_ORDER and sent as main command 100, sub
            // 66.
            int size = 16;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            buffer.order(GlobalDef.BYTE_ORDER);
            msg.serialize(buffer);

            sendToRoom(100, 66, buffer.array(), size);
        }
        return sentObj;
    }
    
    @Override
    public void setPrizeGoldEgg(CMD_Game.tagPrizeGoldEgg goldEgg)
    {
        // A null argument leaves the queue untouched; otherwise its contents are replaced by the
        // first m_PrizeCount prizes, so the array must hold at least that many.
        if (goldEgg != null)
        {
            if (prizeEgg == null)
            {
                prizeEgg = new ArrayList<>();
            }
            else
            {
                prizeEgg.clear();
            }
            
            for (int n = 0; n < goldEgg.m_PrizeCount; ++n)
            {
                prizeEgg.add(goldEgg.m_pPrize[n]);
            }
        }
    }

    @Override
    public void setActiveGoldEgg(CMD_Game.tagGameGoldEgg goldEgg)
    {
        // Same replace-all rule as setPrizeGoldEgg, using m_nCountEgg entries of m_goldEgg.
        if (goldEgg != null)
        {
            if (gameEgg == null)
            {
                gameEgg = new ArrayList<>();
            }
            else
            {
                gameEgg.clear();
            }
            
            for (int n = 0; n < goldEgg.m_nCountEgg; ++n)
            {
                gameEgg.add(goldEgg.m_goldEgg[n]);
            }
        }
    }

    public void showGoldEgg()
    {
        // GoldEggActivity is launched only while at least one prize is queued.
        if (prizeEgg != null && !prizeEgg.isEmpty())
        {
            Intent intent = new Intent(activity, GoldEggActivity.class);
            ActivityUtil.startActivity(activity, intent);
        }
    }
}
