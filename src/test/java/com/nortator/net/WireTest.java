/*
 * Checks the wire format in both directions. Client frames from `ClientHandler.buildPackage` are
 * split by `PackageDecoder` and decoded by `ServerEncrypt`. Server frames from
 * `ServerEncrypt.encode` pass through a pipeline of `PackageDecoder` and the client handler. The
 * anonymous `MessageReceiver` records each message's command pair and payload in two lists, which
 * the tests read in order. The one `ServerEncrypt` instance is used throughout; in the second test
 * it decodes a client frame before it encodes any frame.
 */
package com.nortator.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nortator.encrypt.ServerEncrypt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The wire layer: frames the client builds, read by the server's side of HallEncrypt, and frames the server
 * sends, decoded by ClientHandler for its MessageReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class WireTest {

	private final List<int[]> commands = new ArrayList<int[]>();
	private final List<byte[]> payloads = new ArrayList<byte[]>();
	/**
	 * Records the main and sub command, and copies `len` payload bytes starting at the buffer's
	 * position. Returning true reports the message as handled.
	 */
	private final ClientHandler client = new ClientHandler(new MessageReceiver() {
		public boolean didReceiveMessage(ClientHandler handler, int maincmd, int secondcmd, ByteBuffer buf, int len) {
			commands.add(new int[] { maincmd, secondcmd });
			payloads.add(Arrays.copyOfRange(buf.array(), buf.position(), buf.position() + len));
			return true;
		}

		public void onConnected(ClientHandler handler) {
		}

		public void onDisconnected(ClientHandler handler) {
		}
	});
	private final ServerEncrypt server = new ServerEncrypt();

	/**
	 * Copies the readable bytes without moving the reader index.
	 */
	private static byte[] bytes(ChannelBuffer buffer) {
		byte[] b = new byte[buffer.readableBytes()];
		buffer.getBytes(buffer.readerIndex(), b);
		return b;
	}

	/** What the server reads from frames the client sent in one stream: main, sub and payload of each. */
	private List<ByteBuffer> serverReads(ChannelBuffer... frames) {
		// All frames are joined into one stream, so the decoder must find each frame's boundaries.
		// Each frame it emits is then decoded by the shared server.
		DecoderEmbedder<ChannelBuffer> decoder = new DecoderEmbedder<ChannelBuffer>(new PackageDecoder());
		decoder.offer(ChannelBuffers.wrappedBuffer(frames));
		List<ByteBuffer> plain = new ArrayList<ByteBuffer>();
		ChannelBuffer frame;
		while ((frame = decoder.poll()) != null) {
			plain.add(server.decode(bytes(frame)));
		}
		return plain;
	}

	@Test
	public void clientFramesReachTheServerIntact() {
		byte[] logon = "0123456789abc".getBytes();
		List<ByteBuffer> read = serverReads(client.buildPackage(1, 2, logon, logon.length),
				client.buildPackage(101, 2, null, 0), client.buildPackage(101, 1, new byte[] { 7 }, 1));

		assertEquals(3, read.size());
		// In a decoded frame the main command is a short at offset 4, the sub command a short at
		// offset 6, and the payload runs from offset 8 to the limit.
		assertEquals(1, read.get(0).getShort(4));
		assertEquals(2, read.get(0).getShort(6));
		assertArrayEquals(logon, Arrays.copyOfRange(read.get(0).array(), 8, read.get(0).limit()));
		assertEquals(101, read.get(1).getShort(4));
		// A frame with an empty payload decodes to exactly the 8 header bytes.
		assertEquals(8, read.get(1).limit());
		assertEquals(7, read.get(2).get(8));
	}

	@Test
	public void serverFramesReachTheReceiverAndHeartbeatsAreAnswered() {
		// The server reads one client frame before it encodes anything.
		serverReads(client.buildPackage(1, 2, new byte[] { 1, 2, 3 }, 3));
		byte[] list = { 9, 8, 7, 6, 5 };
		DecoderEmbedder<ChannelBuffer> pipeline = new DecoderEmbedder<ChannelBuffer>(new PackageDecoder(), client);
		// Two frames in one stream: a message with command 2/104, then a heartbeat with command
		// 0/1 and no payload.
		pipeline.offer(ChannelBuffers.wrappedBuffer(server.encode(2, 104, list, list.length), server.encode(0, 1, new byte[0], 0)));

		// The heartbeat does not reach the receiver.
		assertEquals(1, commands.size());
		assertArrayEquals(new int[] { 2, 104 }, commands.get(0));
		assertArrayEquals(list, payloads.get(0));
		// The client's reply to the heartbeat is the pipeline's only output.
		Object echo = pipeline.poll();
		assertNull(pipeline.poll());
		ByteBuffer answer = serverReads((ChannelBuffer) echo).get(0);
		assertEquals(0, answer.getShort(4));
		// The answer carries the same command pair, 0 and 1.
		assertEquals(1, answer.getShort(6));
		// a long message fills the frame to its largest size
		byte[] text = new byte[2046];
		Arrays.fill(text, (byte) 'a');
		pipeline.offer(ChannelBuffers.wrappedBuffer(server.encode(10, 100, text, text.length)));
		// A 2046-byte payload must arrive whole as the second recorded message.
		assertArrayEquals(text, payloads.get(1));
	}
}
