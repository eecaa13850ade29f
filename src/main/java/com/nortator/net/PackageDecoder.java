/*
 * Cuts the incoming TCP stream into whole frames for ClientHandler. It peeks at an 8-byte header
 * and returns a copy of the full frame only when the header passes its checks and enough bytes
 * have arrived. Otherwise it returns null, so Netty's FrameDecoder keeps the bytes and calls again
 * when more data arrives.
 */
package com.nortator.net;

import android.util.Log;

import cn.pelletia.nanive.crossplatform.StringUtil;
import com.nortator.definition.GlobalDef;
import com.nortator.game.client.RuntimeData;

import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class PackageDecoder extends FrameDecoder {
	private static final String tag = "PackageDecoder";

	public PackageDecoder() {
		super();
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel,
			ChannelBuffer buffer) throws Exception {

		ChannelBuffer result = null;
		int wholeLength = buffer.readableBytes();

		if (RuntimeData.LOG_ENABLE && RuntimeData.DEBUG) {
			Log.d(tag, "--------------decode--------------" + buffer.readerIndex());
			Log.d(tag, StringUtil.toHexString(buffer.toByteBuffer().array(), " "));
		}

		// Fewer than 8 readable bytes cannot hold a header, so decoding waits.
		if (wholeLength >= 8) {
			GlobalDef.CMD_Head head = null;
			int readIndex = buffer.readerIndex();
			head = getHead(buffer, readIndex);

			if (isDataOK(head, wholeLength)) {
				// wDataSize is treated as the whole frame length including the header: the copied
				// slice starts at readIndex, not after the header.
				ByteBuffer payloadBuffer = buffer.toByteBuffer(readIndex, head.CmdInfo.wDataSize);
				payloadBuffer.order(GlobalDef.BYTE_ORDER);

				// Advancing by wDataSize consumes exactly one frame, leaving any following bytes
				// for the next decode call.
				buffer.readerIndex(readIndex + head.CmdInfo.wDataSize); // 跳过已取出的数据包
				result = ChannelBuffers.copiedBuffer(payloadBuffer);
			} else {
				buffer.readerIndex(readIndex); // 保留所有数据，等待更多数据
			}
		}
		return result;
	}

	private GlobalDef.CMD_Head getHead(ChannelBuffer buffer, int readIndex) {
		GlobalDef.CMD_Head head;
		ByteBuffer headBuffer = buffer.toByteBuffer(readIndex,
				8);
		headBuffer.order(GlobalDef.BYTE_ORDER);
		head = new GlobalDef.CMD_Head(headBuffer);

		return head;
	}

	private boolean isDataOK(GlobalDef.CMD_Head head, int wholeLength) {
		boolean result = false;
		// All three checks must hold: the version byte must equal 68, the frame may be at most
		// 2054 bytes, and all wDataSize bytes must already be readable.
		boolean data_version = head.CmdInfo.cbMessageVer == 68;
		boolean command_size = head.CmdInfo.wDataSize <= 2054;
		boolean data_size = (wholeLength >= head.CmdInfo.wDataSize);
		result = data_version && command_size && data_size;

		return result;
	}

}
