/*
 * Callback contract through which ClientHandler reports decrypted messages and connect and
 * disconnect events.
 */
package com.nortator.net;

import java.nio.ByteBuffer;

public interface MessageReceiver {
	public boolean didReceiveMessage(ClientHandler handler, int maincmd, int secondcmd,  ByteBuffer cbDataBuffer, int dataLength);

	public void onConnected(ClientHandler handler);

	public void onDisconnected(ClientHandler handler);
}
