package com.nortator.game.client.mah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nortator.game.client.activity.ChargeActivity;
import com.nortator.game.client.activity.UnionPayActivity;
import com.unionpay.upomp.tbow.paymain;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.WebServer;

/** Charge job: title bar's charge button → ChargeActivity → UnionPayActivity → order → plugin → result. */
public class ChargeTest extends AppTestSupport {

	/** waits for the activity that from starts */
	private static Intent next(Activity from, Class<?> cls) {
		// Peeking leaves the intent queued so the wait can poll; a failure message names the
		// expected class.
		assertTrue(cls.getSimpleName(), waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		// Taking it off the queue means a later call waits for a newer launch.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** waits for the activity that from starts, and starts it */
	private static <T extends Activity> T started(Activity from, Class<T> cls) {
		// setup runs create, start and resume, so the activity's views exist and take clicks.
		return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
	}

	private static String texts(View v) {
		// Button extends TextView, so button labels are collected too, one per line, depth first.
		StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	private static boolean userinfoRequested() {
		synchronized (WebServer.requests) {
			return WebServer.requests.stream().anyMatch(r -> r.startsWith("/api/userinfo.php"));
		}
	}

	/**
	 * Charges the first amount; returns the plugin's screen text once it has answered. The stand-in plugin
	 * answers unpaid: with paid, this test turns its answer into a paid one on the way back.
	 */
	private String charge(boolean paid) {
		game.findViewById(R.id.userinfo_charge).performClick();
		ChargeActivity charge = started(game, ChargeActivity.class);
		charge.findViewById(R.id.chargeButton1).performClick();
		UnionPayActivity union = started(charge, UnionPayActivity.class);
		union.findViewById(R.id.btn_charge).performClick();
		paymain plugin = started(union, paymain.class);
		View content = plugin.findViewById(android.R.id.content);
		String shown = texts(content);
		// Cleared before the answer, so later checks see only requests the answer caused.
		synchronized (WebServer.requests) {
			WebServer.requests.clear();
		}
		// content's first child is the plugin's layout; its second child is the back button, after
		// the text.
		Button back = (Button) ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(1);
		back.performClick();
		Intent answer = next(plugin, UnionPayActivity.class);
		if (paid) {
			answer.putExtra("xml", answer.getStringExtra("xml").replace("<respCode>9999<", "<respCode>0000<"));
		}
		UnionPayActivity result = Robolectric.buildActivity(UnionPayActivity.class, answer).setup().get();
		assertTrue("result screen closes", result.isFinishing());
		return shown;
	}

	@Test
	public void chargeUnpaidThenPaid() throws Exception {
		startApp();
		login(ACCOUNT, PASSWORD);
		assertTrue("logged in", waitFor(() -> controller().isLogined() && visible(game.findViewById(R.id.userinfo_charge))));

		String shown = charge(false);
		assertTrue(shown, shown.contains("未支付"));
		// Gives any request the unpaid answer would cause time to arrive before checking there was
		// none.
		Thread.sleep(1000);
		assertFalse("no user info after an unpaid charge", userinfoRequested());

		charge(true);
		assertTrue("user info requested again", waitFor(() -> userinfoRequested()));
	}
}
