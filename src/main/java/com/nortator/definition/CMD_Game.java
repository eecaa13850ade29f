/*
 * Defines the command codes and fixed-layout packet structures for talking to a game room server:
 * main command groups, the sub-command codes inside each group, message-type flags, and nested
 * classes that mirror each packet. Incoming packets are decoded by static create or creat
 * factories, which read fields in wire order from a ByteBuffer already positioned at the payload
 * and advance it by exactly the bytes they consume. Outgoing requests are written the same way by
 * serialize methods. Each SIZE constant is the byte count on the wire, the sum of the field widths
 * read or written, so a Java int field often stands for two bytes. Fixed-width text fields are
 * decoded as GB2312 through StringUtil, and byte order comes from the buffer itself.
 */
package com.nortator.definition;

import android.graphics.Color;
import android.util.Log;

import com.nortator.core.util.ByteBufferUtil;
import com.nortator.core.util.SizeOfC;
import cn.pelletia.nanive.crossplatform.StringUtil;
import com.nortator.game.client.RuntimeData;

import java.nio.ByteBuffer;

/*
 *   这是个定义文件一样的东东，
 *   随着规则的制定
 */
public class CMD_Game implements SizeOfC {

	/**
	 * Main codes pick a message group, and the SUB_ codes below only mean something paired with
	 * their main code, because sub values repeat across groups: 100 is logon success, server info,
	 * table info, user come and system message.
	 */
	public static final int MDM_GR_LOGON = 1;// / / 登录信息
	public static final int MDM_GR_USER = 2;// / / 用户信息
	public static final int MDM_GR_INFO = 3;// / / 配置信息
	public static final int MDM_GR_STATUS = 4;// / / 状态信息
	public static final int MDM_GR_MANAGER = 5;// / / 管理命令
	public static final int MDM_GR_SERVER_INFO = 11;// / / 房间信息
	public static final int MDM_GR_SYSTEM = 10;// / / 系统消息
	public static final int MDM_GR_GOODS = 12;

	// /////////////
	// //登录 csm int MDM_GR_LOGON
	public static final int SUB_GR_LOGON_ACCOUNTS = 1;// / / 帐号登录 cmd csm
	public static final int SUB_GR_LOGON_USERID = 2;// / / ID 登录 cmd
	public static final int SUB_GR_LOGON_SUCCESS = 100;// / / 登录成功 rst
	public static final int SUB_GR_LOGON_ERROR = 101;// / / 登录失败 rst
	public static final int SUB_GR_LOGON_FINISH = 102;// / / 登录完成 rst csm

	// 物品--------------12----------------------------------------*/
	public static final int SUB_GR_GOODSATTRIBUTE = 1; // / 物品属性包
	public static final int SUB_GR_USEROWNGOODS = 2; // / 用户拥有物品包
	public static final int SUB_GR_UPDATE_OWNGOOODS = 3; // / 更新用户拥有物品包
	public static final int SUB_GR_BUYGOODS = 4; // / 用户购买物品
	public static final int SUB_GR_USENEWGOODS = 5; // / 用户去使用物品
	public static final int SUB_GR_USEUSINGGOODS = 6; // / 使用和时装相关的信息
	public static final int SUB_GR_USENEWGOODS_RE_P = 7; // / 如果使用的是没有拥有过的物品，此时直接返回使用成功
	public static final int SUB_GR_USEUSINGGOODS_RE_P = 8; // / 使用和时装相关的信息后的结果返回

	// ///////////////----------------------------
	// 房间 csm int MDM_GR_INFO
	public static final int SUB_GR_SERVER_INFO = 100;// / / 房间信息 rst

	/**
	 * Same value as SUB_GR_SERVER_INFO, so code that switches on the sub code alone cannot tell
	 * these two apart.
	 */
	public static final int SUB_GR_ONLINE_COUNT_INFO = 100;// / 房间列表人数信息

	// ///////////////----------------------------
	// 状态 csm int MDM_GR_STATUS

	public static final int SUB_GR_TABLE_INFO = 100;
	public static final int SUB_GR_TABLE_STATUS = 101;

	public static final int SUB_GR_SEND_WARNING = 1;// / / 发送警告 cmd
	public static final int SUB_GR_SEND_MESSAGE = 2;// / / 系统消息 cmd
	public static final int SUB_GR_LOOK_USER_IP = 3;// / / 查看地址 cmd
	public static final int SUB_GR_KILL_USER = 4;// / / 踢出用户 cmd
	public static final int SUB_GR_LIMIT_ACCOUNS = 5;// / / 禁用帐号 cmd
	public static final int SUB_GR_SET_USER_RIGHT = 6;// / / 设置权限 cmd

	// 场间转移
	public static final int SUB_GR_OPTION_SERVER = 7; // / / 房间配置 cmd
	public static final int SUB_GR_TRAN_GAMEGOLD = 8; // / 转到游戏服务器
	public static final int SUB_GR_TRAN_GOLD_R = 105;

	public static final int SUB_GR_VALID_SERVER = 106;// 用户连接上大厅，通知服务要连接那个房间

	// 踢人
	public static final int SMT_EJECT_KICKUSER = /* 0X2000 */8192;// 接收服务器发送的效验踢人请求

	// /////////////
	// / 系统消息
	public static final int SUB_GR_MESSAGE = 100;// / / 系统消息
	public static final int SUB_GR_SYSMESSAGE = 101;// / / 系统消息
	public static final int SUB_GR_MESSAGE2 = 102;

	/**
	 * The SMT_ values 1, 2, 4, 8, 4096, 8192 and 16384 are each a different single bit, so they
	 * can be combined with | and tested with &; for example SMT_INFO | SMT_EJECT is 3, and 3 &
	 * SMT_EJECT is nonzero.
	 */
	public static final int SMT_INFO = 1;// / / 信息消息
	public static final int SMT_EJECT = 2;// / / 弹出消息
	public static final int SMT_GLOBAL = 4;// / / 全局消息
	public static final int SMT_CLOSE_ROOM = 4096;// / / 关闭房间
	public static final int SMT_INTERMIT_LINE = 16384;

	/**
	 * Types run consecutively from 1, and enMTCount is 5, one past the last real type (4), so a
	 * loop from 1 while below enMTCount visits each type once.
	 */
	public static final int MessageType_enMTGlobal = 1; // 全局消息
	public static final int MessageType_enMTStation = 2; // 站消息
	public static final int MessageType_enMTRoom = 3; // 房间消息
	public static final int MessageType_enMTPerson = 4; // 个人消息
	public static final int MessageType_enMTCount = 5; // 消息类型总数目

	// ///////////////----------------------------
	// 配置 csm int MDM_GR_INFO

	public static final int SUB_GR_ORDER_INFO = 101;
	public static final int SUB_GR_MEMBER_INFO = 102;
	public static final int SUB_GR_COLUMN_INFO = 103;// / / 列表配置 rst
	public static final int SUB_GR_CONFIG_FINISH = 104;// / / 配置完成 rst csm
	public static final int SUB_GR_GIFT_POOL_INFO = 105;
	public static final int SUB_GR_GIFT_POOL_WINNER = 106;
	public static final int SUB_GR_CONFIG_GOLDEGG = 107;
	public static final int SUB_GR_ONLINE_USER = 108;
	public static final int SUB_GR_ONLINE_USER_OVER = 109;

	// ///////////////----------------------------
	// 用户 csm int MDM_GR_USER

	public static final int SUB_GR_USER_COME = 100;// / / 用户信息 rst
	public static final int SUB_GR_USER_STATUS = 101;// / / 用户状态 rst
	public static final int SUB_GR_USER_SCORE = 102;// / / 用户分数 rst
	public static final int SUB_GR_USER_SCOREEX = 105;// / / 用户分数 rst
	public static final int SUB_GR_USER_GOLDEGG = 106;

	public static final int SUB_GR_USER_SITREADY = 104;
	public static final int SUB_GR_SIT_FAILED = 103;// / / 坐下失败 cmd
	public static final int SUB_GR_USER_SIT_REQ = 1;// / / 用户坐下 cmd
	public static final int SUB_GR_USER_LOOKON_REQ = 2;// / / 用户旁观 cmd
	public static final int SUB_GR_USER_STANDUP_REQ = 3;// / / 用户起立 cmd
	public static final int SUB_GR_USER_LEFT_GAME_REQ = 4;// / / 用户强退 cmd
	public static final int SUB_GR_START_GAMECLIENT = 102;

	public static final int SUB_GR_USER_INVITE = 300;// / / 用户邀请 rst
	public static final int SUB_GR_USER_INVITE_REQ = 301;// / / 用户邀请 cmd

	public static final int SUB_GR_USER_RULE = 202; // / / 用户规则 cmd
	public static final int SUB_GR_USER_MEMBER = 203; // / / 用户会员 cmd
	
	public static final int SUB_GR_USER_WISPER = 201;// / / 用户私聊 cmd,rst
	
	// 金币银行
	public static final int SUB_GR_USER_GAGE = 302; // / / 用户银行Gage
	/**
	 * Shares 302 with SUB_GR_USER_GAGE in the same user group.
	 */
	public static final int SUB_GR_USERINFOR = 302;

	// ///////////////----------------------------
	// 多媒体

	public static final int SUB_GR_CAMERA_STATUS = 400;

	// 个人信息
	public static final int SUB_GR_PLAYER_INFOR = 500;

	public static final int SUB_GR_USER_CHAT = 200;// / / 用户聊天 cmd,rst

	// --------------------------------------竞赛之行
	public static final int SUB_GR_USER_MATCH_RET = 600; // 开始竞赛的一次性的信息

	public static final int SUB_GR_USER_MATCH_JION_WAIT = 601; // 正在等待游戏结果返回
	public static final int SUB_GR_USER_MATCH_JION_FAIL = 602; // 加入此场次竞赛的失败[金币不足]
	public static final int SUB_GR_USER_MATCH_WAIT = 603; // 进入等待区域
	public static final int SUB_GR_USER_MATCH_END = 604; // 竞赛结束
	public static final int SUB_GR_USER_MATCH_RANK = 605; // 竞赛结果排行
	public static final int SUB_GR_USER_MATCH_REQ_MATCH = 606; // 客户端请求进入竞赛
	public static final int SUB_GR_USER_MATCH_JION_SUC = 607; // 客户端请求进入竞赛成功
	public static final int SUB_GR_USER_MATCH_WAIT_EXIT = 608;
	public static final int SUB_GR_USER_MATCH_SIT = 609;
	public static final int SUB_GR_USER_MATCH_LOST = 610; // 玩家淘汰

	public static final int SUB_GR_USER_MATCH_WIN = 611; // 游戏结束的时候获得金币。
	public static final int SUB_GR_USER_MATCH_INVITE = 616; // 邀请别人参加竞赛
	public static final int SUB_GR_USER_MATCH_USERFULL = 615; // 用户已满，不能邀请了
	public static final int SUB_GR_USER_MATCH_USER_COME = 613; // 等待区另外一个玩家进入
	
	public static final int SUB_GR_USER_MATCH_LOST_USERID = 612;
	public static final int SUB_GR_USER_MATCH_START = 614; // 游戏开始，但可能有人离开没有进入==根据人数决定
	public static final int SUB_GR_USER_MATCH_REQ_WAIT = 617; // 客户端请求进入tips
	public static final int SUB_GR_USER_MATCH_SCORE = 618; // 竞赛更新玩家的积分

	public static final int ET_NULL = 0x00;// 空 蛋 
	public static final int ET_GOLD = 0x01;// 生成金币 的蛋
	public static final int ET_COUPON = 0x02;// 生成优惠卷蛋

	/**
	 * Caps the egg array in tagGameGoldEgg; PRIZE_MAX_COUNT below caps the prize array in
	 * tagPrizeGoldEgg, and both factories stop storing entries past these caps.
	 */
	public static final int GAME_EGG_COUNT = 9;
	public static final int PRIZE_MAX_COUNT = 20;

	// 系统消息
	public static final int SMT_LACKGOLD = 8; // / 资料不够消息

	// 物品----------------------------------------------------------
	public static class CMD_GR_GoodsAttribute {
		public static final int SIZE = 1028;

		public static final int ITEM_MAX = 10;
		public int recordcnt;// / 这次包里物品数目
		/**
		 * Ten slots that start as null; nothing in this class fills them.
		 */
		GlobalGoodsDef.tagGoodsAttribute[] items = new GlobalGoodsDef.tagGoodsAttribute[ITEM_MAX];

	}

	public static class CMD_GR_UserOwnGoods {
		public static final int SIZE = 252;

		public static final int ITEM_MAX = 10;
		public int recordcnt;// / 这次包里物品数目
		GlobalGoodsDef.tagUserOwnGoodsItem[] OwnItems = new GlobalGoodsDef.tagUserOwnGoodsItem[ITEM_MAX];

	}

	public static class CMD_GR_UserBuyGoods {
		public static final int SIZE = 6;

		public int GoodsID;
		public int BuyNum;
	}

	public static class CMD_GR_UserBuyReport {
		public static final int SIZE = 273;

		public static final int MSG_MAX = 256;

		public short errcode;
		public int msglen;
		public String msg;
		public int GoodsID;
		public int BuyNum;
		public long gold;
	}

	public static class CMD_GR_UseGoods {
		public static final int SIZE = 11;

		public static final int USE_DAT_MAX = 256;

		public int GoodsID;

		public int UseDatLen;

		/**
		 * Holds 256 slots whatever UseDatLen says.
		 */
		public short[] UseDat = new short[USE_DAT_MAX];

		/**
		 * A non-static inner class, so creating one needs an enclosing CMD_GR_UseGoods instance.
		 */
		class tagUsePresent {
			public static final int SIZE = 4;

			public int UserID;
		}
	};

	public static class CMD_GR_UseGoods_Report {
		public static final int SIZE = 6;

		public int GoodsID;

		public int ErrorCode;
	};

	public static class CMD_GR_OnLine {
		public static final int SIZE = 2;

		public int wUserCount;

		/**
		 * buf.order changes the buffer's byte order for every later read and write on that buffer,
		 * not just this put. The count is narrowed to 16 bits, so 70000 goes out as 4464 (70000 −
		 * 65536).
		 */
		public void serialize(ByteBuffer buf) {
			buf.order(GlobalDef.BYTE_ORDER);

			buf.putShort((short) wUserCount);
		}

	};

	// 房间列表人数信息
	public static class tagOnLineCountInfo {
		public static final int SIZE = 6;

		public int wKindID;
		public int dwOnLineCount;

		/**
		 * Reads a 2-byte kind and a 4-byte count, 6 bytes matching SIZE. The short is
		 * sign-extended, so 0xFFFF arrives as -1. len is not read.
		 */
		public static tagOnLineCountInfo create(ByteBuffer message, int len) {
			tagOnLineCountInfo res = new tagOnLineCountInfo();
			res.wKindID = message.getShort();
			res.dwOnLineCount = message.getInt();
			return res;
		}
	};

	public static final int OSF_ROOM_CHAT = /* 0x000001 */1;// 房间聊天
	public static final int OSF_GAME_CHAT = /* 0x000002 */2;// 游戏聊天
	public static final int OSF_ROOM_WISPER = 3;// 私聊聊天
	public static final int OSF_ENTER_GAME = 4;// 进入游戏房间
	public static final int OSF_ENTER_ROOM = 5;// 进入游戏房间
	public static final int OSF_SHALL_CLOSE = 6;// 游戏关闭

	// ///服务与客户端的通信结构
	public static class CMD_GR_OptionServer {
		public static final int SIZE = 2;

		public short cbOptionFlags;
		// options value
		public short cbOptionValue;

	};

	public static class CMD_GR_SetUserRight {
		public static final int SIZE = 11;

		// right 模式
		public short cbGameRight;

		// right 权限
		public short cbLuckyRight;
		public short cbLimitGameChat;// bool
		public short cbLimitPlayGame;// bool
		public short cbLimitLookonGame;
		public short cbLimitRoomChat;
		public short cbLimitSendWisper;

		// 被设置用户ID
		public int dwTargetUserID;

	};

	public static class CMD_GR_LimitAccounts {
		public static final int SIZE = 4;

		public int dwTargetUserID;

	};

	public static class CMD_GR_KillUser {
		public static final int SIZE = 4;

		public int dwTargetUserID;

	};

	public static class CMD_GR_LookUserIP {
		public static final int SIZE = 4;

		public int dwTargetUserID;

	};

	public static class CMD_GR_SendMessage {
		public static final int SIZE = 516;

		public short cbGame;
		public short cbRoom;
		public String szSystemMessage;
		public int wChatLength;

	};

	public static class CMD_GR_SendWarning {
		public static final int SIZE = 518;

		public int dwTargetUserID;
		public String szWarningMessage;
		public int wChatLength;

	};

	public static class CMD_GR_TableStatus {
		/**
		 * 8 bytes: a 2-byte table id followed by the 6-byte layout of tagTableStatus.
		 */
		public static final int SIZE = 8;

		public int wTableID;
		public short bTableLock;
		public short bPlayStatus;
		public int dwTablePlayRanderTimes;// 玩的局数

	};

	public static class tagTableStatus {
		/**
		 * 6 bytes per entry, with one byte each for lock and play status and four for the play
		 * count.
		 */
		public static final int SIZE = 6;

		public short bTableLock;
		public short bPlayStatus;
		public int dwTablePlayRanderTimes;// 玩的局数
	};


	public static class CMD_GR_TableInfo {
		/**
		 * 3074 is 2 bytes of count plus 512 entries of 6 bytes each (2 + 3072).
		 */
		public static final int SIZE = 3074;

		public int wTableCount;
		/**
		 * 512 slots that start as null.
		 */
		tagTableStatus[] TableStatus = new tagTableStatus[512];

	};

	public static class tagColumnItem {
		/**
		 * 20 bytes per column entry.
		 */
		public static final int SIZE = 20;

		public int wColumnWidth;
		public int wDataDescribe;
		public String szColumnName;
	}


	public static class CMD_GR_ColumnInfo {
		/**
		 * 642 is 2 bytes of count plus 32 column entries of 20 bytes (2 + 640).
		 */
		public static final int SIZE = 642;

		public int wColumnCount;
		tagColumnItem[] ColumnItem = new tagColumnItem[32];
	};

	public static class tagOrderItem {
		/**
		 * 36 bytes: 4 for the score plus 16 descriptors of 2 bytes each.
		 */
		public static final int SIZE = 36;

		public int lScore;
		public int[] wOrderDescribe = new int[16];

	}

	public static class CMD_GR_OrderInfo {
		/**
		 * 4610 is 2 bytes of count plus 128 order entries of 36 bytes (2 + 4608).
		 */
		public static final int SIZE = 4610;

		public int wOrderCount;
		tagOrderItem[] OrderItem = new tagOrderItem[128];
	};


	public static class CMD_GR_ScoreInfo {
		public static final int SIZE = 4;

		public int wDescribeCount;
		public int[] wDataDescribe = new int[16];
	};

	public static class CMD_GR_ServerInfo {
		public static final int SIZE = 8;

		
		public int wKindID;

		
		public int wGameGenre;
		
		public int wTableCount;
		
		public int wChairCount;

		/**
		 * Four 2-byte reads in the order kind, genre, table count, chair count make the 8 bytes of
		 * SIZE. Each value is sign-extended, so counts above 32767 come out negative. len is not
		 * read.
		 */
		public static CMD_GR_ServerInfo create(ByteBuffer message, int len) {
			CMD_GR_ServerInfo res = new CMD_GR_ServerInfo();
			res.wKindID = message.getShort();
			res.wGameGenre = message.getShort();
			res.wTableCount = message.getShort();
			res.wChairCount = message.getShort();
			return res;
		}
	};

	// 奖池信息
	public static class CMD_GR_GiftPoolInfo {
		public int dwServerID;
		public int dwGift;
		public int dwAddGift;

		/**
		 * Consumes 12 bytes, three 4-byte ints, and has no SIZE constant; len is not read.
		 */
		public static CMD_GR_GiftPoolInfo creat(ByteBuffer message, int len) {
			CMD_GR_GiftPoolInfo res = new CMD_GR_GiftPoolInfo();
			res.dwServerID = message.getInt();
			res.dwGift = message.getInt();
			res.dwAddGift = message.getInt();
			return res;
		}
	};

	// 奖池中奖者
	public static class CMD_GR_GiftPoolWinner {
		public static final int SIZE = 268;

		private static final short MSG_MAX = 256;

		public int dwServerID;
		public int dwUserID;
		public int dwGift;
		public String msg;

		/**
		 * After the 12 bytes of ids, it always takes a full 256-byte text block, giving 268 in
		 * total to match SIZE. If fewer bytes remain, ByteBuffer.get throws
		 * BufferUnderflowException instead of reading a shorter string.
		 */
		public static CMD_GR_GiftPoolWinner creat(ByteBuffer message, int len) {
			CMD_GR_GiftPoolWinner res = new CMD_GR_GiftPoolWinner();
			res.dwServerID = message.getInt();
			res.dwUserID = message.getInt();
			res.dwGift = message.getInt();

			byte[] bString = new byte[MSG_MAX];
			message.get(bString);

			res.msg = StringUtil.getString_ENCODING_GB2312(bString);
			return res;
		}
	};

	/// 比赛区域结果
	public static class Match_Accounts
	{

		/**
		 * Holds one name decoded from a 32-byte field in CMD_GR_MatchRankTotal.create.
		 */
		public String Accounts;// 昵称
	};
	
	public static class CMD_GR_MatchLostUserID {
		public int nUserCount;
		//写数据的长度限制
		public int[] dwUserID;		
		/**
		 * The count is clamped to 32. A count of 40, for example, reads 32 ids and leaves the
		 * other eight ints (32 bytes) unread in the buffer. nUserCount stores the clamped value,
		 * so it always equals dwUserID.length.
		 */
		public static CMD_GR_MatchLostUserID create(ByteBuffer message,
				int len) {
			CMD_GR_MatchLostUserID res = new CMD_GR_MatchLostUserID();
			int nCount = message.getInt();
			nCount = Math.min(nCount , 32);
			int[] userIDs = new int[nCount];
			for (int i = 0; i < nCount; i++) {
				userIDs[i] = message.getInt();
			}

			res.nUserCount = nCount;
			res.dwUserID = userIDs;
			return res;
		}

	};
	
	public static class CMD_GR_MatchRankTotal {
		
		/**
		 * Fixes five slots in every column array. create reads five entries per column whatever
		 * nUserCount says.
		 */
		public static final int MAX_COUNT = 5;
		
		public int nUserCount;
		public int[] dwUserID = new int[MAX_COUNT];// 用户id
		public Match_Accounts[] szAccounts = new Match_Accounts[MAX_COUNT];// 昵称
		public long[] szGold = new long[MAX_COUNT];// 金币
		public int[] szGift = new int[MAX_COUNT];// 礼卷
		public int[] szMedal = new int[MAX_COUNT];// 勋章
		public int nPeroid;// 比赛周期。	
		public int nStartTime;// 开始时间。
		public int nEndTime;// 结束时间 。
		

		/**
		 * The layout is column by column: a count, five ids, five 32-byte names, five 8-byte gold
		 * values, five gift ints, five medal ints, then period, start and end. That consumes 4 +
		 * 20 + 160 + 40 + 20 + 20 + 12 = 276 bytes. print runs last, once every array is filled.
		 */
		public static CMD_GR_MatchRankTotal create(ByteBuffer message,
				int len) {
			CMD_GR_MatchRankTotal res = new CMD_GR_MatchRankTotal();
			res.nUserCount = message.getInt();
			for (int i = 0; i < MAX_COUNT; i++) {
				res.dwUserID[i] = message.getInt();
			}
			for (int i = 0; i < MAX_COUNT; i++) {
				byte[] szName = new byte[32];
				message.get(szName);
				Match_Accounts match_Accounts = new Match_Accounts();
				match_Accounts.Accounts = StringUtil.getString_ENCODING_GB2312(szName);
				res.szAccounts[i] = match_Accounts;
			}
			for (int i = 0; i < MAX_COUNT; i++) {
				res.szGold[i] = message.getLong();
			}
			for (int i = 0; i < MAX_COUNT; i++) {
				res.szGift[i] = message.getInt();
			}
			for (int i = 0; i < MAX_COUNT; i++) {
				res.szMedal[i] = message.getInt();
			}
			res.nPeroid = message.getInt();
			res.nStartTime = message.getInt();
			res.nEndTime = message.getInt();

			res.print();
			return res;
		}
		
		/**
		 * True for a count of 0 or below. The arrays still hold the five entries read from the
		 * packet, so callers check this before using them.
		 */
		public boolean invalid() {
			return nUserCount < 1;
		}

		/**
		 * Returns at once unless RuntimeData.LOG_ENABLE is set. It reads .Accounts from every
		 * szAccounts slot, so it depends on create having filled all five, which create does
		 * before calling it.
		 */
		private void print() {
			if(!RuntimeData.LOG_ENABLE){
				return;
			}
			StringBuffer s = new StringBuffer();
			s.append("用户个数：").append(nUserCount);
			s.append("\n");
			
			s.append("用户ID：");
			for (int i = 0; i < MAX_COUNT; i++) {
				s.append(dwUserID[i]).append(",");
			}
			s.append("\n");	
			
			s.append("昵称：");
			for (int i = 0; i < MAX_COUNT; i++) {
				s.append(szAccounts[i].Accounts).append(",");
			}
			s.append("\n");
			
			s.append("金币：");
			for (int i = 0; i < MAX_COUNT; i++) {
				s.append(szGold[i]).append(",");
			}
			s.append("\n");
			
			s.append("礼券：");
			for (int i = 0; i < MAX_COUNT; i++) {
				s.append(szGift[i]).append(",");
			}
			s.append("\n");
			
			s.append("勋章：");
			for (int i = 0; i < MAX_COUNT; i++) {
				s.append(szMedal[i]).append(",");
			}
			s.append("\n");
			
			s.append("peroid：").append(nPeroid).append("\n");
			s.append("startTime：").append(nStartTime).append("\n");
			s.append("endTime：").append(nEndTime);
			
			Log.i("match", s.toString());
		}
	};

	// 竞赛返回信息
	public static class CMD_GR_MatchRet {
		public static final int SIZE = 12;

		public static final int MatchRetInfo_suc = 0;
		public static final int MatchRetInfo_goldNotEnough = 1;
		public static final int MatchRetInfo_lackPeople = 2;
		public static final int MatchRetInfo_lackPeopleAndClearReady = 3;
		public static final int MatchRetInfo_waitExit = 4;
		public static final int MatchRetInfo_resultGold = 5;
		public static final int MatchRetInfo_matchUserCount = 6;
		public static final int MatchRetInfo_matchID = 7;
		public static final int MatchRetInfo_ticketsNotEnough = 8;
		public static final int MatchRetInfo_finishTime = 9;

		public int dwRetID;
		public long dwInfo;

		/**
		 * A 4-byte id followed by an 8-byte info value, 12 bytes matching SIZE. dwInfo is a long,
		 * so the whole 8 bytes are kept.
		 */
		public static CMD_GR_MatchRet create(ByteBuffer message, int len) {
			CMD_GR_MatchRet res = new CMD_GR_MatchRet();
			res.dwRetID = message.getInt();
			res.dwInfo = message.getLong();
			return res;
		}
	};


	/// 系统消息
	
	public static class CMD_GR_Message {
		public static final int SIZE = 1028;

		public int wMessageType;
		public int wMessageLength;
		public String szContent;

		/**
		 * The type is sign-extended, but the length is masked with 0xffff, so 0x8000 reads as
		 * 32768, not -32768. The text length is clamped to what remains: a declared 50 with 20
		 * bytes left decodes 20 bytes instead of throwing. wMessageLength keeps the declared
		 * value, not the clamped one.
		 */
		public static CMD_GR_Message create(ByteBuffer buffer, int len) {
			CMD_GR_Message res = new CMD_GR_Message();
			res.wMessageType = buffer.getShort();
			res.wMessageLength = buffer.getShort() & 0xffff;

			byte[] bString = new byte[Math.min(res.wMessageLength, buffer.remaining())];
			buffer.get(bString);

			String msg = StringUtil.getString_ENCODING_GB2312(bString);
			res.szContent = msg;
			return res;
		}
	};

	// //////////系统消息
	public static class CMD_GR_Message2
	{
		public static final int MAX_MSGLEN = 1024;
		public static final int SIZE = 1033;
		
		/**
		 * Header order is 1 type byte, 4 reserved bytes, a 4-byte color, 1 delay byte and a 2-byte
		 * length, then text clamped to the remaining bytes as in CMD_GR_Message. The single bytes
		 * are sign-extended into shorts, so 0xFF becomes -1.
		 */
		public static CMD_GR_Message2 create(ByteBuffer buffer, int len) {
			CMD_GR_Message2 res = new CMD_GR_Message2();
			res.nType = buffer.get();
			for (int i = 0; i < 4; i++) {
				res.nReserve[i] = buffer.get();
			}
			// 颜色按 0x00BBGGRR 排列
			int  color=buffer.getInt();
            // With color 0x00336699, R is 0x99, G is 0x66 and B is 0x33; the top byte of the
            // packet value is dropped.
            int R = color & 0xff;  
            int G = (color >> 8) & 0xff;  
            int B = (color >> 16) & 0xff;
			// Color.rgb sets alpha to 0xFF, so dwColor is an opaque Android ARGB int, not the
			// packet's BGR layout.
			res.dwColor =Color.rgb(R, G, B);  ;
			res.nDelay = buffer.get();
			res.wMessageLength = buffer.getShort() & 0xffff;

			byte[] bString = new byte[Math.min(res.wMessageLength, buffer.remaining())];
			buffer.get(bString);

			String msg = StringUtil.getString_ENCODING_GB2312(bString);
			res.szMessage = msg;
			return res;
		}

		
		/**
		 * Declaring these after create has no effect on the wire layout, which is set only by
		 * create's read order.
		 */
		public short nType;
		public short[] nReserve =new short[4] ;
		public int dwColor;
		public short nDelay;
		
		public int wMessageLength;
		public String szMessage;
	};

	

	/// 用户信息
	public static class CMD_GR_UserMember {
		/**
		 * 13 bytes: a 4-byte id, a 1-byte flag and an 8-byte expiry.
		 */
		public static final int SIZE = 13;

		public int dwUserID;

		public short cbMebmerFlag;
		public long cbMemberOverTime;

	};

	public static class CMD_GR_CameraStatus {
		/**
		 * 5 bytes: a 4-byte id and a 1-byte flag.
		 */
		public static final int SIZE = 5;

		public int dwUserID;

		public short FLAG;
	};
	
	
	
	public static class CMD_GR_UserInvite {
		/**
		 * 6 bytes: a 2-byte table id and a 4-byte user id.
		 */
		public static final int SIZE = 6;

		public int wTableID;
		public int dwUserID;

	};


	public static class CMD_GR_UserRule {
		public static final int SIZE = 70;

		public boolean bCheckSameIP;
		public boolean bLimitWin;
		public boolean bLimitFlee;
		public boolean bLimitScore;
		public boolean bLimitGold;
		public boolean bLimitDelay;
		public boolean bPassword;

		public long lLessGold;
		public long lMaxGold;
		public int lMaxScore;
		public int lLessScore;

		public int wWinRate;
		public int wFleeRate;
		public int wNetDelay;

		public String szPassword;

	};

	public static class CMD_GR_UserChat {
		public static final int SIZE = 526;

		public int wChatLength;
		public int dwTargetUserID;
		public int dwSendUserID;
		public int crFontColor;

		public String szChatMessage;

	};

	public static class CMD_GR_Wisper {
		public static final int SIZE = 526;

		public int wChatLength;
		public int dwTargetUserID;
		public int dwSendUserID;
		public int crFontColor;

		public String szChatMessage;

	};

	public static class CMD_GR_SitFailed {
		public static final int SIZE = 259;

		public String szFailedDescribe;
		public int wTableID;
		public boolean bSetMask;

		/**
		 * A 256-byte text block, a 2-byte table id and one flag byte make the 259 of SIZE. Any
		 * nonzero flag byte becomes true.
		 */
		public static CMD_GR_SitFailed create(ByteBuffer message, int len) {
			CMD_GR_SitFailed res = new CMD_GR_SitFailed();
			byte[] bString = new byte[256];
			message.get(bString);

			String content = StringUtil.getString_ENCODING_GB2312(bString);

			res.szFailedDescribe = content;
			res.wTableID = message.getShort();
			res.bSetMask = message.get() != 0;

			return res;
		}

	};

	public static class CMD_GR_UserGage {
		public static final int SIZE = 4;
		public int dwUserID;

		/**
		 * Writes 4 bytes at the current position using whatever byte order the caller set on the
		 * buffer.
		 */
		public void serialize(ByteBuffer buffer) {
			buffer.putInt(dwUserID);
		}

	};


	public static class CMD_GR_UserInviteReq {
		public static final int SIZE = 8;

		public int wTableID;
		public int dwUserID;

		public int wChairID;

		/**
		 * Writes 2 + 4 + 2 bytes, matching the 8 of SIZE. Table and chair ids are cut to their low
		 * 16 bits.
		 */
		public void serialize(ByteBuffer buffer) {
			buffer.putShort((short) wTableID);
			buffer.putInt(dwUserID);
			buffer.putShort((short) wChairID);
		}

	};

	public static class CMD_GR_UserSitReq {
		public static final int SIZE = 40;

		public int wTableID;
		public int wChairID;
		public short cbPassLen;
		public int wNetTimelag;
		public String szTablePass;


		/**
		 * Write order is table, chair, time lag, password length, then password. The time lag goes
		 * before cbPassLen even though it is declared after it, and this order is the wire layout.
		 * The bytes add up as 2 + 2 + 2 + 1 + 33 = 40, matching SIZE, and cbPassLen is narrowed to
		 * one byte.
		 */
		public void serialize(ByteBuffer buffer) {
			buffer.putShort((short) wTableID);
			buffer.putShort((short) wChairID);
			buffer.putShort((short) wNetTimelag);
			buffer.put((byte) cbPassLen);
			ByteBufferUtil.putStringToByteBuffer(buffer, szTablePass, 33);
		}

	};

	public static class CMD_GR_UserScoreEx {
		public static final int SIZE = 20;
		public static final int SIZE_MATCH = 28;

		public int dwUserID;
		public long nGold;
		public int nGiftCoupon;
		public int nWinCountGainEgg;

		public int nRoundID;//从竞赛返回的额外数据
		public int nMatchID;

		/**
		 * The base record is 4 (id) + 8 (gold) + 4 (coupon) + 4 (egg wins) = 20 bytes. When msgLen
		 * is at least 28, two more ints carry the round and match ids; a 20-byte payload leaves
		 * both at 0.
		 */
		public static CMD_GR_UserScoreEx create(ByteBuffer message, int msgLen) {
			CMD_GR_UserScoreEx res = new CMD_GR_UserScoreEx();
			res.dwUserID = message.getInt();
			res.nGold = message.getLong();
			res.nGiftCoupon = message.getInt();
			res.nWinCountGainEgg =  message.getInt();
			if(msgLen >= SIZE_MATCH) {
				res.nRoundID = message.getInt();
				res.nMatchID = message.getInt();
			}
			return res;
		}
	}

	public static class CMD_GR_UserScore {
		public static final int SIZE = 66;

		public int dwUserID;
		/**
		 * This default object is replaced inside create.
		 */
		public GlobalDef.tagUserScore UserScore = new GlobalDef.tagUserScore();

		/**
		 * After the 4-byte id, the buffer goes on to GlobalDef.tagUserScore.create with the same
		 * len, so how far the buffer advances from there depends on that method.
		 */
		public static CMD_GR_UserScore create(ByteBuffer message, int len) {
			CMD_GR_UserScore res = new CMD_GR_UserScore();
			res.dwUserID = message.getInt();
			res.UserScore = GlobalDef.tagUserScore.create(message, len);
			return res;
		}

	};

	public static class CMD_GR_UserStatus {
		public static final int SIZE = 12;

		public int wTableID;
		public int wChairID;
		public int wNetDelay;
		public short cbUserStatus;
		public short cbSitReady;

		public int dwUserID;

		/**
		 * The user id is read first although it is declared last. Three shorts and two bytes
		 * follow, 4 + 6 + 2 = 12 bytes as in SIZE. Status keeps only the low four bits of its byte
		 * (0x13 gives 3), while sit-ready keeps all eight (0xFF gives 255).
		 */
		public static CMD_GR_UserStatus create(ByteBuffer message, int len) {
			CMD_GR_UserStatus res = new CMD_GR_UserStatus();
			res.dwUserID = message.getInt();

			res.wTableID = message.getShort();
			res.wChairID = message.getShort();
			res.wNetDelay = message.getShort();
			res.cbUserStatus = (short) (message.get()&0xf);
			res.cbSitReady = (short) (message.get()&0xff);

			return res;
		}

	};

	public static class CMD_GR_ValidServer {
		// 服务器ID
		public int wServerID;

		/**
		 * Consumes a single 2-byte id, sign-extended; len is not read.
		 */
		public static CMD_GR_ValidServer create(ByteBuffer message,
				int len) {
			CMD_GR_ValidServer res = new CMD_GR_ValidServer();
			res.wServerID = message.getShort();
			return res;
		}
	};


	public static class CMD_GR_LogonError {
		public static final int SIZE = 132;

		public int lErrorCode;
		public String szErrorDescribe;

		/**
		 * A 4-byte code plus a fixed 128-byte text block, 132 bytes as in SIZE.
		 */
		public static CMD_GR_LogonError create(ByteBuffer message, int len) {
			CMD_GR_LogonError res = new CMD_GR_LogonError();
			res.lErrorCode = message.getInt();

			byte[] bString = new byte[128];
			message.get(bString);

			String content = StringUtil.getString_ENCODING_GB2312(bString);
			res.szErrorDescribe = content;
			return res;
		}

	};

	public static class CMD_GR_LogonSuccess {
		public static final int SIZE = 4;

		public int dwUserID;

		public static CMD_GR_LogonSuccess create(ByteBuffer message, int len) {
			CMD_GR_LogonSuccess res = new CMD_GR_LogonSuccess();
			res.dwUserID = message.getInt();
			return res;
		}
	};

	// ID 登录
	public static class CMD_GR_LogonByUserID {
		public static final int SIZE = 45;

		public int dwPlazaVersion;
		public int dwProcessVersion;
		public int dwUserID;
		public String szPassWord;

		/**
		 * 4 + 4 + 4 + 33 = 45 bytes, matching SIZE; the 33 passed for the password is the width of
		 * its field.
		 */
		public void serialize(ByteBuffer buffer) {
			buffer.putInt(dwPlazaVersion);
			buffer.putInt(dwProcessVersion);
			buffer.putInt(dwUserID);
			ByteBufferUtil.putStringToByteBuffer(buffer, szPassWord, 33);
		}
	};

	// 帐号登录
	public static class CMD_GR_LogonByAccounts {
		public static final int SIZE = 73;

		public int dwPlazaVersion;
		public int dwProcessVersion;
		public String szAccounts;
		public String szPassWord;

		/**
		 * 4 + 4 + 32 + 33 = 73 bytes, matching SIZE. The account name uses the overload with the
		 * "GB2312" charset, while the password uses the overload without one.
		 */
		public void serialize(ByteBuffer buffer) {
			buffer.putInt(dwPlazaVersion);
			buffer.putInt(dwProcessVersion);
			ByteBufferUtil.putStringToByteBuffer(buffer, szAccounts, 32, "GB2312");
			ByteBufferUtil.putStringToByteBuffer(buffer, szPassWord, 33);
		}
	};

	/**  金蛋        */
	public static class tagGainGoldEgg{
		long m_nEggID;
	};
	
	public static class tagGameGoldEgg {
		public static final int SIZE = 94;

		public long m_nCountEgg;
		public tagGoldEgg[] m_goldEgg = new tagGoldEgg[GAME_EGG_COUNT];

		/**
		 * The count is read as an int and widened to long, so a negative count runs no iterations.
		 * Only the first nine entries are parsed; with a count above nine, the later entries stay
		 * unread in the buffer, and slots past the count stay null. SIZE 94 is 4 + 9 × 10.
		 */
		public static tagGameGoldEgg create(ByteBuffer message, int len) {
			tagGameGoldEgg res = new tagGameGoldEgg();
			res.m_nCountEgg = message.getInt();
			for (int i = 0; i < res.m_nCountEgg; i++) {
				if(i < GAME_EGG_COUNT) {
					res.m_goldEgg[i] = tagGoldEgg.create(message, len);
				}
			}
			return res;
		}
	}

	public static class tagGoldEgg {
		public static final int SIZE = 10;

		public long m_nEggID;
		public short goldEggType;
		public long goldData;

		/**
		 * 4 + 2 + 4 = 10 bytes. The id and data are ints widened to long with sign, so 0xFFFFFFFF
		 * becomes -1.
		 */
		public static tagGoldEgg create(ByteBuffer message, int len) {
			tagGoldEgg res = new tagGoldEgg();
			res.m_nEggID = message.getInt();
			res.goldEggType = message.getShort();
			res.goldData = message.getInt();
			return res;
		}
	}
	
	public static class tagGoldEggWithUserID {
		public static final int SIZE = 14;

		public long dwUserID;
		public long m_nEggID;
		public short goldEggType;
		public long goldData;
	
		/**
		 * The same layout as tagGoldEgg with a 4-byte user id in front: 4 + 4 + 2 + 4 = 14 bytes.
		 */
		public static tagGoldEggWithUserID create(ByteBuffer message, int len) {
			tagGoldEggWithUserID res = new tagGoldEggWithUserID();
			res.dwUserID = message.getInt();
			res.m_nEggID = message.getInt();
			res.goldEggType = message.getShort();
			res.goldData = message.getInt();
			return res;
		}
	}

	public static class tagPrizeGoldEgg {
		public static final int SIZE = 202;

		public short m_PrizeCount;
		public tagGoldEgg[] m_pPrize = new tagGoldEgg[PRIZE_MAX_COUNT];

		/**
		 * The count is a 2-byte short, so a negative count reads nothing. Entries past the 20
		 * array slots are not read. SIZE 202 is 2 + 20 × 10.
		 */
		public static tagPrizeGoldEgg create(ByteBuffer message, int len) {
			tagPrizeGoldEgg res = new tagPrizeGoldEgg();
			res.m_PrizeCount = message.getShort();
			for (int i = 0; i < res.m_PrizeCount; i++) {
				if(i < res.m_pPrize.length) {
					res.m_pPrize[i] = tagGoldEgg.create(message, len);
				}
			}
			return res;
		}
	}
	
	public static class CMD_C_GainGoldEgg {
		public static final int SIZE = 16;

		//金蛋的ID
		public int nEggID;
		//用户ID
		public int dwUserID;
		//类型
		public int nType;
		public int nData;
		
		/**
		 * Four ints in field order, 16 bytes as in SIZE.
		 */
		public void serialize(ByteBuffer buffer) {
			buffer.putInt(nEggID);
			buffer.putInt(dwUserID);
			buffer.putInt(nType);
			buffer.putInt(nData);
		}
	};
	
	public static class tagSendGoldEggToUser{
		//用户ID
		 long dwUserID;
	};

	/**
	 * Ordinals follow declaration order, NULL 0 through Goods 3, so reordering the constants
	 * changes every ordinal().
	 */
	enum enEggType{
		enEggType_NULL,//空的
		enEggType_Gold,
		enEggType_Gift,
		enEggType_Goods,
	};


}
