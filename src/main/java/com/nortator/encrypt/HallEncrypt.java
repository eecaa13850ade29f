/*
 * Scrambles outgoing hall packets and restores incoming ones in two layers: a byte substitution
 * through a rotating lookup table, then a rolling 32-bit XOR whose next key is derived from the
 * ciphertext just produced. EncryptBuffer and CrevasseBuffer share the key, packet count and round
 * fields, so one instance serves one connection. InitSocketHallEncrypt resets them. The first
 * EncryptBuffer afterwards builds the starting key, stores it as both send and receive key and
 * inserts it into the packet, so a packet must be sent before any is decrypted.
 */
package com.nortator.encrypt;

import com.nortator.definition.GlobalDef;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class HallEncrypt {

	private static final boolean LOG_ENABLE = false;
	private static final int g_dwPacketKey = -1520786086;
	/**
	 * Current rolling XOR keys; each is replaced after every word processed and carries over to
	 * the next packet.
	 */
	int g_dwSendXorKey;
	int g_dwRecvXorKey;
	/**
	 * Zero marks the first packet sent, which generates and embeds the initial key.
	 */
	int g_dwSendPacketCount;
	int g_dwRecvPacketCount;
	/**
	 * Rotation offsets added to each outgoing byte's index or subtracted from each incoming mapped
	 * byte, advancing by 3 per byte.
	 */
	short g_cbSendRound;
	short g_cbRecvRound;
	/**
	 * Substitution table for outgoing bytes, indexed by the unsigned byte value plus the send
	 * round.
	 */
	byte[] g_SendByteMap = { 112, 47, 64, 95, 68, -114, 110, 69, 126, -85, 44, 31, -76, -84, -99, -111, 13, 54, -101, 11,
			-44, -60, 57, 116, -65, 35, 22, 20, 6, -21, 4, 62, 18, 92, -117, -68, 97, 99, -10, -91, -31, 101, -40, -11,
			90, 7, -16, 19, -14, 32, 107, 74, 36, 89, -119, 100, -41, 66, 106, 94, 61, 10, 119, -32, -128, 39, -72, -59,
			-116, 14, -6, -118, -43, 41, 86, 87, 108, 83, 103, 65, -24, 0, 26, -50, -122, -125, -80, 34, 40, 77, 63, 38,
			70, 79, 111, 43, 114, 58, -15, -115, -105, -107, 73, -124, -27, -29, 121, -113, 81, 16, -88, -126, -58, -35,
			-1, -4, -28, -49, -77, 9, 93, -22, -100, 52, -7, 23, -97, -38, -121, -8, 21, 5, 60, -45, -92, -123, 46, -5,
			-18, 71, 59, -17, 55, 127, -109, -81, 105, 12, 113, 49, -34, 33, 117, -96, -86, -70, 124, 56, 2, -73, -127,
			1, -3, -25, 29, -52, -51, -67, 27, 122, 42, -83, 102, -66, 85, 51, 3, -37, -120, -78, 30, 78, -71, -26, -62,
			-9, -53, 125, -55, 98, -61, -90, -36, -89, 80, -75, 75, -108, -64, -110, 76, 17, 91, 120, -39, -79, -19, 25,
			-23, -95, 28, -74, 50, -103, -93, 118, -98, 123, 109, -102, 48, -42, -87, 37, -57, -82, -106, 53, -48, -69,
			-46, -56, -94, 8, -13, -47, 115, -12, 72, 45, -112, -54, -30, 88, -63, 24, 82, -2, -33, 104, -104, 84, -20,
			96, 67, 15 };
	/**
	 * Lookup table for incoming bytes, indexed by the unsigned byte value before the receive round
	 * is subtracted.
	 */
	byte[] g_RecvByteMap = { 81, -95, -98, -80, 30, -125, 28, 45, -23, 119, 61, 19, -109, 16, 69, -1, 109, -55, 32, 47,
			27, -126, 26, 125, -11, -49, 82, -88, -46, -92, -76, 11, 49, -105, 87, 25, 52, -33, 91, 65, 88, 73, -86, 95,
			10, -17, -120, 1, -36, -107, -44, -81, 123, -29, 17, -114, -99, 22, 97, -116, -124, 60, 31, 90, 2, 79, 57,
			-2, 4, 7, 92, -117, -18, 102, 51, -60, -56, 89, -75, 93, -62, 108, -10, 77, -5, -82, 74, 75, -13, 53, 44,
			-54, 33, 120, 59, 3, -3, 36, -67, 37, 55, 41, -84, 78, -7, -110, 58, 50, 76, -38, 6, 94, 0, -108, 96, -20,
			23, -104, -41, 62, -53, 106, -87, -39, -100, -69, 8, -113, 64, -96, 111, 85, 103, -121, 84, -128, -78, 54,
			71, 34, 68, 99, 5, 107, -16, 15, -57, -112, -59, 101, -30, 100, -6, -43, -37, 18, 122, 14, -40, 126, -103,
			-47, -24, -42, -122, 39, -65, -63, 110, -34, -102, 9, 13, -85, -31, -111, 86, -51, -77, 118, 12, -61, -45,
			-97, 66, -74, -101, -27, 35, -89, -83, 24, -58, -12, -72, -66, 21, 67, 112, -32, -25, -68, -15, -70, -91,
			-90, 83, 117, -28, -21, -26, -123, 20, 72, -35, 56, 42, -52, 127, -79, -64, 113, -106, -8, 63, 40, -14, 105,
			116, 104, -73, -93, 80, -48, 121, 29, -4, -50, -118, -115, 46, 98, 48, -22, -19, 43, 38, -71, -127, 124, 70,
			-119, 115, -94, -9, 114 };

	public void InitSocketHallEncrypt() {
		g_dwSendXorKey = 0;
		g_dwRecvXorKey = 0;
		g_dwSendPacketCount = 0;
		g_dwRecvPacketCount = 0;
		g_cbSendRound = 0;
		g_cbRecvRound = 0;
	}

	/**
	 * Encrypts in place the wDataSize bytes of a packet whose first 4 bytes are the command
	 * header, and returns the size to send, which is 4 larger on the first packet. The buffer
	 * needs room past wDataSize for the padding and the inserted key, as the asserts require.
	 */
	public int EncryptBuffer(ByteBuffer pcbDataBuffer, int wDataSize,
			int wBufferSize) {
		assert (wDataSize >= 8);
		assert (wBufferSize >= (wDataSize + 8));
		assert (wDataSize <= 2054);

		int wEncryptSize = wDataSize - 4;
		// pad the encrypted area up to a multiple of 4 bytes
		int wSnapCount = 0;
		if ((wEncryptSize % 4) != 0) {
			// Example: wDataSize 11 gives wEncryptSize 7, so one zero byte is written at offset 11
			// and the XOR pass covers two whole words.
			wSnapCount = 4 - (wEncryptSize % 4);
			if (wSnapCount > 0) {
				byte[] snap = new byte[wSnapCount];
				((Buffer) pcbDataBuffer).position(wEncryptSize + 4);
				pcbDataBuffer.put(snap, 0, wSnapCount);
			}
		}

		byte cbCheckCode = 0;
		// The checksum sums the plaintext payload bytes, skipping the header, before each byte is
		// substituted.
		for (int i = 4; i < wDataSize; i++) {
			cbCheckCode += pcbDataBuffer.get(i);
			byte j = pcbDataBuffer.get(i);
			// 加密后发送出去的密文
			pcbDataBuffer.put(i, MapSendByte((short) j));
		}

		((Buffer) pcbDataBuffer).position(0);
		GlobalDef.CMD_Head pHead = new GlobalDef.CMD_Head(pcbDataBuffer);
		// Storing the negated sum makes it and the payload byte sum add to zero modulo 256; a sum
		// of 5 is stored as -5.
		pHead.CmdInfo.cbCheckCode = (short) (~cbCheckCode + 1);
		pHead.CmdInfo.wDataSize = wDataSize;
		pHead.CmdInfo.cbMessageVer = 68;
		((Buffer) pcbDataBuffer).position(0);
		pHead.CmdInfo.writeToBuf(pcbDataBuffer);

		int dwXorKey = g_dwSendXorKey;
		// Only the first packet after initialisation builds the key from a fixed seed, and that
		// same value becomes the receive key.
		if (g_dwSendPacketCount == 0) {
			dwXorKey = 34234;
			dwXorKey = SeedRandMap(dwXorKey);
			dwXorKey |= (SeedRandMap(dwXorKey >> 16) << 16);
			dwXorKey ^= 0xa55aa55a;
			g_dwSendXorKey = dwXorKey;
			g_dwRecvXorKey = dwXorKey;
		}

		int pdwXor = 4;
		int pwSeed = 4;
		int wEncrypCount = (wEncryptSize + wSnapCount) / 4;
		for (int i = 0; i < wEncrypCount; i++) {
			int value = pcbDataBuffer.getInt(pdwXor);
			value ^= dwXorKey;
			pcbDataBuffer.putInt(pdwXor, value);
			pdwXor += 4;

			// The next key comes from the two 16-bit halves of the word just XORed, that is the
			// ciphertext, which the receiver reads before its own XOR, so both sides derive the
			// same key sequence.
			dwXorKey = SeedRandMap(pcbDataBuffer.getShort(pwSeed));
			pwSeed += 2;
			dwXorKey |= (SeedRandMap(pcbDataBuffer.getShort(pwSeed)) << 16);
			pwSeed += 2;
			dwXorKey ^= 0xa55aa55a;
		}

		// the first packet carries the initial xor key after the header
		if (g_dwSendPacketCount == 0) {
			((Buffer) pcbDataBuffer).position(12);
			// Copies wDataSize bytes from offset 8 up to offset 12 to open a slot for the initial
			// key, then rewrites the header with the larger size.
			pcbDataBuffer.put(pcbDataBuffer.array(), 8, wDataSize);
			pcbDataBuffer.putInt(8, g_dwSendXorKey);
			((Buffer) pcbDataBuffer).position(0);
			pHead.CmdInfo.wDataSize += 4;
			pHead.CmdInfo.writeToBuf(pcbDataBuffer);
			wDataSize += 4;
		}

		g_dwSendPacketCount++;
		// The last derived key carries into the next packet.
		g_dwSendXorKey = dwXorKey;
		return wDataSize;
	}

	/**
	 * One linear congruential step on the low 16 bits of the seed: multiply, add, keep 32 bits and
	 * return the upper 16, so negative shorts from getShort are masked first. Seed 0 gives 2533101
	 * >> 16 = 38.
	 */
	public int SeedRandMap(int wSeed) {
		int dwHold = 0xffff & wSeed;
		int ret = (int) (((dwHold * 241103L + 2533101L) & 0xffffffffL) >> 16);
		return ret;
	}

	/**
	 * Decrypts in place the wDataSize received bytes, undoing the XOR layer first and then the
	 * substitution, and returns wDataSize unchanged.
	 */
	public int CrevasseBuffer(ByteBuffer pcbDataBuffer, int wDataSize) {
		int wSnapCount = 0;
		if ((wDataSize % 4) != 0) {
			wSnapCount = 4 - (wDataSize % 4);
			((Buffer) pcbDataBuffer).position(wDataSize);
			byte[] p = new byte[wSnapCount];
			pcbDataBuffer.put(p);
		}
		((Buffer) pcbDataBuffer).position(0);

		int g_dwRecvXorKey = this.g_dwRecvXorKey;
		int pdwXor = 4;
		int pwSeed = 4;
		int wEncrypCount = (wDataSize + wSnapCount - 2 * 2) / 4;
		for (int i = 0; i < wEncrypCount; i++) {
			// On a padded final word the padding is filled with the trailing bytes of the current
			// key in GlobalDef.BYTE_ORDER, reproducing the sender's ciphertext there, since the
			// sender XORed zero padding with that key; the key derived from this word then matches
			// the sender's.
			if (i == (wEncrypCount - 1) && wSnapCount > 0) {
				ByteBuffer cbKey = ByteBuffer
						.allocate(4);
				cbKey.order(GlobalDef.BYTE_ORDER);
				cbKey.putInt(this.g_dwRecvXorKey);
				((Buffer) pcbDataBuffer).position(wDataSize);
				pcbDataBuffer.put(cbKey.array(),
						4 - wSnapCount, wSnapCount);
			}

			// The next key is derived while the word is still ciphertext, before the XOR below.
			int dwXorKey = SeedRandMap(pcbDataBuffer.getShort(pwSeed));
			pwSeed += 2;
			dwXorKey |= SeedRandMap(pcbDataBuffer.getShort(pwSeed)) << 16;
			pwSeed += 2;
			dwXorKey ^= 0xa55aa55a;
			int temp = pcbDataBuffer.getInt(pdwXor);
			temp ^= this.g_dwRecvXorKey;
			pcbDataBuffer.putInt(pdwXor, temp);
			pdwXor += 4;
			this.g_dwRecvXorKey = dwXorKey;
		}

		((Buffer) pcbDataBuffer).position(0);
		GlobalDef.CMD_Head pHead = new GlobalDef.CMD_Head(pcbDataBuffer);
		short cbCheckCode = pHead.CmdInfo.cbCheckCode;
		for (int i = 4; i < wDataSize; i++) {
			// 解密后拿到原文
			byte jj = MapRecvByte((short) pcbDataBuffer.get(i));
			pcbDataBuffer.put(i, jj);
			cbCheckCode += (short) pcbDataBuffer.get(i);
		}
		return wDataSize;
	}

	/**
	 * Maps one byte through the send table offset by the round, then advances the round by 3
	 * modulo the table length. Example: round 3 and byte -1 give 255, index 258, and the entry at
	 * 258 modulo the length.
	 */
	public byte MapSendByte(short cbData) {
		short fixCbData = fixOverflow(cbData);
		short index = (short) (g_cbSendRound + fixCbData);
		// 访问下标越界
		index = fixOverflow(index);
		byte cbMap = g_SendByteMap[index % g_SendByteMap.length];

		g_cbSendRound += 3;
		g_cbSendRound %= g_SendByteMap.length;

		return cbMap;
	}

	/**
	 * The round grows by 3 without a modulo, but the byte cast keeps only its low 8 bits in the
	 * result, and short wraparound does not change them.
	 */
	public byte MapRecvByte(short cbData) {
		short fixCbData = fixOverflow(cbData);
		byte cbMap = (byte) (g_RecvByteMap[fixCbData
				% g_RecvByteMap.length] - g_cbRecvRound);
		g_cbRecvRound += 3;
		return cbMap;
	}

	/**
	 * Turns a sign-extended byte value back into the range 0 to 255; non-negative values pass
	 * through.
	 */
	private short fixOverflow(short data) {
		if (data < 0) {
			data += 256;
		}
		return data;
	}
}
