package com.nortator.game.client.mah;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nortator.game.client.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Accounts;
import standin.StandInServers;
import standin.WebServer;

/** What the web jobs' tests share: the stand-in's accounts, a login to the home map, views shown, pages opened. */
public abstract class WebJobsSupport extends AppTestSupport {

	/** the device has its SD card, where downloads go */
	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void resetWebServer() {
		WebServer.config.clear();
		WebServer.latestVersion = 0;
		WebServer.clauseVersion = 0;
	}

	static Accounts.User user(String account, String nick) {
		Accounts.User u = StandInServers.accounts.byAccount(account);
		return u != null ? u : StandInServers.accounts.add(account, "111111", nick, 0);
	}

	/** the first view with this id that is shown, searched from the window's root */
	static View shown(Activity activity, int id) {
		return find(activity.getWindow().getDecorView(), id);
	}

	private static View find(View v, int id) {
		if (!v.isShown()) {
			return null;
		}
		if (v.getId() == id) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		View v = root.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	/** logs in as the stand-in's test account and waits for the title bar's nick */
	void loginHome() {
		startApp();
		login(ACCOUNT, PASSWORD);
		assertTrue("title bar", waitFor(() -> visible(game.findViewById(R.id.userinfo_nick))
				&& "测试".equals(text(game, R.id.userinfo_nick))));
	}

	/** the service centre's grid item with this id */
	void serviceItem(long id) {
		game.findViewById(R.id.houseCenter).performClick();
		AdapterView<?> grid = (AdapterView<?>) game.findViewById(R.id.centerGrid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItemId(i) == id) {
				grid.performItemClick(null, i, id);
				return;
			}
		}
		throw new AssertionError("no service item " + id);
	}

	/** the URL of the web page the app opened last */
	String webUrl(Activity from) {
		assertTrue(waitFor(() -> {
			Intent i = shadowOf(from).peekNextStartedActivity();
			return i != null && WebViewActivity.class.getName().equals(i.getComponent().getClassName());
		}));
		return shadowOf(from).getNextStartedActivity().getStringExtra("url");
	}
}
