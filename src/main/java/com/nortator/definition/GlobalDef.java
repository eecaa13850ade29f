/*
 * Defines the shared protocol constants (field lengths, buffer sizes, user status codes and room
 * genre flags) and nested classes that mirror fixed-size binary records. The `SIZE` constant on
 * each record class gives the number of bytes it occupies on the wire. Where a record has a
 * reader, it pulls the fields from a `ByteBuffer` in wire order and advances the buffer's position
 * by exactly that many bytes. No reader sets the byte order, so the buffer must already be
 * positioned at the record start and carry the order the data was written in. The game list
 * readers also log a summary line when `RuntimeData.LOG_ENABLE` is set.
 */
package com.nortator.definition;

import android.util.Log;

import com.nortator.core.util.InetAddressUtil;
import com.nortator.core.util.SizeOfC;
import cn.pelletia.nanive.crossplatform.StringUtil;
import com.nortator.game.client.RuntimeData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public class GlobalDef implements SizeOfC {
	/**
	 * Table and chair IDs are read with `getShort`, which sign-extends, so a wire value of 0xFFFF
	 * arrives as -1 and compares equal to these markers.
	 */
	public static final int INVALID_CHAIR = -1;
	public static final int INVALID_TABLE = -1;

	private static final String TAG = "CommonTag";

	/**
	 * None of the readers in this class call `order()`, so this value only matters if it is
	 * applied to the buffer before the records are read.
	 */
	public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

	public static final int	README_LEN  = 200;
	public static final int NAME_LEN	=	32										;
	public static final int ADRR_ELN	=	20										;
	public static final int QQ_LEN		=	13										;
	public static final int E_MAIL_LEN  =	30										;
	public static final int WORK_LEN	=	30										;
	public static final int TYPE_LEN	=	32										;
	public static final int KIND_LEN	=	32										;
	public static final int STATION_LEN	=	32										;
	public static final int SERVER_LEN	=	32										;
	public static final int MODULE_LEN	=	32										;
	public static final int PASS_LEN	=	33										;
	public static final int GROUP_LEN	=	32										;
	public static final int WENTI_LEN	=	20										;
	public static final int DAAN_LEN	=	20										;
	public static final int PWD_QUESTION_LEN	=	30								;
	public static final int MOBILE_TEL_LEN		=	11								;
	public static final int NIANLING_LEN =	3										;
	public static final int XINGZUO_LEN  =	8										;
	public static final int SHENGGAO_LEN =	3										;
	public static final int XUEXING_LEN	 =	6										;
	public static final int XUELI_LEN	 =	6										;
	public static final int GAMEROOM_LEN =	256										;
	public static final int MAX_CHAIR 	=	8										;
	public static final int SOCKET_VER 	=	0x44									;

	public static final int REG_NAME_MAX	= 16									;

	public static final int	MDM_KN_COMMAND		=		0											;
	public static final int	SUB_KN_DETECT_SOCKET	=	1											;

	/**
	 * Values compared against `tagGameServer.cbRoomMode`.
	 */
	public static final int ROOMMODE_NORMAL = 0;
	public static final int ROOMMODE_AUTOJOIN = 1;

	public static final int	IPC_IDENTIFIER	=	1												;
	public static final int IPC_VER			=	1												;

	public static final int	IPC_PACKAGE		=	4096											;
	/**
	 * 4096 + 8 = 4104, which is `IPC_PACKAGE` plus the 8-byte `IPC_Head`.
	 */
	public static final int IPC_BUFFER		=	(IPC_PACKAGE+8)									;
	public static final int	SOCKET_PACKAGE	=	2046											;
	public static final int SOCKET_BUFFER	=	2062											;
	public static final int MAX_CHAT_LEN	=	512												;
	public static final int MAX_USER_IN_HANDLE_GOLD	=	1000000000								;

	/**
	 * Status codes held in the `cbUserStatus` fields. They run from 0 to 6, so they fit in the low
	 * four bits that `tagUserInfoHead.create` keeps.
	 */
	public static final int US_NULL			=	0x00											;
	public static final int US_FREE			=	0x01											;
	public static final int US_SIT			=	0x02											;
	public static final int US_READY		=	0x03											;
	public static final int US_LOOKON		=	0x04											;
	public static final int US_PLAY			=	0x05											;
	public static final int US_OFFLINE		=	0x06											;

	/**
	 * Each genre is a distinct bit, so several can be held in one mask.
	 */
	public static final int GAME_GENRE_SCORE	=	1;
	public static final int GAME_GENRE_GOLD		=	2;
	public static final int GAME_GENRE_MATCH	=	4;
	public static final int GAME_GENRE_EDUCATE	=	8;
	public static final int GAME_GENRE_RANGE_MATCH	=16;

	public static final int	MAX_ITEM_NUM			=30;
	public static final int	MATCH_MAX_USER			=32;



	/**
	 * A 4-byte packet prefix: a 2-byte length followed by two single-byte fields.
	 */
	public static class CMD_Info
	{
		public static final int SIZE = 4;
		public int				wDataSize;
		public short               		cbCheckCode;
		public short					cbMessageVer;

		public CMD_Info() {

		}

		/**
		 * Consumes exactly 4 bytes from the buffer's current position, in the same order that
		 * `writeToBuf` produces them.
		 */
		public CMD_Info(ByteBuffer buffer) {
			wDataSize = buffer.getShort();
			cbCheckCode = (short) buffer.get();
			cbMessageVer = (short) buffer.get();
		}

		/**
		 * Narrows each field to its wire width, so a length above 0xFFFF, or byte fields above
		 * 0xFF, lose their high bits.
		 */
		public void writeToBuf(ByteBuffer buffer) {
			buffer.putShort((short) wDataSize);
			buffer.put((byte) cbCheckCode);
			buffer.put((byte) cbMessageVer);
		}
	};


	/**
	 * The fields are declared sub-then-main, but the wire order is main ID first, then sub ID.
	 */
	public static class CMD_Command
	{
		public static final int SIZE = 4;
		public short wSubCmdID;
		public short wMainCmdID;


		public CMD_Command() {

		}

		/**
		 * Reads the main ID first; swapping these two reads would exchange the two command IDs.
		 */
		public CMD_Command(ByteBuffer buffer) {
			wMainCmdID = buffer.getShort();
			wSubCmdID = buffer.getShort();
		}

		public void writeToBuf(ByteBuffer buffer) {
			buffer.putShort(wMainCmdID);
			buffer.putShort(wSubCmdID);
		}
	};

	public static class CMD_Head
	{
		/**
		 * 4 + 4 = 8 bytes, which is the info prefix followed immediately by the command pair.
		 */
		public static final int SIZE = CMD_Info.SIZE + CMD_Command.SIZE;
		public CMD_Info   	CmdInfo;
		public CMD_Command		CommandInfo;

		public CMD_Head() {
			CmdInfo = new CMD_Info();
			CommandInfo = new CMD_Command();
		}

		/**
		 * The guard compares against the buffer's total capacity, not the bytes remaining from its
		 * position. A null buffer, or one smaller than 8 bytes, yields default, zeroed parts
		 * instead of throwing.
		 */
		public CMD_Head(ByteBuffer buffer) {
			if (null != buffer && buffer.capacity() >= CMD_Head.SIZE) {
				CmdInfo = new CMD_Info(buffer);
				CommandInfo = new CMD_Command(buffer);
			}
			else {
				CmdInfo = new CMD_Info();
				CommandInfo = new CMD_Command();
			}
		}

		public void writeToBuf(ByteBuffer buffer) {
			CmdInfo.writeToBuf(buffer);
			CommandInfo.writeToBuf(buffer);
		}
	};

	public static class CMD_Buffer
	{
		/**
		 * 2046 + 8 = 2054 bytes of payload plus head.
		 */
		public static final int SIZE = SOCKET_PACKAGE + CMD_Head.SIZE;
		public CMD_Head	Head;
		public byte []	cbBuffer = new byte[SOCKET_PACKAGE];
	};

	public static class CMD_KN_DetectSocket
	{
		public static final int SIZE = 8;

		public int		dwSendTickCount;
		public int		dwRecvTickCount;
	};


	public static class IPC_Head
	{
		public static final int SIZE = 8;
		public int				wVersion;
		public int				wDataSize;
		public int				wSubCmdID;
		public int				wMainCmdID;
	};


	public static class IPC_Buffer
	{
		/**
		 * 4104 bytes: the 8-byte head plus the 4096-byte package.
		 */
		public static final int SIZE = IPC_BUFFER;
		IPC_Head				Head;
		byte []				cbBuffer = new byte[IPC_PACKAGE];
	};

	public static final int PORT_LOGON_SERVER			=	9000;
	public static final int PORT_CENTER_SERVER			=	9010;




	public static class tagGameType
	{
		/**
		 * Two 2-byte IDs plus the 32-byte name field: 4 + 32 = 36.
		 */
		public static final int SIZE = 4 + GlobalDef.TYPE_LEN;
		public int		wSortID;
		public int		wTypeID;
		public String szTypeName;

		/**
		 * The sort ID comes before the type ID on the wire. The name always occupies the full
		 * `TYPE_LEN` bytes, whatever its text length.
		 */
		public static tagGameType create(ByteBuffer buffer) {
			tagGameType instance = new tagGameType();
			instance.wSortID = buffer.getShort();
			instance.wTypeID = buffer.getShort();
			byte[] temp = new byte[GlobalDef.TYPE_LEN];
			buffer.get(temp);
			// The fixed-width byte field is handed to `StringUtil` for GB2312 decoding.
			instance.szTypeName = StringUtil.getString_ENCODING_GB2312(temp);
			instance.print();
			return instance;
		}

		private void print() {
			// Logging is skipped entirely unless the runtime flag is on; the null guard keeps the
			// format from printing "null".
			if (RuntimeData.LOG_ENABLE) {
				String log = String.format("游戏种类 %s, type_id=%d"
						, (null != szTypeName ? szTypeName : ""), wTypeID);
				Log.d(TAG, log);
			}
		}
	};

	public static class tagGameKind
	{
		/**
		 * 6 + 8 + 32 + 32 + 1 + 2 = 81 bytes. This matches the reads in `create`: three shorts,
		 * two ints, two 32-byte names, one flag byte and one short.
		 */
		public static final int SIZE = 2 + 2 + 2
				+ 4 + 4 + GlobalDef.KIND_LEN + GlobalDef.MODULE_LEN
				+ 1
				+ 2;

		public int		wTypeID;
		public int		wKindID;
		public int		dwMaxVersion;
		public int		dwOnLineCount;
		public int		wSortID;
		public String szKindName;
		public String szProcessName;

		boolean		bChangScoreEnable;
		public int		wTax;


		/**
		 * The sort ID is read first even though it is declared last; the field order here is the
		 * wire order.
		 */
		public static tagGameKind create(ByteBuffer buffer) {
			tagGameKind instance = new tagGameKind();
			instance.wSortID = buffer.getShort();
			instance.wTypeID = buffer.getShort();
			instance.wKindID = buffer.getShort();
			instance.dwMaxVersion = buffer.getInt();
			instance.dwOnLineCount = buffer.getInt();
			byte[] temp = new byte[GlobalDef.KIND_LEN];
			buffer.get(temp);
			instance.szKindName = StringUtil.getString_ENCODING_GB2312(temp);
			temp = new byte[GlobalDef.MODULE_LEN];
			buffer.get(temp);
			instance.szProcessName = StringUtil.getString_ENCODING_GB2312(temp);
			// Any non-zero byte counts as true.
			instance.bChangScoreEnable = (0 != buffer.get());
			instance.wTax = buffer.getShort();
			instance.print();
			return instance;
		}

		private void print() {
			if (RuntimeData.LOG_ENABLE) {
				String log = String.format("游戏名称 %s, kind_id=%d"
						, (null != szKindName ? szKindName : ""), wKindID);
				Log.d(TAG, log);
			}
		}
	};

	public static class tagGameStation
	{
		/**
		 * Four shorts plus the 32-byte name: 8 + 32 = 40. `dwOnLineCount` is declared but is not
		 * part of what `create` reads.
		 */
		public static final int SIZE = 2 + 2 + 2
				+ 2 + GlobalDef.STATION_LEN;

		public int		wKindID;
		public int		wSortID;
		public int		wJoinID;
		public int		wStationID;
		public int		dwOnLineCount;
		public String szStationName;

		public static tagGameStation create(ByteBuffer buffer) {
			tagGameStation instance = new tagGameStation();
			instance.wSortID = buffer.getShort();
			instance.wKindID = buffer.getShort();
			instance.wJoinID = buffer.getShort();
			instance.wStationID = buffer.getShort();
			byte[] temp = new byte[GlobalDef.STATION_LEN];
			buffer.get(temp);
			instance.szStationName = StringUtil.getString_ENCODING_GB2312(temp);
			instance.print();
			return instance;
		}

		private void print() {
			if (RuntimeData.LOG_ENABLE) {
				String log = String.format("站点名称 %s kind_id=%d station_id=%d"
						, (null != szStationName ? szStationName : "")
						, wKindID, wStationID);
				Log.d(TAG, log);
			}
		}
	};

	public static class tagGameServer
	{
		/**
		 * 10 + 4 + 4 + 32 + 1 + 4 + 2 + 2 = 59 bytes, matching the reads in `create`. `szDomain`
		 * is not among them.
		 */
		public static final int SIZE = 2 + 2 + 2 + 2
				+ 2 + 4 + 4 + GlobalDef.NAME_LEN
				+ 1 + 4 + 2 + 2;

		public int wKindID;
		public int wSortID;
		public int wServerID;
		public int wStationID;
		public int wServerPort;
		public int dwServerAddr;
		public int dwOnLineCount;
		public String szServerName;
		public short cbRoomMode;
		public int dwVideoServerAddr;
		public int wVideoServerPort;
		public String szDomain;
		public int wRoomGenre;

		public static tagGameServer create(ByteBuffer buffer) {
			tagGameServer instance = new tagGameServer();
			instance.wSortID = buffer.getShort();
			instance.wKindID = buffer.getShort();
			instance.wServerID = buffer.getShort();
			instance.wStationID = buffer.getShort();
			instance.wServerPort = buffer.getShort();
			instance.dwServerAddr = buffer.getInt();
			instance.dwOnLineCount = buffer.getInt();
			byte[] temp = new byte[GlobalDef.NAME_LEN];
			buffer.get(temp);
			instance.szServerName = StringUtil.getString_ENCODING_GB2312(temp);
			// A single byte, whose value is meant to match one of the `ROOMMODE_` constants.
			instance.cbRoomMode = buffer.get();
			instance.dwVideoServerAddr = buffer.getInt();
			instance.wVideoServerPort = buffer.getShort();
			instance.wRoomGenre = buffer.getShort();
			instance.print();
			return instance;
		}

		private void print() {
			if (RuntimeData.LOG_ENABLE) {
				// The address is the raw 4-byte integer read above, turned into text by
				// `InetAddressUtil` only for the log line.
				String log = String.format("服务器名称 %s kind_id=%d ip=%s station_id=%d server_id=%d"
						, szServerName
						, wKindID
						, InetAddressUtil.convertIpaddr2String(dwServerAddr)
						, wStationID
						, wServerID);
				Log.d(TAG, log);
			}
		}
	};

	public static class tagGameProcess
	{
		/**
		 * 6 + 8 + 32 + 32 + 2 + 4 = 84 bytes: the kind layout followed by a port and an address.
		 */
		public static final int SIZE = 2 + 2 + 2
				+ 4 + 4 + GlobalDef.KIND_LEN + GlobalDef.MODULE_LEN
				+ 2 + 4;

		public int		wTypeID;
		public int		wKindID;
		public int		dwMaxVersion;
		public int		dwOnLineCount;
		public int		wSortID;
		public String szKindName;
		public String szProcessName;

		public int		wServerPort;
		public int		dwServerAddr;
	};


	public static class tagUserScore
	{
		/**
		 * 8 + 6×4 + 2 + 8 + 5×4 = 62 bytes. This is the span `create` consumes when called from
		 * `tagUserInfoHead`.
		 */
		public static final int SIZE = 8 + 4 + 4 + 4 +
				4 + 4 + 4 + 2 + 8 +
				4 + 4 + 4 + 4 + 4;

		public long	lGold;
		public int		lScore;
		public int		lWinCount;
		public int		lLostCount;
		public int		lDrawCount;
		public int		lFleeCount;
		public int		lExperience;
		public int      wMemberAddtime;
		public long	szMemberOverTime;
		public int		lLessPlayerNum;

		public int		logonattime;

		public int   lBeauty;
		public int lJiesun;
		public int	 lRose;



	/**
	 * Reads the 62 bytes in declared order, with the long gold first. The `userStatus` argument
	 * does not affect what is read.
	 */
	public static tagUserScore create(ByteBuffer buffer, int userStatus) {
		tagUserScore instance = new tagUserScore();
		instance.lGold = buffer.getLong();
		instance.lScore = buffer.getInt();
		instance.lWinCount = buffer.getInt();
		instance.lLostCount = buffer.getInt();
		instance.lDrawCount = buffer.getInt();
		instance.lFleeCount = buffer.getInt();
		instance.lExperience = buffer.getInt();
		instance.wMemberAddtime = buffer.getShort();
		// The member expiry is 8 bytes here, and tagUserInfoHead reads its own copy as 8 bytes too.
		instance.szMemberOverTime = buffer.getLong();
		instance.lLessPlayerNum = buffer.getInt();
		instance.logonattime = buffer.getInt();
		instance.lBeauty = buffer.getInt();
		instance.lJiesun = buffer.getInt();
		instance.lRose = buffer.getInt();
		return instance;
	}

	}

	public static class tagUserStatus
	{
		/**
		 * 2 + 2 + 2 + 1 = 7 bytes: table, chair and delay, then a one-byte status.
		 */
		public static final int SIZE = 2 + 2 + 2 + 1;

		public int		wTableID;
		public int		wChairID;
		public int      wNetDelay;
		public short               cbUserStatus;
	};

	/**
	 * Has no `SIZE` or reader here; it only gathers a user's identity, seat, status and score
	 * values in one object.
	 */
	public static class tagUserData
	{
		public int				dwUserID;
		public String szName;
		public String 		szGroupName;
		public int 			dwGroupID;
		public short 			cbMember;

		public int		dwMasterRight;
		public int		dwUserRight;
		public short    cbCompanion;
		public int				gametime;
		public int		wTableID;
		public int		wChairID;
		public int		wNetDelay;
		public short     cbUserStatus;
		public short               cbGender;
		public int		wFaceID;
		public short    	cbCameraStatus;
		public short		cbFaceEnable;
		public int		lScore;
		public int	       lWinCount;
		public int              lLostCount;
		public int              lDrawCount;
		public int              lFleeCount;
		public int		lExperience;
		public long lGold;
		public int lBeauty;
		public int lRose;
	}


	public static class tagUserInfoHead
	{
		/**
		 * 113 = 4 (face, gender, member) + 16 (four ints) + 6 (table, chair, delay) + 1 (status) +
		 * 62 (score block) + 4 + 8 + 2 + 8 + 2.
		 */
		public static final int SIZE = 113;

		public tagUserScore UserScoreInfo = new tagUserScore();
		public int					     	wFaceID;
		public short					     	cbGender;
		public short					     	cbMember;
		public int 			     			dwUserID;
		public int 			     			dwGroupID;
		public int			     				dwUserRight;
		public int			     			dwMasterRight;
		public int 			     			wTableID;
		public int 			     			wChairID;
		public int    			     			wNetDelay;
		public short 			cbUserStatus;
		public int 			gametime;
		public long 			szMemberOverTime;
		public int              lBeauty;
		public short              cbCameraStatus;
		public short              cbFaceEnable;
		public int		     lRose;
		public int		     wLevel;



		public static tagUserInfoHead create(ByteBuffer buffer, int userStatus) {
			tagUserInfoHead instance = new tagUserInfoHead();
			instance.wFaceID = buffer.getShort();
			// Masking with 0xff keeps single-byte values in 0..255 instead of letting them go
			// negative.
			instance.cbGender = (short) (buffer.get() & 0xff);
			instance.cbMember = (short) (buffer.get() & 0xff);

			instance.dwUserID = buffer.getInt();
			instance.dwGroupID = buffer.getInt();

			instance.dwUserRight = buffer.getInt();
			instance.dwMasterRight = buffer.getInt();

			instance.wTableID = buffer.getShort();
			instance.wChairID = buffer.getShort();
			instance.wNetDelay = buffer.getShort();
			// Only the low four bits of the status byte are kept; for example, 0x15 becomes 0x05,
			// which is `US_PLAY`.
			instance.cbUserStatus = (short)(buffer.get() & 0xf);
			// The embedded score block sits between the status byte and the game time. It replaces
			// the instance created at construction and advances the buffer by 62 bytes.
			instance.UserScoreInfo = tagUserScore.create(buffer, userStatus);
			instance.gametime = buffer.getInt();
			// This is an 8-byte read into a long field.
			instance.szMemberOverTime = buffer.getLong();
			instance.cbCameraStatus = (short) (buffer.get() & 0xff);
			instance.cbFaceEnable = (short) (buffer.get() & 0xff);
			instance.lBeauty = buffer.getInt();
			instance.lRose = buffer.getInt();
			instance.wLevel = buffer.getShort();

			return instance;
		}
	};


public static class tagCanUseGoods
{
	public static final int SIZE = 4;
	public	int		GoodsID;
};

public static class tagUseGoods
{
	public static final int SIZE = 8;
	public int		GoodsID;
	public int		GiveUseID;
}
 	
public static class tagBuyGoods
{
	public static final int SIZE = 6;
	public int		GoodsID;
	public int		BuyNum;
}

	public static class tagClientSerial
	{
		public static final int SIZE = 12;
		public int		dwComputerID[] = new int[3];
	};



	public static class tagOptionBuffer {
		/**
		 * One length byte plus 32 option bytes; the bytes are held as shorts in memory.
		 */
		public static final int SIZE = 1 + 32;
		public short cbBufferLen;
		public short[] cbOptionBuf = new short[32];


	}



	/**
	 * A client-side aggregate with no wire size; it wraps `tagUserData` with login state, round
	 * and match IDs and display strings.
	 */
	public static class tagUserDataEx
	{
		public boolean isInit;
		public boolean isLogonSuc;
		public tagUserData UserData=new tagUserData();
		public int 	nRoundID;
		public int 	nMatchID;
		public String szNickname;
		public String szPassport;
		public String szUserLevel;
		public int nWinCountGainEgg;		
		public int giftCoupon;
	};

}
