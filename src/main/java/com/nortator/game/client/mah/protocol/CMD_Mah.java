/*
 * Wire layout of the two-player mahjong game messages under main command 100. Each nested class
 * mirrors one message: creat reads its fields in order from a buffer already past the head, and
 * serialize writes them in the same order. Server messages have both methods, client messages only
 * serialize. Private helpers read and write fixed-length arrays of ints, tile bytes, booleans and
 * ComboMah records, and the array length decides how many bytes are consumed. No creat uses its
 * len argument, and counts are clamped while the arrays are still read in full.
 */
package com.nortator.game.client.mah.protocol;

import com.nortator.core.util.SizeOfC;
import com.nortator.definition.GlobalDef;
import com.nortator.game.bean.PlayerInfo;

import java.nio.ByteBuffer;
import java.util.List;

/*
 *   二人麻将的游戏消息（主命令 100）
 *   Little-endian like every message; the buffer comes positioned after the 8-byte head. A tile is
 *   one unsigned byte (MJDef), a BOOL one byte, n* and dw* 4 bytes, w* 2 bytes.
 */
public class CMD_Mah implements SizeOfC {

	/**
	 * Main command that every sub-command below belongs to.
	 */
	public static final int MDM_GF_GAME = 100;

	// 服务器命令
	public static final int SUB_S_GAME_END = 2;// 游戏结束
	public static final int SUB_S_CLOCK = 6;// 时钟
	public static final int SUB_S_GAME_DICE = 41;// 游戏开始，骰子
	public static final int SUB_S_WALL_MAH = 42;// 墙牌
	public static final int SUB_S_HAND_MAH = 43;// 手牌
	public static final int SUB_S_PLAYED_MAH = 44;// 已经出的牌
	public static final int SUB_S_COMBO_MAH = 45;// 吃碰杠牌
	public static final int SUB_S_BANKER = 47;// 庄家
	public static final int SUB_S_MING_MAH = 48;// 最后的明牌
	public static final int SUB_S_ACTION_TYPE = 49;// 操作类型
	public static final int SUB_S_ACTION_POWER = 50;// 权限
	/**
	 * Has the same value as SUB_C_PLAYING_MAH; only the direction of the message tells the two
	 * apart.
	 */
	public static final int SUB_S_PLAYING_MAH = 51;// 出牌
	public static final int SUB_S_BASE_POINT = 56;// 底注
	public static final int SUB_S_TING_STATE = 57;// 听牌
	public static final int SUB_S_TUOGUAN = 58;// 托管
	public static final int SUB_S_TAX = 61;// 抽水

	// 客户端命令
	public static final int SUB_C_PLAYING_MAH = 51;// 出牌
	public static final int SUB_C_ACTION = 52;// 吃碰杠听胡过
	public static final int SUB_C_TUOGUAN = 59;// 托管

	/**
	 * Fixed array lengths on the wire: 14 hand tiles, 19 played tiles and 4 combos per chair. Each
	 * SIZE below is built from them, so changing one changes the byte layout.
	 */
	public static final int HAND_MAX = 14;
	public static final int PLAYED_MAX = 19;
	public static final int COMBO_MAX = 4;

	// 骰子
	public static class CMD_S_GameDice {
		/** Two WORDs: 2+2 = 4. */
		public static final int SIZE = 4;

		public short nDice1;
		public short nDice2;

		/**
		 * Consumes exactly SIZE bytes, two signed 16-bit values.
		 */
		public static CMD_S_GameDice creat(ByteBuffer message, int len) {
			CMD_S_GameDice res = new CMD_S_GameDice();
			res.nDice1 = message.getShort();
			res.nDice2 = message.getShort();
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			buffer.putShort(nDice1);
			buffer.putShort(nDice2);
		}
	}

	// 墙牌剩余
	public static class CMD_S_WallMah {
		public static final int SIZE = 4;

		public int nWall;

		public static CMD_S_WallMah creat(ByteBuffer message, int len) {
			CMD_S_WallMah res = new CMD_S_WallMah();
			res.nWall = message.getInt();
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			buffer.putInt(nWall);
		}
	}

	// 手牌：每个椅子的张数，只有收到者自己的牌；3n+2 张时最后一张是摸的牌
	public static class CMD_S_HandMah {
		/** Two int counts, then 14 tile bytes: 8+14 = 22. */
		public static final int SIZE = 22;

		/**
		 * One count per chair, indexed 0..1.
		 */
		public int[] nCount = new int[2];
		/**
		 * Tile bytes are widened to short after masking, so a byte like 0xff stays 255 and never
		 * turns negative.
		 */
		public short[] bMah = new short[HAND_MAX];

		public static CMD_S_HandMah creat(ByteBuffer message, int len) {
			CMD_S_HandMah res = new CMD_S_HandMah();
			readInts(message, res.nCount);
			readMahs(message, res.bMah);
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			writeInts(buffer, nCount);
			writeMahs(buffer, bMah);
		}
	}

	// 出过的牌
	public static class CMD_S_PlayedMah {
		/** Two int counts, then 2 x 19 tile bytes: 8+38 = 46. */
		public static final int SIZE = 46;

		public int[] nCount = new int[2];
		/**
		 * Both rows are read in full, whatever nCount says, so the buffer always advances by 46
		 * bytes.
		 */
		public short[][] bMah = new short[2][PLAYED_MAX];

		public static CMD_S_PlayedMah creat(ByteBuffer message, int len) {
			CMD_S_PlayedMah res = new CMD_S_PlayedMah();
			readInts(message, res.nCount);
			for (int i = 0; i < 2; i++) {
				readMahs(message, res.bMah[i]);
			}
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			writeInts(buffer, nCount);
			for (int i = 0; i < 2; i++) {
				writeMahs(buffer, bMah[i]);
			}
		}
	}

	// 吃碰杠牌
	public static class CMD_S_ComboMah {
		/** Two int counts, then 2 x 4 ComboMah of 12 bytes: 8+96 = 104. */
		public static final int SIZE = 104;

		public int[] nCount = new int[2];
		/**
		 * readCombos fills all 2 x 4 slots even past nCount, since each record takes 12 bytes on
		 * the wire.
		 */
		public MJDef.ComboMah[][] bMah = new MJDef.ComboMah[2][COMBO_MAX];

		public static CMD_S_ComboMah creat(ByteBuffer message, int len) {
			CMD_S_ComboMah res = new CMD_S_ComboMah();
			readInts(message, res.nCount);
			for (int i = 0; i < 2; i++) {
				readCombos(message, res.bMah[i]);
			}
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			writeInts(buffer, nCount);
			for (int i = 0; i < 2; i++) {
				writeCombos(buffer, bMah[i]);
			}
		}
	}

	// 庄家
	public static class CMD_S_Banker {
		public static final int SIZE = 4;

		public int nBanker;

		public static CMD_S_Banker creat(ByteBuffer message, int len) {
			CMD_S_Banker res = new CMD_S_Banker();
			res.nBanker = message.getInt();
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			buffer.putInt(nBanker);
		}
	}

	// 最后的明牌
	public static class CMD_S_MingMah {
		/** Two int counts, then 2 x 14 tile bytes: 8+28 = 36. */
		public static final int SIZE = 36;

		public int[] nCount = new int[2];
		public short[][] bMah = new short[2][HAND_MAX];

		public static CMD_S_MingMah creat(ByteBuffer message, int len) {
			CMD_S_MingMah res = new CMD_S_MingMah();
			readInts(message, res.nCount);
			for (int i = 0; i < 2; i++) {
				readMahs(message, res.bMah[i]);
			}
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			writeInts(buffer, nCount);
			for (int i = 0; i < 2; i++) {
				writeMahs(buffer, bMah[i]);
			}
		}
	}

	// 操作类型（谁做了什么，GameFanType.AT_*）
	public static class CMD_S_ActionType {
		public static final int SIZE = 8;

		public int dwActionType;
		public int nChair;

		public static CMD_S_ActionType creat(ByteBuffer message, int len) {
			CMD_S_ActionType res = new CMD_S_ActionType();
			res.dwActionType = message.getInt();
			res.nChair = message.getInt();
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			buffer.putInt(dwActionType);
			buffer.putInt(nChair);
		}
	}

	// 权限：可做的操作、能否出牌、听牌可打的牌、可杠的牌
	public static class CMD_S_ActionPower {
		/** dwActionType 4, bCanPlay 1, nTing 4 + 14 tiles, nKong 4 + 4 tiles: 31. */
		public static final int SIZE = 31;

		public int dwActionType;
		public boolean bCanPlay;
		public int nTing;
		public short[] bTing = new short[HAND_MAX];
		public int nKong;
		public short[] bKong = new short[COMBO_MAX];

		public static CMD_S_ActionPower creat(ByteBuffer message, int len) {
			CMD_S_ActionPower res = new CMD_S_ActionPower();
			res.dwActionType = message.getInt();
			// Any nonzero byte counts as true.
			res.bCanPlay = 0 != message.get();
			// The count is clamped to the array length, so a loop up to nTing stays inside bTing:
			// a sent 20 becomes 14. All 14 tile bytes are read regardless.
			res.nTing = Math.min(message.getInt(), HAND_MAX);
			readMahs(message, res.bTing);
			// Same clamp against 4: a sent 6 becomes 4, and 4 tile bytes are still read.
			res.nKong = Math.min(message.getInt(), COMBO_MAX);
			readMahs(message, res.bKong);
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			buffer.putInt(dwActionType);
			buffer.put((byte) (bCanPlay ? 1 : 0));
			// Writes the clamped count, which can differ from the count that was received.
			buffer.putInt(nTing);
			writeMahs(buffer, bTing);
			buffer.putInt(nKong);
			writeMahs(buffer, bKong);
		}
	}

	// 出牌
	public static class CMD_S_PlayingMah {
		public static final int SIZE = 5;

		public int nChair;
		public short bMah;

		public static CMD_S_PlayingMah creat(ByteBuffer message, int len) {
			CMD_S_PlayingMah res = new CMD_S_PlayingMah();
			res.nChair = message.getInt();
			// The mask keeps the tile unsigned, so 0xff reads as 255, not -1.
			res.bMah = (short) (message.get() & 0xff);
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			buffer.putInt(nChair);
			buffer.put((byte) bMah);
		}
	}

	// 游戏结束
	public static class CMD_S_GameEnd {
		/**
		 * dwFanType 8, nBanker, nWinner, nLoser 4 each, nFanNum 2x4, nWinLoseGold 2x8, nComboCount
		 * 4 + 4 ComboMah of 12, nHandCount 4 + 14 tiles: 8+12+8+16+52+18 = 114. A winner outside
		 * 0..1 is a draw.
		 */
		public static final int SIZE = 114;

		public long dwFanType;
		public int nBanker;
		public int nWinner;
		public int nLoser;
		public int[] nFanNum = new int[2];
		/**
		 * Signed 64-bit amount per chair.
		 */
		public long[] nWinLoseGold = new long[2];
		public int nComboCount;
		public MJDef.ComboMah[] comboMah = new MJDef.ComboMah[COMBO_MAX];
		public int nHandCount;
		public short[] bHandMah = new short[HAND_MAX];

		// 客户端填写
		public int endType;
		public PlayerInfo info;
		public List<GameFanType.FanStruct> fanList;

		public static CMD_S_GameEnd creat(ByteBuffer message, int len) {
			CMD_S_GameEnd res = new CMD_S_GameEnd();
			res.dwFanType = message.getLong();
			res.nBanker = message.getInt();
			res.nWinner = message.getInt();
			res.nLoser = message.getInt();
			readInts(message, res.nFanNum);
			for (int i = 0; i < 2; i++) {
				res.nWinLoseGold[i] = message.getLong();
			}
			// Clamped to the 4 combo slots.
			res.nComboCount = Math.min(message.getInt(), COMBO_MAX);
			readCombos(message, res.comboMah);
			// The hand count is limited to the tiles left beside the combos. With 2 combos it is
			// at most 14 - 6 = 8, with 4 combos at most 2, and with none at most 14.
			res.nHandCount = Math.min(message.getInt(), HAND_MAX - res.nComboCount * 3);
			// All 14 hand bytes are read whatever nHandCount is, keeping the position aligned with
			// SIZE.
			readMahs(message, res.bHandMah);
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			buffer.putLong(dwFanType);
			buffer.putInt(nBanker);
			buffer.putInt(nWinner);
			buffer.putInt(nLoser);
			writeInts(buffer, nFanNum);
			for (int i = 0; i < 2; i++) {
				buffer.putLong(nWinLoseGold[i]);
			}
			// Counts are written as clamped, so a round trip can differ from the bytes received.
			buffer.putInt(nComboCount);
			writeCombos(buffer, comboMah);
			buffer.putInt(nHandCount);
			writeMahs(buffer, bHandMah);
		}
	}

	// 时钟
	public static class CMD_S_Clock {
		public static final int SIZE = 12;

		public int nID;
		public int nSec;
		public int nChair;

		public static CMD_S_Clock creat(ByteBuffer message, int len) {
			CMD_S_Clock res = new CMD_S_Clock();
			res.nID = message.getInt();
			res.nSec = message.getInt();
			res.nChair = message.getInt();
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			buffer.putInt(nID);
			buffer.putInt(nSec);
			buffer.putInt(nChair);
		}
	}

	// 听牌状态
	public static class CMD_S_TingState {
		public static final int SIZE = 2;

		/**
		 * One flag per chair.
		 */
		public boolean[] bState = new boolean[2];

		public static CMD_S_TingState creat(ByteBuffer message, int len) {
			CMD_S_TingState res = new CMD_S_TingState();
			readBools(message, res.bState);
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			writeBools(buffer, bState);
		}
	}

	// 托管状态
	public static class CMD_S_TuoGuan {
		public static final int SIZE = 2;

		public boolean[] bTuoGuan = new boolean[2];

		public static CMD_S_TuoGuan creat(ByteBuffer message, int len) {
			CMD_S_TuoGuan res = new CMD_S_TuoGuan();
			readBools(message, res.bTuoGuan);
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			writeBools(buffer, bTuoGuan);
		}
	}

	// 抽水
	public static class CMD_S_Tax {
		public static final int SIZE = 16;

		public long[] nTaxGold = new long[2];

		public static CMD_S_Tax creat(ByteBuffer message, int len) {
			CMD_S_Tax res = new CMD_S_Tax();
			for (int i = 0; i < 2; i++) {
				res.nTaxGold[i] = message.getLong();
			}
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			for (int i = 0; i < 2; i++) {
				buffer.putLong(nTaxGold[i]);
			}
		}
	}

	// 底注
	public static class CMD_S_BasePoint {
		public static final int SIZE = 2;

		public int wBasePoint;

		public static CMD_S_BasePoint creat(ByteBuffer message, int len) {
			CMD_S_BasePoint res = new CMD_S_BasePoint();
			// The mask makes the WORD unsigned: 0xFFFF becomes 65535 rather than -1.
			res.wBasePoint = message.getShort() & 0xffff;
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			// The cast keeps only the low 16 bits, so values above 65535 wrap.
			buffer.putShort((short) wBasePoint);
		}
	}

	// 扩展底注
	public static class CMD_S_BasePointEx {
		public static final int SIZE = 2;

		public int wBasePoint;

		public static CMD_S_BasePointEx creat(ByteBuffer message, int len) {
			CMD_S_BasePointEx res = new CMD_S_BasePointEx();
			// Read the same way as CMD_S_BasePoint; this class has no serialize.
			res.wBasePoint = message.getShort() & 0xffff;
			return res;
		}
	}

	// 动态底注
	public static class CMD_S_DYNAMIC {
		public static final int SIZE = 2;

		public int wBasePoint;

		public static CMD_S_DYNAMIC creat(ByteBuffer message, int len) {
			CMD_S_DYNAMIC res = new CMD_S_DYNAMIC();
			res.wBasePoint = message.getShort() & 0xffff;
			return res;
		}
	}

	// 空闲状态（场景消息），客户端不读字段
	public static class CMD_S_StatusFree {
		/**
		 * Reads nothing, so the buffer position is left unchanged.
		 */
		public static CMD_S_StatusFree creat(ByteBuffer message, int len) {
			return new CMD_S_StatusFree();
		}
	}

	// 游戏状态（场景消息，断线重连），牌局随后由游戏消息重发
	public static class CMD_S_StatusPlay {
		/**
		 * Reads nothing, so the buffer position is left unchanged.
		 */
		public static CMD_S_StatusPlay creat(ByteBuffer message, int len) {
			return new CMD_S_StatusPlay();
		}
	}

	// 出牌
	public static class CMD_C_PlayingMah {
		public static final int SIZE = 1;

		public short bMah;

		public void serialize(ByteBuffer buffer) {
			// Only the low 8 bits of the tile are sent.
			buffer.put((byte) bMah);
		}
	}

	// 吃碰杠听胡，0 为过
	public static class CMD_C_Action {
		/** dwAction 4 + bMah 1 = 5. */
		public static final int SIZE = 5;

		public int dwAction;
		public short bMah;

		public void serialize(ByteBuffer buffer) {
			// ActionBar allocates the buffer without an order, so it is set here, as
			// CMD_GR_OnLine does.
			buffer.order(GlobalDef.BYTE_ORDER);
			buffer.putInt(dwAction);
			buffer.put((byte) bMah);
		}
	}

	// 托管
	public static class CMD_C_TuoGuan {
		public static final int SIZE = 1;

		public boolean bTuoGuan;

		public void serialize(ByteBuffer buffer) {
			// True is sent as 1, false as 0.
			buffer.put((byte) (bTuoGuan ? 1 : 0));
		}
	}

	// 协议版本
	public static class CMD_C_Version {
		public static final int SIZE = 2;

		public int wVersion;

		public void serialize(ByteBuffer buffer) {
			// The caller allocates the buffer without an order.
			buffer.order(GlobalDef.BYTE_ORDER);
			buffer.putShort((short) wVersion);
		}
	}

	// 查看自己
	public static class CMD_C_CheckUser {
		public static final int SIZE = 1;

		public short checkUser;

		public void serialize(ByteBuffer buffer) {
			buffer.put((byte) checkUser);
		}
	}

	// 查看对家
	public static class CMD_C_CheckTopUser {
		public static final int SIZE = 1;

		public short checkUser;

		public void serialize(ByteBuffer buffer) {
			buffer.put((byte) checkUser);
		}
	}

	/**
	 * Reads values.length ints; the array length, not any count field, decides how many bytes are
	 * used.
	 */
	private static void readInts(ByteBuffer message, int[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = message.getInt();
		}
	}

	private static void writeInts(ByteBuffer buffer, int[] values) {
		for (int i = 0; i < values.length; i++) {
			buffer.putInt(values[i]);
		}
	}

	/**
	 * One unsigned byte per tile.
	 */
	private static void readMahs(ByteBuffer message, short[] mahs) {
		for (int i = 0; i < mahs.length; i++) {
			mahs[i] = (short) (message.get() & 0xff);
		}
	}

	private static void writeMahs(ByteBuffer buffer, short[] mahs) {
		for (int i = 0; i < mahs.length; i++) {
			buffer.put((byte) mahs[i]);
		}
	}

	/**
	 * Any nonzero byte reads as true.
	 */
	private static void readBools(ByteBuffer message, boolean[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = 0 != message.get();
		}
	}

	private static void writeBools(ByteBuffer buffer, boolean[] values) {
		for (int i = 0; i < values.length; i++) {
			buffer.put((byte) (values[i] ? 1 : 0));
		}
	}

	/**
	 * Replaces every slot with a freshly read 12-byte record.
	 */
	private static void readCombos(ByteBuffer message, MJDef.ComboMah[] combos) {
		for (int i = 0; i < combos.length; i++) {
			combos[i] = MJDef.ComboMah.creat(message, MJDef.ComboMah.SIZE);
		}
	}

	private static void writeCombos(ByteBuffer buffer, MJDef.ComboMah[] combos) {
		// A null slot is written as an empty ComboMah with all fields 0, so the output keeps its
		// fixed length; a hand-built CMD_S_GameEnd still writes all 48 combo bytes.
		for (int i = 0; i < combos.length; i++) {
			(combos[i] != null ? combos[i] : new MJDef.ComboMah()).serialize(buffer);
		}
	}
}
