/*
 * Handles one Netty client connection to the hall server. It decrypts each incoming frame with a
 * per-connection HallEncrypt, reads the command header, and either answers server heartbeats
 * itself or passes the decrypted buffer to a MessageReceiver. buildPackage is the outgoing
 * counterpart: it writes a header and payload, encrypts them with the same HallEncrypt, and
 * returns a Netty buffer ready to write. Incoming and outgoing frames share one cipher object, so
 * reset swaps the encryption state for both directions at once. Connection lifecycle events are
 * forwarded to the same receiver.
 */
package com.nortator.net;

import android.util.Log;

import cn.pelletia.nanive.crossplatform.StringUtil;
import com.nortator.definition.CMD_Plaza;
import com.nortator.definition.GlobalDef;
import com.nortator.definition.GlobalField;
import com.nortator.encrypt.HallEncrypt;
import com.nortator.game.client.RuntimeData;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class ClientHandler extends SimpleChannelUpstreamHandler {
	private String tag = "ClientHandler";
	private HallEncrypt encrypt = null;
	private MessageReceiver messageReceiver = null;
	/**
	 * Set true only when a message arrives and set false on close, so a channel that is connected
	 * but silent still reports false.
	 */
	private boolean isConnected = false;
	/**
	 * Set on the first received message and never cleared, so it stays true after the channel
	 * closes.
	 */
	private boolean hasConnected = false;

	/**
	 * Creates and initialises the cipher before any frame can be encrypted or decrypted; the
	 * receiver may be null, in which case events are only logged.
	 */
	public ClientHandler(MessageReceiver messageReceiver) {
		encrypt = new HallEncrypt();
		encrypt.InitSocketHallEncrypt();
		this.messageReceiver = messageReceiver;
	}

	public void setDescription(String description) {
		tag += "_" + description;
	}
	
	/**
	 * Replaces the cipher with a new HallEncrypt. Unlike the constructor, it does not call
	 * InitSocketHallEncrypt.
	 */
	public void reset() {
		encrypt = new HallEncrypt();
	}

	/**
	 * Logs state events such as open, bound, connected or closed, then delegates so Netty still
	 * dispatches to the specific callbacks below.
	 */
	@Override
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e)
			throws Exception {
		if (e instanceof ChannelStateEvent) {
			if (RuntimeData.LOG_ENABLE) {
				Log.v(tag, e.toString());
			}
		}
		super.handleUpstream(ctx, e);
		return;
	}

	/**
	 * Only notifies the receiver; isConnected stays false until the first message is received.
	 */
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		if (RuntimeData.LOG_ENABLE) {
			Log.v(tag, "---------connected----------");
		}
		if (messageReceiver != null) {
			messageReceiver.onConnected(this);
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		// Lets the superclass run its own close handling first, then updates the flag before the
		// receiver is told, so the receiver sees isConnected as false.
		super.channelClosed(ctx, e);
		if (RuntimeData.LOG_ENABLE) {
			Log.v(tag, "---------channelClosed----------");
		}
		isConnected = false;
		if (messageReceiver != null) {
			messageReceiver.onDisconnected(this);
		}

	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		hasConnected = true;
		isConnected = true;
		if (RuntimeData.LOG_ENABLE) {
			Log.v(tag, "---------messageReceived----------");
		}

		if (!(e.getMessage() instanceof ChannelBuffer)) {
			return;
		}
		ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
		// Input is one complete frame already cut by PackageDecoder, so capacity is the encrypted
		// frame length.
		int wPacketSize = buffer.capacity();
		// Sized to at least 2046 bytes, with 3 bytes of slack beyond larger frames: a 100-byte
		// frame gets 2046, and a 3000-byte frame gets 3003.
		ByteBuffer cbDataBuffer = ByteBuffer
				.allocate(Math.max(2046, buffer.capacity() + 3));
		cbDataBuffer.order(GlobalDef.BYTE_ORDER);
		int mainCmdID = 0;
		int subCmdID = 0;

		logByteReceived(wPacketSize);

		if (RuntimeData.LOG_ENABLE && RuntimeData.DEBUG) {
			Log.d(tag,
					StringUtil.toHexString(buffer.toByteBuffer().array(), " "));
		}
		cbDataBuffer.put(buffer.toByteBuffer().array());
		// Decrypts in place and returns the plaintext length, which replaces the encrypted size
		// for everything that follows.
		wPacketSize = encrypt.CrevasseBuffer(cbDataBuffer, buffer.capacity());

		if (RuntimeData.LOG_ENABLE) {
			Log.d(tag, "CrevasseBuffer");
		}
		if (RuntimeData.LOG_ENABLE && RuntimeData.DEBUG) {
			Log.v(tag, StringUtil.toHexString(cbDataBuffer.array(), " "));
		}
		((Buffer) cbDataBuffer).position(0);
		// Position is rewound first so the header is parsed from byte 0 of the decrypted data.
		GlobalDef.CMD_Head pHead = new GlobalDef.CMD_Head(cbDataBuffer);
		mainCmdID = pHead.CommandInfo.wMainCmdID;
		subCmdID = pHead.CommandInfo.wSubCmdID;
		// Main command 0 is handled locally as a heartbeat and is never forwarded to the receiver.
		if (mainCmdID == 0) {
			if (RuntimeData.LOG_ENABLE) {
				Log.v(tag, "心跳包");
			}
			// Sub-command 1 is answered by writing a frame with commands 0 and 1 built from the
			// received bytes. Its size is also added to the byte counter a second time.
			switch (subCmdID) {
			case 1:
				// 回应服务器的心跳检测
				e.getChannel().write(buildPackage(0, 1, buffer.toByteBuffer().array(), wPacketSize));
				logByteReceived(wPacketSize);
				break;
			default:
				break;
			}
		} else {
			if (messageReceiver != null) {
				// The length passed excludes the 8-byte header: a 40-byte decrypted frame is
				// reported as 32 bytes of data.
				messageReceiver.didReceiveMessage(this,
						mainCmdID, subCmdID, cbDataBuffer,
						wPacketSize - 8);
			}
		}

	}

	/**
	 * Closes the channel, then rethrows a plain Exception that carries only the cause's stack
	 * trace; the cause's type and message are not kept.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
			throws Exception {
		if (RuntimeData.LOG_ENABLE) {
			Log.e(tag, "Unexpected exception from downstream.", e.getCause());
		}
		e.getChannel().close();
		Exception exception = new Exception();
		exception.setStackTrace(e.getCause().getStackTrace());
		throw exception;
	}

	/**
	 * Builds a logon-by-accounts frame (commands 1 and 1) without writing it, so the caller must
	 * send the returned buffer.
	 */
	public ChannelBuffer login(final String name, String password) {
		// Holds the 32 lowercase hex characters of the MD5 digest plus one trailing zero byte. If
		// MD5 is unavailable, the array stays all zeros.
		byte[] temp_szPass = new byte[33];
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(password.getBytes());
			String temp_szPassWord = StringUtil.toHexString(md.digest(), "")
					.toLowerCase();
			System.arraycopy(temp_szPassWord.getBytes(), 0, temp_szPass, 0, 32);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		CMD_Plaza.CMD_GP_LogonByAccounts pLogonByAccounts = new CMD_Plaza.CMD_GP_LogonByAccounts();
		pLogonByAccounts.dwPlazaVersion = CMD_Plaza.VER_PLAZA_FRAME;
		pLogonByAccounts.szAccounts = name;
		pLogonByAccounts.szPassWord = temp_szPass;
		pLogonByAccounts.szRealityPass = password;
		pLogonByAccounts.byRequestAutoUpdate = 0;
		pLogonByAccounts.szLocalMac = "";

		// Twelve zero bytes are passed to CSendPacketHelper.AddPacket with 1000 after the
		// serialized logon struct. buffer.position() after both writes is used as the payload
		// size.
		byte[] clientSerialData = new byte[12];
		ByteBuffer buffer = ByteBuffer.allocate(2046);
		buffer.order(GlobalDef.BYTE_ORDER);
		((Buffer) buffer).clear();
		pLogonByAccounts.serialize(buffer);
		GlobalField.CSendPacketHelper sendPacket = new GlobalField.CSendPacketHelper(buffer);
		sendPacket.AddPacket(clientSerialData, 12, 1000);

		return buildPackage(1, 1, buffer.array(), buffer.position());
	}

	/**
	 * Frame layout is the 8-byte header followed by wDataSize payload bytes, encrypted together.
	 * Outgoing frames therefore advance the same cipher state that decrypts incoming ones.
	 */
	public ChannelBuffer buildPackage(int mainCmdID, int subCmdID,
			byte[] payload, int wDataSize) {
		assert payload != null || wDataSize == 0;
		assert wDataSize <= 2046;

		// The asserts only run when assertions are enabled. This check always applies and returns
		// null for payloads over 2046 bytes.
		if (wDataSize > 2046) {
			return null;
		}
		ChannelBuffer c;
		ByteBuffer cbDataBuffer = ByteBuffer
				.allocate(2062);
		cbDataBuffer.order(GlobalDef.BYTE_ORDER);
		GlobalDef.CMD_Head pHead = new GlobalDef.CMD_Head();
		pHead.CommandInfo.wMainCmdID = (short) mainCmdID;
		pHead.CommandInfo.wSubCmdID = (short) subCmdID;

		pHead.writeToBuf(cbDataBuffer);
		if (wDataSize > 0) {
			assert payload != null;
			cbDataBuffer.put(payload, 0, wDataSize);
		}

		// Encrypts header plus payload (a 100-byte payload gives 108 input bytes) in place. The
		// returned send size, which may differ from the input length, decides how many bytes are
		// copied out.
		int wSendSize = encrypt.EncryptBuffer(cbDataBuffer, wDataSize
				+ 8, cbDataBuffer.capacity());
		byte[] buffer = new byte[wSendSize];
		((Buffer) cbDataBuffer).position(0);
		cbDataBuffer.get(buffer, 0, wSendSize);
		c = ChannelBuffers.copiedBuffer(buffer);

		if (RuntimeData.LOG_ENABLE && RuntimeData.DEBUG) {
			Log.d(tag, StringUtil.toHexString(buffer, " "));
		}
		return c;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public boolean hasConnected() {
		return hasConnected;
	}

	/**
	 * One counter shared by every ClientHandler. It totals frame sizes and is logged on each
	 * update.
	 */
	private static long bytereceived = 0;

	private static void logByteReceived(long add) {
		bytereceived += add;
		if (RuntimeData.LOG_ENABLE) {
			Log.v("ClientHandler", bytereceived + "");
		}
	}

}
