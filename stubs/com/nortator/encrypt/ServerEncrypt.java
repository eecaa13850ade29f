/*
 * Stand-in helper, not part of the client: the server's side of the wire (framing and HallEncrypt both ways)
 * for the stand-in servers in stubs/standin, which stand in for the game's hall and room servers. It reuses
 * the client's own HallEncrypt, set to the state a server has after the client's first frame. It lives in this package because HallEncrypt's state is package-private.
 */
package com.nortator.encrypt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ServerEncrypt {

	private final HallEncrypt recv = new HallEncrypt();
	private final HallEncrypt send = new HallEncrypt();
	private boolean first = true;

	public ServerEncrypt() {
		recv.InitSocketHallEncrypt();
		send.InitSocketHallEncrypt();
	}

	/** Reads one whole frame (its size is in its first two bytes); null at the end of the stream. */
	public static byte[] readFrame(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		int lo = din.read();
		if (lo < 0) {
			return null;
		}
		int size = lo | (din.readUnsignedByte() << 8);
		byte[] frame = new byte[Math.max(size, 8)];
		frame[0] = (byte) lo;
		frame[1] = (byte) (size >> 8);
		din.readFully(frame, 2, frame.length - 2);
		return frame;
	}

	/** A client frame in; the plain frame out (8-byte header, then the payload), the first frame's key taken out. */
	public synchronized ByteBuffer decode(byte[] frame) {
		int len = frame.length;
		if (first) {
			first = false;
			int key = ByteBuffer.wrap(frame, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			recv.g_dwRecvXorKey = key;
			send.g_dwSendXorKey = key;
			send.g_dwSendPacketCount = 1;
			byte[] cut = new byte[len - 4];
			System.arraycopy(frame, 0, cut, 0, 8);
			System.arraycopy(frame, 12, cut, 8, len - 12);
			frame = cut;
			len -= 4;
		}
		ByteBuffer buf = ByteBuffer.allocate(len + 8).order(ByteOrder.LITTLE_ENDIAN);
		buf.put(frame, 0, len);
		recv.CrevasseBuffer(buf, len);
		buf.position(0);
		buf.limit(len);
		return buf;
	}

	/** Main and sub command with the payload, as one encrypted frame. */
	public synchronized byte[] encode(int main, int sub, byte[] payload, int length) {
		ByteBuffer buf = ByteBuffer.allocate(length + 16).order(ByteOrder.LITTLE_ENDIAN);
		buf.position(4);
		buf.putShort((short) main);
		buf.putShort((short) sub);
		buf.put(payload, 0, length);
		int size = send.EncryptBuffer(buf, length + 8, length + 16);
		return Arrays.copyOf(buf.array(), size);
	}
}
