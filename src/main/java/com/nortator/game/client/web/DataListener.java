/*
 * Callback that receives a DataHandler carrying the request state and the parsed reply.
 */
package com.nortator.game.client.web;

public interface DataListener {
	public void receiveData(DataHandler handler);
}
