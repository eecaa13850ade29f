package com.nortator.game.client.mah.protocol;

import java.nio.ByteBuffer;

/**
 * 麻将牌定义：筒子 1-9 和 7 张字牌，共 16 种，每种 4 张。
 * <p>
 * A tile travels as one byte: the high nibble is the kind (1 dots, 4 honours), the low nibble the
 * rank. 0 is a tile back or no tile, 0xff (GameFanType.INVALID_MAH) an invalid tile. The dots are
 * consecutive, so a chi is built as mah-2 .. mah+2.
 */
public class MJDef {

	public static final short MAH_TONG_1 = 0x11;
	public static final short MAH_TONG_2 = 0x12;
	public static final short MAH_TONG_3 = 0x13;
	public static final short MAH_TONG_4 = 0x14;
	public static final short MAH_TONG_5 = 0x15;
	public static final short MAH_TONG_6 = 0x16;
	public static final short MAH_TONG_7 = 0x17;
	public static final short MAH_TONG_8 = 0x18;
	public static final short MAH_TONG_9 = 0x19;

	public static final short MAH_DONG_FENG = 0x41;
	public static final short MAH_NAN_FENG = 0x42;
	public static final short MAH_XI_FENG = 0x43;
	public static final short MAH_BEI_FENG = 0x44;
	public static final short MAH_HONG_ZHONG = 0x45;
	public static final short MAH_FA_CAI = 0x46;
	public static final short MAH_BAI_BAN = 0x47;

	/**
	 * 组合牌标志：0 听牌候选，1/2/3 吃（打出的牌在前/中/后），4 碰，5 明杠，6 暗杠，7 补杠
	 */
	public static final int COMBO_CHI_FIRST = 1;
	public static final int COMBO_CHI_MIDDLE = 2;
	public static final int COMBO_CHI_LAST = 3;
	public static final int COMBO_PENG = 4;
	public static final int COMBO_MING_GANG = 5;
	public static final int COMBO_AN_GANG = 6;
	public static final int COMBO_BU_GANG = 7;

	public static boolean IS_VALID_MAH(short mah) {
		return (mah >= MAH_TONG_1 && mah <= MAH_TONG_9)
				|| (mah >= MAH_DONG_FENG && mah <= MAH_BAI_BAN);
	}

	public static boolean IS_GANG_FLAG(int enFlag) {
		return enFlag == COMBO_MING_GANG || enFlag == COMBO_AN_GANG
				|| enFlag == COMBO_BU_GANG;
	}

	/**
	 * 吃牌中被吃的那张牌的位置，不是吃牌时返回 -1
	 */
	public static int getChiPosition(int enFlag) {
		if (enFlag >= COMBO_CHI_FIRST && enFlag <= COMBO_CHI_LAST) {
			return enFlag - COMBO_CHI_FIRST;
		}
		return -1;
	}

	// 吃碰杠组合
	public static class ComboMah {
		/**
		 * Four tile bytes (the fourth only for a kong, else 0), then the flag and the tile count
		 * as ints: 4+4+4 = 12.
		 */
		public static final int SIZE = 12;

		public short[] bMahs = new short[4];
		public int enFlag;
		public int nCount;

		public static ComboMah creat(ByteBuffer message, int len) {
			ComboMah res = new ComboMah();
			for (int i = 0; i < res.bMahs.length; i++) {
				res.bMahs[i] = (short) (message.get() & 0xff);
			}
			res.enFlag = message.getInt();
			res.nCount = message.getInt();
			return res;
		}

		public void serialize(ByteBuffer buffer) {
			for (int i = 0; i < bMahs.length; i++) {
				buffer.put((byte) bMahs[i]);
			}
			buffer.putInt(enFlag);
			buffer.putInt(nCount);
		}
	}
}
