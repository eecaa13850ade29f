package com.nortator.net;

import com.nortator.game.client.RuntimeData;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * 一条到大厅或房间的 TCP 连接（Netty 3）：PackageDecoder 拆包，再交给 ClientHandler。
 * 加密有状态，组包(buildPackage)和发送必须同序：收包处理和 send 都在 SEND_LOCK 下进行，
 * 调用方在这把锁下组包再 send，顺序就不会乱。
 */
public class MessageClient {
	/** 组包+发送的锁 */
	public static final Object SEND_LOCK = new Object();

	private static final String TAG = "MessageClient";
	private String tag = TAG;
	private ClientHandler clientHandler;
	private ClientBootstrap bootstrap;
	private volatile Channel channel;
	private volatile boolean closed;

	public MessageClient() {
	}

	public void setClientHandler(ClientHandler h) {
		clientHandler = h;
	}

	public void setTag(String tag) {
		this.tag = TAG + "_" + tag;
	}

	public void connect(String host, int port) throws Exception {
		bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.setOption("keepAlive", true);
		bootstrap.setOption("connectTimeoutMillis", 10000);
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() throws Exception {
				return Channels.pipeline(new PackageDecoder(), new SimpleChannelUpstreamHandler() {
					@Override
					public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
						synchronized (SEND_LOCK) {
							if (!closed) {
								channel = e.getChannel();// channelConnected 可能早于 connect 返回
							}
							ctx.sendUpstream(e);
						}
					}
				}, clientHandler);
			}
		});
		RuntimeData.log(tag, "connect %s:%d", host, port);
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
		channel = future.getChannel();
		future.awaitUninterruptibly();
		if (!future.isSuccess()) {
			RuntimeData.log(tag, "connect fail");
		} else if (closed) {// 连接期间已被关闭
			future.getChannel().close();
		}
	}

	public void close() {
		closed = true;
		Channel c = channel;
		channel = null;
		if (c != null) {
			c.close().awaitUninterruptibly();
		}
		if (bootstrap != null) {
			bootstrap.releaseExternalResources();
		}
	}

	public void send(ChannelBuffer buf) {
		Channel c = channel;
		if (buf != null && c != null) {
			synchronized (SEND_LOCK) {
				c.write(buf);
			}
		}
	}
}
