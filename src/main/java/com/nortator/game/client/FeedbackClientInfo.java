/*
 * Declares a static feedback() entry point with an empty body, so calling it has no effect.
 */
package com.nortator.game.client;

/**
 * 反馈信息的客户端信息管理类
 *
 */
public class FeedbackClientInfo {

	public static void feedback() {
	}

	
}
