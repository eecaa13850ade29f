/*
 * Drives the app from its start screens to the home map, checking login, tourist sign-up,
 * registration, saved logins, account switching, third-party logins and hand-over to other games.
 * Each test starts the app through the AppTestSupport helpers and then clicks views on the shared
 * `game` activity. It uses `waitFor` to poll for results that arrive asynchronously. Outcomes are
 * read from the controller's login state and current layout, the `UserInfo` singleton, the app's
 * SharedPreferences, Robolectric's shadow records of dialogs, toasts and started activities, and
 * the account registry in `StandInServers`. Static state such as `RuntimeData.LOG_ENABLE` and
 * server-side account fields is shared by all tests, so any test that changes it puts it back.
 */
package com.nortator.game.client.mah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

/** Jobs from the start to the home map, logged in on the stand-in hall. */
public class StartLoginTest extends AppTestSupport {

	/**
	 * True only when the controller reports a login and the singleton's account equals the
	 * argument; calling `equals` on the argument means a null stored account just yields false.
	 */
	private boolean loggedInAs(String account) {
		return controller().isLogined() && account.equals(UserInfo.getInstance().getAccount());
	}

	/** service centre, "switch account": the login popup again */
	private void switchAccountFromServiceCentre() {
		// The login popup must be closed before the service centre is opened, so this waits for
		// the login button to disappear.
		assertTrue(waitFor(() -> !visible(game.findViewById(R.id.btn_login))));
		game.findViewById(R.id.houseCenter).performClick();
		GridView grid = (GridView) game.findViewById(R.id.centerGrid);
		// There is no break, so every item whose id is 6 gets clicked; if none matches, nothing is
		// clicked and only the caller's later wait for the popup fails.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItemId(i) == 6) {
				// The view is null; the position and an id equal to the adapter's item id reach
				// the grid's item-click listener.
				grid.performItemClick(null, i, 6);
			}
		}
	}

	@Test
	public void acceptTermsReachesHomeMapAndAsksLogin() {
		startApp();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_login))));
		// The default is false, so this only passes if the app wrote `accept_clause` as true.
		assertTrue(game.getSharedPreferences(RuntimeData.DB_NAME, 0).getBoolean("accept_clause", false));
	}

	@Test
	public void cancelTermsExits() {
		// The splash activity is launched on its own with no extras, so the terms screen stays up
		// and its cancel button can be clicked.
		final SplashActivity s = launch(new Intent());
		assertTrue(waitFor(() -> visible(s.findViewById(R.id.btn_cancel))));
		// `exitStatus` returns a boxed code, so it is compared with a boxed 0; a null result would
		// also fail.
		assertEquals(Integer.valueOf(0), exitStatus(() -> s.findViewById(R.id.btn_cancel).performClick()));
	}

	@Test
	public void loginWithAccount() {
		startApp();
		login(ACCOUNT, PASSWORD);
		assertTrue(waitFor(() -> loggedInAs(ACCOUNT)));
		// The nick is the one the account registry holds for ACCOUNT; `loginHome` in the web jobs'
		// support waits for the same text.
		assertEquals("测试", UserInfo.getInstance().getNick());
		// A successful login also closes the popup.
		assertTrue(waitFor(() -> !visible(game.findViewById(R.id.btn_login))));
	}

	@Test
	public void wrongPasswordRefused() {
		startApp();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_login))));
		((EditText) game.findViewById(R.id.et_account)).setText(ACCOUNT);
		EditText pwd = (EditText) game.findViewById(R.id.et_pwd);
		pwd.setText("badpass");
		// the keyboard's Done logs in as the button does
		pwd.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The refusal arrives asynchronously as a toast, so this polls the latest toast's text.
		assertTrue(waitFor(() -> "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
		// A refused password must not leave any login state behind.
		assertFalse(controller().isLogined());
	}

	@Test
	public void touristLogin() {
		startApp();
		// The fast-register button is the tourist login.
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_fast_register))));
		game.findViewById(R.id.btn_fast_register).performClick();
		assertTrue(waitFor(() -> controller().isLogined()));
		UserInfo info = UserInfo.getInstance();
		assertEquals("游客", info.getNick());
		// For a tourist, the uid in use is the tourist uid.
		assertEquals(info.getUid(), info.getTouristUid());
		// The tourist sign-up must have created a server-side account under the tourist user name.
		assertNotNull(StandInServers.accounts.byAccount(info.getTouristUserName()));
		// the home map reminds a tourist of the nick; OK opens the user centre
		dialogSaying(R.string.nick_tourist).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// `startedUrl` consumes the started intent, and the user-centre URL must carry the
		// tourist's uid.
		assertTrue(startedUrl().startsWith("http://www.portal.example/hall/grzx_index.php?uid=" + info.getUid()));
	}

	/** A tourist's portrait asks to log in or register; register opens the register scene, whose back returns. */
	@Test
	public void touristPortraitAsksRegisterAndRegisterSceneGoesBack() {
		startApp();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_fast_register))));
		game.findViewById(R.id.btn_fast_register).performClick();
		// The negative button dismisses the nick reminder without opening the user centre, which
		// leaves the portrait clickable.
		dialogSaying(R.string.nick_tourist).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		game.findViewById(R.id.ivPortrait_place).performClick();
		dialogSaying(R.string.tourist_tip).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The scene switch may be posted, so its layout id is polled rather than read once.
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_register));
		game.findViewById(R.id.btn_back).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_homemap));
	}

	/** The login popup: help page, the other-login page and back, closed by its top and bottom, a house opens it again. */
	@Test
	public void loginPopupHelpOtherPageAndClosing() {
		startApp();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_login))));
		game.findViewById(R.id.tv_help).performClick();
		// The help page opens even while logged out; its URL starts with an empty-looking uid
		// parameter.
		assertTrue(startedUrl().startsWith("http://www.portal.example/help?uid="));
		game.findViewById(R.id.btn_other_account).performClick();
		// The third-party buttons live on the popup's second page, which the other-account button
		// flips to.
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.login_sina))));
		game.findViewById(R.id.login_back).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_login))));
		game.findViewById(R.id.login_top_clickArea).performClick();
		// The top click area closes the popup without logging in.
		assertTrue(waitFor(() -> !visible(game.findViewById(R.id.btn_login))));
		game.findViewById(R.id.houseMarket).performClick();
		// While logged out, clicking a house opens the login popup again.
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_login))));
		game.findViewById(R.id.login_bottom_clickArea).performClick();
		assertTrue(waitFor(() -> !visible(game.findViewById(R.id.btn_login))));
		// None of these steps may log the user in.
		assertFalse(controller().isLogined());
	}

	/** The register scene's hidden debug window (account "@1517"): a switch set, OK back to the home map. */
	@Test
	public void debugWindowFromTheRegisterScene() {
		startApp();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.tv_register))));
		game.findViewById(R.id.tv_register).performClick();
		((EditText) game.findViewById(R.id.edit_account)).setText("@1517");
		game.findViewById(R.id.btn_commit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title identifies the debug window; `String.valueOf` turns a missing title into
		// "null" instead of throwing.
		assertEquals("调试窗口", String.valueOf(shadowOf(dialog).getTitle()));
		// `LOG_ENABLE` is static and outlives this test, so the finally block turns it off even
		// when the assertion fails.
		try {
			// The first item of the window's list turns logging on.
			shadowOf(dialog).clickOnItem(0);
			assertTrue(RuntimeData.LOG_ENABLE);
		} finally {
			RuntimeData.LOG_ENABLE = false;
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK leaves the register scene straight for the home map.
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_homemap));
	}

	/**
	 * Polls until the latest alert dialog is showing with exactly the given string resource as its
	 * message, then returns the latest dialog. `String.valueOf` keeps a null message from
	 * throwing.
	 */
	private AlertDialog dialogSaying(int message) {
		assertTrue(waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && game.getString(message).equals(String.valueOf(shadowOf(d).getMessage()));
		}));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * `peekNextStartedActivity` waits without consuming, and `getNextStartedActivity` then removes
	 * the intent, so each call returns the next page opened. A missing "url" extra makes the
	 * callers' `startsWith` throw.
	 */
	private String startedUrl() {
		assertTrue(waitFor(() -> shadowOf(game).peekNextStartedActivity() != null));
		return shadowOf(game).getNextStartedActivity().getStringExtra("url");
	}

	@Test
	public void registerNewAccountIsLoggedIn() {
		startApp();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.tv_register))));
		game.findViewById(R.id.tv_register).performClick();
		// Checked without waiting, because the click switches scenes at once.
		assertEquals(R.layout.scene_register, controller().getCurrentLayoutId());
		((EditText) game.findViewById(R.id.edit_account)).setText("newbie");
		((EditText) game.findViewById(R.id.edit_pwd)).setText("secret");
		((EditText) game.findViewById(R.id.edit_pwd_confirm)).setText("secret");
		((EditText) game.findViewById(R.id.edit_nick)).setText("新手");
		game.findViewById(R.id.radio_female).performClick();
		game.findViewById(R.id.btn_commit).performClick();
		// Registration logs the new account in and returns to the home map; both must hold at the
		// same moment.
		assertTrue(waitFor(() -> loggedInAs("newbie") && controller().getCurrentLayoutId() == R.layout.scene_homemap));
		// The server record keeps the nick entered in the form.
		assertEquals("新手", StandInServers.accounts.byAccount("newbie").nick);
	}

	@Test
	public void nextStartLogsInWithSavedAccount() {
		startApp();
		login(ACCOUNT, PASSWORD);
		assertTrue(waitFor(() -> loggedInAs(ACCOUNT)));
		// The default is "", so a missing value still passes the next check.
		String stored = game.getSharedPreferences(RuntimeData.DB_NAME, 0).getString("userinfo", "");
		// The saved login must not contain the password in plain text.
		assertFalse(stored.contains(PASSWORD));
		exitApp();
		startApp();
		// After the restart no `login` call is made; the saved login alone must sign the account
		// in again.
		assertTrue(waitFor(() -> loggedInAs(ACCOUNT)));
	}

	/** A saved login that does not decrypt leaves the user logged out: the login popup, no crash. */
	@Test
	public void damagedSavedLoginAsksLogin() {
		// Written before `startApp`, so the app finds this value on start; `commit` writes it
		// synchronously.
		RuntimeEnvironment.getApplication().getSharedPreferences("Mah2DB", 0).edit()
				.putString("userinfo", "bm90IGVuY3J5cHRlZA==").commit();
		startApp();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_login))));
		// A value that cannot be read leaves no login account and ends at the login popup.
		assertFalse(UserInfo.getInstance().hasLoginAccount());
	}

	@Test
	public void switchAccount() {
		// The second account must exist on the server before the app logs in as it.
		StandInServers.accounts.add("other", "654321", "另一位", 0);
		startApp();
		login(ACCOUNT, PASSWORD);
		assertTrue(waitFor(() -> loggedInAs(ACCOUNT)));
		switchAccountFromServiceCentre();
		login("other", "654321");
		assertTrue(waitFor(() -> loggedInAs("other")));
	}

	@Test
	public void startFromAnotherGameWithItsAccount() {
		Intent intent = new Intent();
		intent.putExtra("account_info", true);
		intent.putExtra("account", ACCOUNT);
		intent.putExtra("password", PASSWORD);
		intent.putExtra("uid", "10001");
		// The extras stand for a launch by another game: the flag plus account, password and uid.
		startApp(intent);
		// No popup is used, so the extras alone must produce the login.
		assertTrue(waitFor(() -> loggedInAs(ACCOUNT)));
	}

	/**
	 * Switching from the recent-games grid to another game hands it the account with the account_info flag;
	 * a game signed with another key starts without it.
	 */
	@Test
	public void switchToAnotherGameHandsOverAccount() throws Exception {
		// The SD card is marked mounted before the recent-games list is saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Grid position follows array order: position 0 is `com.example.other` and position 1 is
		// `com.example.stranger`, as the clicks below assume.
		RuntimeData.saveGameLoad(new JSONArray("[{\"gid\":101,\"package\":\"com.example.other\"},"
				+ "{\"gid\":102,\"package\":\"com.example.stranger\"}]"));
		// Each package gets a launcher activity in the shadow package manager, so a launch intent
		// for it can be resolved.
		for (String pkg : new String[] { "com.example.other", "com.example.stranger" }) {
			ComponentName other = new ComponentName(pkg, pkg + ".Main");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
		}
		// The two packages get different signatures; only the first is expected to receive the
		// password below.
		sign("com.example.other", "0a0b");
		sign("com.example.stranger", "0c0d");
		startApp();
		login(ACCOUNT, PASSWORD);
		assertTrue(waitFor(() -> loggedInAs(ACCOUNT) && !visible(game.findViewById(R.id.btn_login))));
		GridView grid = (GridView) game.findViewById(R.id.grid_recent_games);
		// Waits until at least two items are laid out, since `getChildAt(0)` and `getChildAt(1)`
		// are clicked.
		assertTrue(waitFor(() -> grid.getChildCount() > 1));
		// Switching games starts the other app and exits this one with status 0.
		assertEquals(Integer.valueOf(0), exitStatus(() -> grid.performItemClick(grid.getChildAt(0), 0, 0)));
		// The start is recorded on the application's shadow, not the activity's.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.example.other", started.getComponent().getPackageName());
		assertTrue(started.getBooleanExtra("account_info", false));
		assertEquals(PASSWORD, started.getStringExtra("password"));
		assertEquals(Integer.valueOf(0), exitStatus(() -> grid.performItemClick(grid.getChildAt(1), 1, 1)));
		started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.example.stranger", started.getComponent().getPackageName());
		// The stranger's intent starts without a password extra.
		assertNull(started.getStringExtra("password"));
	}

	@Test
	public void thirdPartyLogin() {
		startApp();
		// Parallel arrays: index i pairs a login button with the prefix its account gets.
		int[] buttons = { R.id.login_sina, R.id.login_qq, R.id.login_renren };
		String[] sources = { "sina_", "qq_", "renren_" };
		for (int i = 0; i < buttons.length; i++) {
			final String prefix = sources[i];
			final int button = buttons[i];
			// After the first round the user is logged in, so the popup is reopened through the
			// service centre.
			if (i > 0) {
				switchAccountFromServiceCentre();
			}
			assertTrue(waitFor(() -> visible(game.findViewById(R.id.login_flipper))));
			// The third-party buttons sit on the popup's second page; it is flipped only when the
			// button is not already shown.
			if (!visible(game.findViewById(button))) {
				game.findViewById(R.id.btn_other_account).performClick();
			}
			assertTrue(waitFor(() -> visible(game.findViewById(button))));
			game.findViewById(button).performClick();
			assertTrue(waitFor(() -> controller().isLogined() && UserInfo.getInstance().getAccount().startsWith(prefix)));
		}
		UserInfo info = UserInfo.getInstance();
		// Renren is the last login made, so its uid is set while the Sina uid from the first round
		// is null.
		assertNotNull(info.getRenrenUid());
		assertEquals(null, info.getSinaUid());
	}

	@Test
	public void backKeyAsksToExit() {
		startApp();
		game.onBackPressed();
		// The back key raises an exit dialog, read as the latest dialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(Integer.valueOf(0), exitStatus(() -> {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The exit runs from work posted to the main looper, so the looper is idled inside the
			// block that `exitStatus` watches.
			shadowOf(Looper.getMainLooper()).idle();
		}));
		// The activity has exited, so the shared field no longer refers to it.
		game = null;
	}

	/** GameActivity.onCreate with a scene whose view has no parent shows that scene's layout again, not the home map. */
	@Test
	public void recreatedActivityKeepsCurrentScene() {
		startApp();
		login(ACCOUNT, PASSWORD);
		assertTrue(waitFor(() -> loggedInAs(ACCOUNT)));
		// The room scene is made current and its view is then detached from its parent.
		controller().forward(R.layout.scene_room);
		View view = controller().getCurrentScene().getSystemView();
		((ViewGroup) view.getParent()).removeView(view);
		// A new GameActivity is built and set up while the controller's scene has no parent view.
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		assertEquals(R.layout.scene_room, controller().getCurrentLayoutId());
		// The scene's layout is shown again through a new view, not the detached one.
		assertNotEquals(view, controller().getCurrentScene().getSystemView());
	}
}
