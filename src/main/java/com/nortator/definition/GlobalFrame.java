package com.nortator.definition;

import com.nortator.core.util.ByteBufferUtil;
import com.nortator.core.util.SizeOfC;
import cn.pelletia.nanive.crossplatform.StringUtil;

import java.nio.ByteBuffer;

/**
 * Frame-level command codes, message flags and message structs shared with the server. Field order
 * and byte widths in create and serialize must match the server layout exactly.
 */
public class GlobalFrame implements SizeOfC {

	// 框架引擎
	public static final int GS_FREE = 0; // 空闲状态
	public static final int GS_PLAYING = 100; // 游戏状态

	// 用户机必须用到的属性,与服务器共享的属性,必须完全与服务器属性一致,不能用到的属性可以不写，
	public static class tagShareMemory {
		public short szPassWord[] = new short[9]; // 此房间的密码
		public int wDataSize; // 数据大小
		public int dwVideoServerAddr; // 视频服务器地址
	}

	/**
	 * Main command code. The SUB_GF_* values are read only under it, so SUB_GF_SCENE reusing 101
	 * does not clash with it.
	 */
	public static final int MDM_GF_FRAME = 101; // 框架命令
	public static final int SUB_GF_OPTION = 100; // 游戏配置
	public static final int SUB_GF_SCENE = 101; // 游戏场景
	public static final int SUB_GF_INFO = 1; // 游戏信息
	public static final int SUB_GF_USER_READY = 2; // 用户准备
	public static final int SUB_GF_USER_CHAT = 200; // 用户聊天
	public static final int SUB_GF_MESSAGE = 300; // 系统消息
	public static final int SUB_GF_GIVEGOODS = 301; // 系统赠送礼物
	public static final int SUB_GF_GOODSSTATISTIC = 302; // 礼物统计
	public static final int SUB_GF_GOODSMAP = 303; // 通知接收到新礼物的界面变化
	public static final int SUB_GF_ADDFRIEND = 304; // 加为好友
	public static final int SUB_GF_ASKPLAYERINFO = 305; // 要求本桌所有游戏玩家的资料
	public static final int SUB_GF_USEROSE = 306; // 用户花朵对象

	// 系统消息
	public static final int SMT_INFO = 1; // 信息消息
	/**
	 * System message types are bit flags, so several can be combined in one wMessageType. Test
	 * them with isMessage rather than ==.
	 */
	public static final int SMT_EJECT = 2; // 弹出消息
	public static final int SMT_GLOBAL = 4; // 全局消息
	public static final int SMT_LACKGOLD = 8; // 金币不足
	public static final int SMT_CLOSE_GAME = 0x1000; // 强行关闭游戏

	public static final int SMT_EJECT_KICKUSER = 0x2000;

	public static final int SMT_CANT_CHANGE = 0x8000; // 不允许换桌
	public static final int SMT_INTERMIT_LINE = 0x4000; // 中断网络

	public static final int SUB_GF_ASKFORLEAVE = 400; // 向服务器请求离开游戏房间；
	public static final int SUB_GF_LEFTMONEY = 401;// 服务器通知自己的剩余金钱
	public static final int SUB_GF_PLAYSOUND = 500;// 播放单个声音

	// 命令数据

	public static class CMD_GF_Info {
		/**
		 * Size in bytes of the single one-byte field.
		 */
		public static final int SIZE = 1;

		public short bAllowLookon;

		public CMD_GF_Info() {
			super();
		}
	}

	// 游戏配置
	public static class CMD_GF_Option {
		/**
		 * Two one-byte fields, read by create in this order.
		 */
		public static final int SIZE = 2;

		// 对象变量
		public short bGameStatus; // 游戏状态
		public short bAllowLookon; // 允许旁观

		public static CMD_GF_Option create(ByteBuffer message,
				int subCmdLength) {
			CMD_GF_Option msg = new CMD_GF_Option();
			// Each field takes one byte. get() returns a signed byte, so a value above 0x7F
			// arrives as a negative short.
			msg.bGameStatus = message.get();
			msg.bAllowLookon = message.get();
			return msg;
		}

		public CMD_GF_Option() {
			super();
		}
	}

	// 聊天信息
	public static class CMD_GF_UserChat {
		/**
		 * 526 bytes: a 2-byte length, three 4-byte ints and a fixed 512-byte GB2312 text area.
		 */
		public static final int SIZE = 2 + 4 + 4 + 4 + 512;

		// 信息属性
		public int wChatLength; // 信息长度
		public int crFontColor; // 信息颜色
		public int dwSendUserID; // 发送用户
		public int dwTargetUserID; // 目标用户

		// 聊天信息
		public String szChatMessage; // 信息内容

		public static CMD_GF_UserChat create(ByteBuffer message,
				int subCmdLength) {
			CMD_GF_UserChat msg = new CMD_GF_UserChat();
			// The length travels as 2 bytes, though the field is an int.
			msg.wChatLength = message.getShort();
			msg.crFontColor = message.getInt();
			msg.dwSendUserID = message.getInt();
			msg.dwTargetUserID = message.getInt();
			// Always consumes the full 512-byte text area whatever wChatLength says, so the next
			// field starts 526 bytes after the start. Fewer than 512 remaining bytes throws
			// BufferUnderflowException.
			byte[] str = new byte[512];
			message.get(str);
			msg.szChatMessage = StringUtil.getString_ENCODING_GB2312(str);
			return msg;
		}

		public void serialize(ByteBuffer buffer) {
			// Same order and widths as create. The text is written into a 512-byte GB2312 area.
			buffer.putShort((short)wChatLength);
			buffer.putInt(crFontColor);
			buffer.putInt(dwSendUserID);
			buffer.putInt(dwTargetUserID);
			ByteBufferUtil.putStringToByteBuffer(buffer, szChatMessage, 512,"GB2312");
		}

		public CMD_GF_UserChat() {
			super();
		}

	}

	/**
	 * Variable length, so there is no SIZE; the text length comes from the message itself.
	 */
	public static class CMD_GF_Message {
		public int wMessageType; // 消息类型
		public int wMessageLength; // 消息长度

		// 消息内容
		public String szContent;

		// 创建一个对象
		public static CMD_GF_Message create(ByteBuffer message,
				int subCmdLength) {
			CMD_GF_Message msg = new CMD_GF_Message();
			// Read as a signed short. isMessage still works for flags up to 0x8000, because sign
			// extension only sets bits above bit 15.
			msg.wMessageType = message.getShort();
			// Masked so the 16-bit length reads unsigned: 0xFFFF gives 65535, not -1.
			msg.wMessageLength = message.getShort() & 0xFFFF;
			// Clamped to the bytes left so a short packet yields shorter text instead of an
			// exception. For example, a length of 300 with 120 bytes left reads 120.
			int length = Math.min(msg.wMessageLength, message.remaining());
			byte[] temp = new byte[length];
			message.get(temp);
			msg.szContent = StringUtil.getString_ENCODING_GB2312(temp);
			return msg;
		}

		public CMD_GF_Message() {
			super();
		}
	}

	// 请求离开游戏
	public static class CMD_GF_AskForLeave {
		/**
		 * 8 bytes: sender ID, then target ID, in the order serialize writes them.
		 */
		public static final int SIZE = 4 + 4;

		public int dwSendUserID; // 发送用户
		public int dwTargetUserID; // 目标用户

		public void serialize(ByteBuffer buffer) {
			buffer.putInt(dwSendUserID);
			buffer.putInt(dwTargetUserID);
		}
		
		public CMD_GF_AskForLeave() {
			super();
		}
	}

	/**
	 * Not static, so instances need an enclosing GlobalFrame object.
	 */
	class CMD_GF_LeftGold {
		public int userid; // 即将被发送的用户ID
		public int igold; // 游戏币数
	}

	class CMD_GF_PlaySound {
		public int soundid; // 声音ID
		public String fromwho; // 由谁发来
		public String forwho; // 通知给谁
	}

	// 送出礼物
	class CMD_GF_GiveGoods {
		public int dwFromID; // 从谁那里发出
		public int dwToID; // 发给谁
		public int goodsid; // 送什么物品
	}

	public static class CMD_GF_GoodsMap {
		public int goodsid; // 物品ID
		public int goodscnt; // 本物品收到的个数
	}

	// 框架命令码

	public static final int MDM_GF_GAME = 100; // 游戏命令

	// 服务器信息
	/**
	 * typedef struct { WORD wKindID; //名字标识 WORD wServerID; //房间标识 WORD
	 * wTableID; //桌子号码 WORD wChairID; //椅子号码 WORD wGameGenre; //游戏类型 char
	 * szKindName[KIND_LEN]; //名字信息 char szServerName[SERVER_LEN]; //房间名称
	 * WORD wChairCount; //椅子数目 DWORD dwUserID; tagOptionBuffer
	 * OptionBuffer; //配置信息 } IPC_GF_ServerInfo;
	 */
	class IPC_GF_ServerInfo {
		public int wKindID; // 名字标识
		public int wServerID; // 房间标识
		public int wTableID; // 桌子号码
		public int wChairID; // 椅子号码
		public int wGameGenre; // 游戏类型
		public String szKindName;
		public String szServerName; // 房间名称
		public int wChairCount; // 椅子数目
		public int dwUserID; // 用户ID
		GlobalDef.tagOptionBuffer OptionBuffer; // 配置信息
	}

	/**
	 * typedef struct { DWORD dwUserID; //用户 I D WORD wNetDelay; //网络延时 BYTE
	 * cbUserStatus; //用户状态 } IPC_UserStatus;
	 */
	class IPC_UserStatus {
		public int dwUserID;// //用户 I D
		public int wNetDelay;// //网络延时
		public short cbUserStatus;// //用户状态
	}

	class IPC_UserScore {
		public int dwUserID; // 用户 I D
		GlobalDef.tagUserScore UserScore;
	}

	class IPC_CameraStatus {
		public int dwUserID;
		public short FLAG; // FLAG == 1 请求视频 FLAG == 2 关闭视频
	}

	class IPC_SocketPackage {
		GlobalDef.CMD_Command Command;
		/**
		 * 2046 bytes of payload following the command header.
		 */
		byte[] cbBuffer = new byte[2046];
	}

	/**
	 * IPC sub codes repeat across main codes (2 means RECV under SOCKET but STATUS under USER). A
	 * sub code identifies a message only together with its main code.
	 */
	public static final int IPC_MAIN_SOCKET = 1; // 网络消息
	public static final int IPC_SUB_SOCKET_SEND = 1; // 发送数据
	public static final int IPC_SUB_SOCKET_RECV = 2; // 接收数据

	public static final int IPC_MAIN_CONFIG = 2; // 配置信息
	public static final int IPC_SUB_SERVER_INFO = 1; // 房间配置

	public static final int IPC_MAIN_USER = 3; // 用户信息
	public static final int IPC_SUB_USER_COME = 1; // 用户进入
	public static final int IPC_SUB_USER_STATUS = 2; // 用户状态
	public static final int IPC_SUB_USER_SCORE = 3; // 用户积分

	public static final int IPC_MAIN_CONCTROL = 4; // 控制信息
	public static final int IPC_SUB_START_FINISH = 1; // 开始完成
	public static final int IPC_SUB_CLOSE_FRAME = 2; // 关闭框架
	public static final int IPC_SUB_GAME_START = 4; // 游戏开始

	public static final int IPC_MAIN_BANKER = 5; // 坐庄信息
	public static final int IPC_SUB_SHOWBANKER_SAVE = 1;
	public static final int IPC_SUB_SHOWBANKER_GET = 2;
	public static final int IPC_SUB_GAME_FINISH = 5; // 游戏结束

	public static final int IPC_SUB_CAMERA_STATUS = 6; // 请求显示或者关闭视频；
	public static final int IPC_SUB_COLUMN_INFO = 2; // 列车情况

	// 辅助函数
	public static boolean isMessage(int wType, int wRightType) {
		return (((wType) & wRightType) == wRightType);
	}
}
