package com.nortator.game.client.mah;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.nortator.game.GameListManager;
import com.nortator.game.client.GameController;
import com.nortator.game.client.RuntimeData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import standin.RoomServer;
import standin.StandInServers;

/**
 * Shared test support: the stand-in servers for the test class, the app started from its launcher
 * (SplashActivity), the main looper idled until a condition holds, the terms accepted, a login.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestSupport {
	/** the account the stand-in servers hold from the start */
	public static final String ACCOUNT = "test", PASSWORD = "123456";

	protected SplashActivity splash;
	protected GameActivity game;
	/** the activity on screen, drawn while waiting */
	protected static Activity foreground;
	private static Bitmap frame;

	@BeforeClass
	public static void startServers() throws Exception {
		// the ports are the machine's: wait while another run holds them (80 and 443 last: its web API stops after its rooms)
		for (int port : new int[] { 9000, RoomServer.PORT, 80, 443 }) {
			for (int i = 0; !free(port) && i < 600; i++) {
				Thread.sleep(1000);
			}
		}
		StandInServers.start();
	}

	private static boolean free(int port) {
		try (ServerSocket s = new ServerSocket()) {
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@AfterClass
	public static void stopServers() {
		StandInServers.stop();
	}

	/** What the app's exit does (GameActivity.onExit), without ending the JVM; the next start loads afresh. */
	@After
	public void exitApp() {
		if (game != null) {
			game.onExit();
			game = null;
		}
		foreground = null;
		RuntimeData.isGameLoaded = false;
	}

	protected static GameController controller() {
		return GameController.getInstance();
	}

	/**
	 * Idles the main looper in short steps (its clock moves on) until the condition holds, for up to 10 s. Each
	 * step draws the foreground activity's window as a screen would, so view animations run and end.
	 */
	protected static boolean waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					return false;
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Activity top = foreground;
				if (top != null && top.getWindow().getDecorView().getWidth() > 0) {
					View decor = top.getWindow().getDecorView();
					// a frame's drawing time, as ViewRootImpl sets it before it draws
					ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime",
							SystemClock.uptimeMillis());
					if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
						frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
					}
					decor.draw(new Canvas(frame));
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	protected SplashActivity launch(Intent intent) {
		splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		foreground = splash;
		return splash;
	}

	/** Launches the app, accepts the terms if they are asked, and waits for the home map. */
	protected GameActivity startApp(Intent intent) {
		final SplashActivity s = launch(intent);
		waitFor(() -> visible(s.findViewById(R.id.btn_accept)) || shadowOf(s).peekNextStartedActivity() != null);
		if (visible(s.findViewById(R.id.btn_accept))) {
			s.findViewById(R.id.btn_accept).performClick();
		}
		assertTrue("game started", waitFor(() -> shadowOf(s).peekNextStartedActivity() != null));
		// the game list's reply, which a device's start takes long enough to get (the idled clock runs ahead)
		waitFor(() -> GameListManager.getInstance().getMoreList() != null
				|| (Boolean) ReflectionHelpers.getField(GameListManager.getInstance(), "updated"));
		game = Robolectric.buildActivity(GameActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		foreground = game;
		assertTrue("home map", waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_homemap));
		return game;
	}

	protected GameActivity startApp() {
		return startApp(new Intent());
	}

	/** Logs in through the login popup, which the home map shows when no account is saved. */
	protected void login(String account, String pwd) {
		assertTrue("login popup", waitFor(() -> visible(game.findViewById(R.id.btn_login))));
		((EditText) game.findViewById(R.id.et_account)).setText(account);
		((EditText) game.findViewById(R.id.et_pwd)).setText(pwd);
		game.findViewById(R.id.btn_login).performClick();
	}

	/** Logs in, opens the room list from the home map and starts the first room of the popup: the table. */
	protected void toTable() {
		startApp();
		login(ACCOUNT, PASSWORD);
		assertTrue("logged in", waitFor(() -> controller().isLogined() && !visible(game.findViewById(R.id.btn_login))));
		game.findViewById(R.id.houseGameMain).performClick();
		assertTrue("room list", waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_room));
		game.findViewById(R.id.room_mah).performClick();
		assertTrue("room popup", waitFor(() -> visible(game.findViewById(R.id.raidoGroup))));
		((android.view.ViewGroup) game.findViewById(R.id.raidoGroup)).getChildAt(0).performClick();
		assertTrue("start", visible(game.findViewById(R.id.startGame)));
		game.findViewById(R.id.startGame).performClick();
		assertTrue("table", waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_game));
	}

	protected static boolean visible(View v) {
		return v != null && v.isShown();
	}

	/** Runs the action; returns the status it passed to System.exit (which is stopped), or null. */
	/** Signs the app and the installed package with the given key. */
	protected static void sign(String packageName, String key) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
				new Signature[] { new Signature("0a0b") };
		pm.getInternalMutablePackageInfo(packageName).signatures = new Signature[] { new Signature(key) };
	}

	protected static Integer exitStatus(Runnable action) {
		final Integer[] status = { null };
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit " + s);
			}
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			if (status[0] == null) {
				throw e;
			}
		} finally {
			System.setSecurityManager(old);
		}
		return status[0];
	}

	/** Logs in, opens the room list from the home map and starts the match popup's match at this index: the match screen. */
	protected void toMatch(int index) {
		startApp();
		login(ACCOUNT, PASSWORD);
		assertTrue("logged in", waitFor(() -> controller().isLogined() && !visible(game.findViewById(R.id.btn_login))));
		game.findViewById(R.id.houseGameMain).performClick();
		assertTrue("room list", waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_room));
		game.findViewById(R.id.room_match).performClick();
		assertTrue("match popup", waitFor(() -> visible(game.findViewById(R.id.raidoGroup))));
		((android.view.ViewGroup) game.findViewById(R.id.raidoGroup)).getChildAt(index).performClick();
		game.findViewById(R.id.startGame).performClick();
		assertTrue("match screen", waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_match));
	}
}
