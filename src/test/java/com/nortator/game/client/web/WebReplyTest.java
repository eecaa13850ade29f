/*
 * Checks how a `DataHandler` reads a web reply and what a `DataListener` receives when a request
 * fails. Replies are fed straight into the handler's byte input. A failed request goes through
 * `WebInterface` with the servers stopped, and the result is handed from the callback thread
 * through a queue.
 */
package com.nortator.game.client.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every web job rests on: how a reply is read, and what a listener gets when a request fails. */
@RunWith(RobolectricTestRunner.class)
public class WebReplyTest {

	/**
	 * Builds a handler with context id 7 and feeds it the whole UTF-8 body in one call.
	 */
	private static DataHandler reply(String text) {
		DataHandler handler = new DataHandler(7);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		handler.handlerMessage(bytes, 0, bytes.length);
		return handler;
	}

	@Test
	public void textBeforeTheJsonIsDroppedAndMsgObjectReadsAsText() {
		// A byte-order mark and an HTML tag sit before the JSON; both must be skipped.
		DataHandler handler = reply("\uFEFF<br/>{\"ret\":1,\"msg\":{\"note\":\"公告\"}}");
		assertTrue(handler.isValid());
		assertEquals("公告", handler.getData().optJSONObject("msg").optString("note"));
		// An object under `msg` comes back from `getMsg` as its JSON text.
		assertEquals("{\"note\":\"公告\"}", handler.getMsg());
		assertEquals(7, handler.getContextId());
	}

	@Test
	public void zeroOrMissingRetIsInvalidButKeepsTheMessage() {
		DataHandler refused = reply("{\"ret\":0,\"msg\":\"今天的救济金已经领完了\",\"count\":3}");
		assertFalse(refused.isValid());
		assertEquals("今天的救济金已经领完了", refused.getMsg());
		// Fields other than ret and msg stay readable on an invalid reply.
		assertEquals(3, refused.getInt("count"));
		// Only a positive ret counts as valid: a missing ret, 0 and -1 all fail.
		assertFalse(reply("{\"msg\":\"x\"}").isValid());
		assertFalse(reply("{\"ret\":-1}").isValid());
	}

	@Test
	public void xmlReplyIsKeptAsSourceAndIsNoValidJson() {
		String xml = "<?xml version=\"1.0\"?><upomp><merchantOrderId>1</merchantOrderId></upomp>";
		DataHandler handler = reply(xml);
		assertEquals(xml, handler.getSource());
		assertFalse(handler.isValid());
		assertNull(handler.getMsg());
	}

	@Test
	public void failedRequestStillReachesTheListenerAsInvalid() throws Exception {
		// The servers are stopped so the request fails.
		standin.StandInServers.stop();
		final BlockingQueue<DataHandler> got = new ArrayBlockingQueue<DataHandler>(1);
		WebInterface.getInstance().requestPiggyInfo(new DataListener() {
			public void receiveData(DataHandler handler) {
				got.add(handler);
			}
		}, "10001", 5);
		// `poll` returns null after 20 seconds, and the next line would then throw.
		DataHandler handler = got.poll(20, TimeUnit.SECONDS);
		// The context id 5 given to the request comes back on the failed handler.
		assertEquals(5, handler.getContextId());
		assertFalse(handler.isValid());
		assertNull(handler.getSource());
	}
}
