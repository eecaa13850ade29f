/*
 * Packs and unpacks a stream of tagged items, where each item is a 2-byte size, a 2-byte type tag
 * (one of the `DTP_` constants) and that many data bytes. `CSendPacketHelper` appends items into a
 * caller-supplied `ByteBuffer` and refuses any item that would not fit. `CRecvPacketHelper` walks
 * the same layout, keeping its own count of bytes consumed against a total fixed at construction.
 * The caller supplies the buffer to read from on each call.
 */
package com.nortator.definition;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GlobalField {

	/**
	 * `DTP_NULL` matches the zero type tag that `GetData` reports at the end of data or on an item
	 * that does not fit.
	 */
	public static final int DTP_NULL = 0;
	public static final int DTP_USER_ID = 1;
	public static final int DTP_USER_REGACCOUNTS = 2;
	public static final int DTP_USER_PASS = 3;
	public static final int DTP_USER_GENDER = 4;
	public static final int DTP_USER_FACE = 5;
	public static final int DTP_USER_RIGHT = 6;
	public static final int DTP_MASTER_RIGHT = 7;
	public static final int DTP_USER_CAMERA = 8;
	public static final int DTP_USER_HAND = 9;
	public static final int DTP_USER_NICKNAME= 10;

	public static final int DTP_USER_WIN = 200;
	public static final int DTP_USER_LOST = 201;
	public static final int DTP_USER_DRAW = 202;
	public static final int DTP_USER_FLEE = 203;
	public static final int DTP_WIN_RATE = 204;
	public static final int DTP_LOST_RATE = 205;
	public static final int DTP_DRAW_RATE = 206;
	public static final int DTP_FLEE_RATE = 207;
	public static final int DTP_USER_TAX = 208;

	public static final int DTP_USER_SCORE = 210;
	public static final int DTP_USER_PLAY_COUNT= 211;
	public static final int DTP_USER_EXPERIENCE = 212;
	public static final int DTP_GAME_LEVEL= 213;
	public static final int DTP_COMMUNITY_LEVEL = 214;
	public static final int	DTP_USERBEAUTY	=		215;
	public static final int	DTP_GIFT_COUPON	=		216;
	public static final int	DTP_GIFT_COUPON_MAX	=	217;
	public static final int	DTP_GOLDEGG 		= 	218;
	/**
	 * Numerically this belongs between `DTP_USER_TAX` (208) and `DTP_USER_SCORE` (210), even
	 * though it is listed last.
	 */
	public static final int DTP_USER_GOLD = 209;

	public static final int DTP_USER_STATUS = 100;
	public static final int DTP_USER_TABLE = 101;
	public static final int DTP_USER_CHAIR = 102;
	public static final int DTP_USER_PING = 103;
	public static final int DTP_USER_INDEX = 104;
	public static final int DTP_USER_ROUND= 105;

	public static final int DTP_USER_GROUP_ID= 300;
	public static final int DTP_USER_GROUP_NAME= 301;
	public static final int DTP_USER_NOTE = 302;
	public static final int DTP_USER_DESCRIBE= 303;
	public static final int DTP_USER_COMPANION= 304;

	public static final int DTP_COMPUTER_ID= 1000;
	public static final int DTP_STATION_PAGE = 1001;
	public static final int DTP_OPTION_BUFFER = 1002;

	/**
	 * The item header used by both helpers: two 2-byte values, size then type, for 4 bytes in
	 * total.
	 */
	public static class tagDataDescribe
	{
		public static final int SIZE = 4;
		public int		wDataSize;
		public int		wDataDescribe;
	}

	/**
	 * The buffer's position is the write cursor, so all state lives in the buffer the caller
	 * passes in.
	 */
	public static class CSendPacketHelper {
		protected ByteBuffer buffer;

		public CSendPacketHelper(ByteBuffer dataBuffer) {
			this.buffer = dataBuffer;
		}

		/**
		 * Resets the position to zero and the limit to capacity so the next item goes at the
		 * front. Old bytes are not erased, only overwritten.
		 */
		public void CleanData() {
			((Buffer) buffer).clear();
		}

		/**
		 * Equals the bytes written since the last clear, provided the buffer started at position
		 * zero.
		 */
		public int GetDataSize() {
			return buffer.position();
		}

		/**
		 * Returns the whole backing array, including unused bytes past `GetDataSize()`. This only
		 * works for a buffer backed by an accessible array.
		 */
		public byte[] GetDataBuffer() {
			return buffer.array();
		}

		/**
		 * Rejects an item whose header plus data would pass capacity, and in that case writes
		 * nothing. For example, with capacity 100, position 90 and size 8, the total is 8 + 4 + 90
		 * = 102, so the call returns false.
		 */
		public boolean AddPacket(byte[] pData, int wDataSize, int wDataType) {
			if (wDataSize + tagDataDescribe.SIZE  + buffer.position()
					 > buffer.capacity()) {
				return false;
			}

			// Both values are narrowed to 16 bits; `pData` must hold at least `wDataSize` bytes or
			// the `put` below throws.
			buffer.putShort((short) wDataSize);
			buffer.putShort((short) wDataType);
			if (wDataSize > 0) {
				buffer.put(pData, 0, wDataSize);
			}
			return true;
		}

	}

	/**
	 * `m_wDataSize` is the total byte count to walk and `m_wDataPos` is how much of it has been
	 * consumed. The two are tracked apart from the buffer's own position.
	 */
	public static class CRecvPacketHelper {
		protected int m_wDataSize;
		protected int m_wDataPos;

		public CRecvPacketHelper(int wDataSize) {
			m_wDataPos = 0;
			m_wDataSize = wDataSize;
		}


		/**
		 * Returns a new array with the item's bytes, or null. Null comes back at the end of data,
		 * on an item that would overrun, and for a zero-size item. Only in the zero-size case does
		 * the type tag stay non-zero.
		 */
		public byte[] GetData(tagDataDescribe DataDescribe, ByteBuffer dataBuffer) {
			byte[] pData = null;
			// Once all bytes are consumed, the describe is zeroed to size 0 and `DTP_NULL` and
			// nothing is read.
			if (m_wDataPos >= m_wDataSize) {
				DataDescribe.wDataSize = 0;
				DataDescribe.wDataDescribe = 0;
			} else {
				// These four header bytes are read from `dataBuffer` before the size check below,
				// so they are consumed even when the item is then rejected.
				DataDescribe.wDataSize = dataBuffer.getShort();
				DataDescribe.wDataDescribe = dataBuffer.getShort();

				// With a total of 20 and position 14, an item of size 6 needs 14 + 4 + 6 = 24
				// bytes, which exceeds 20. The describe is zeroed and the position is not
				// advanced.
				if (m_wDataPos + tagDataDescribe.SIZE + DataDescribe.wDataSize > m_wDataSize) {

					DataDescribe.wDataSize = 0;
					DataDescribe.wDataDescribe = 0;
				} else {
					pData = null;
					// A zero-size item carries no data bytes, so nothing further is read and
					// `pData` stays null.
					if (DataDescribe.wDataSize > 0) {
						pData = new byte[DataDescribe.wDataSize];
						dataBuffer.get(pData);
					}

					// Advances by header plus data, for example 4 + 10 = 14 for a 10-byte item,
					// keeping the count in step with the bytes taken from `dataBuffer`.
					m_wDataPos += tagDataDescribe.SIZE + DataDescribe.wDataSize;
				}
			}

			return pData;
		}


	}

}
