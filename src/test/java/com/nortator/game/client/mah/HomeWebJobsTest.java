/*
 * Checks home-map jobs whose results come from WebServer and the accounts in StandInServers: the
 * title bar, the piggy bank, relief gold, friends, the URLs of web pages, the match list,
 * challenges, and downloads from the game list. Tests set fields on an Accounts.User or on
 * WebServer.config before loginHome, so the login sees them. Where gold or friends change, they
 * assert both what the app shows and the same user object on the server side. holdDownloads and
 * robot4's inGame are static server state and are restored in finally.
 */
package com.nortator.game.client.mah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.nortator.game.GameListManager;
import com.nortator.game.bean.GameBean;

import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.activity.ChargeActivity;
import com.nortator.game.client.activity.GameDownloadActivity;
import com.nortator.game.client.activity.GameListActivity;
import com.nortator.game.client.ui.ServiceCenterPopup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.zip.ZipFile;

import standin.Accounts;
import standin.StandInServers;
import standin.WebServer;

/** Jobs on the home map over the stand-in web API: title bar, piggy bank, alms, friends, web pages, match info. */
public class HomeWebJobsTest extends WebJobsSupport {

	@Test
	public void titleBarShowsNickGoldLevelAndVip() {
		Accounts.User u = user(ACCOUNT, null);
		// Gold 8888 shows as written, score 150 must give the level label checked next, and vip 50
		// must show as 1 in vip_my.
		u.gold = 8888;
		u.score = 150;
		u.vip = 50;
		loginHome();
		assertEquals("金币：8888", text(game, R.id.userinfo_gold));
		assertEquals("雀士", text(game, R.id.userinfo_level));
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.vip_my)) && "1".equals(text(game, R.id.vip_my))));
	}

	@Test
	public void piggyBankShowsSavingsAndSalaryIsPaid() {
		Accounts.User u = user(ACCOUNT, null);
		u.gold = 5000;
		// With 3 days and a salary of 300, the panel shows both values, and collecting raises 5000
		// to 5300 on screen and in the account.
		u.piggyDays = 3;
		u.piggySalary = 300;
		loginHome();
		game.findViewById(R.id.userinfo_freegold).performClick();
		assertTrue(waitFor(() -> "已存 3 天".equals(text(game, R.id.piggy_day))));
		assertEquals("存款 300 金币", text(game, R.id.piggy_gold));
		game.findViewById(R.id.btn_get).performClick();
		assertTrue(waitFor(() -> "金币：5300".equals(text(game, R.id.userinfo_gold))));
		assertEquals("领取了300金币", ShadowToast.getTextOfLatestToast());
		assertEquals(5300, u.gold);
	}

	@Test
	public void reliefGoldIsFetchedWhenGoldIsLow() {
		Accounts.User u = user(ACCOUNT, null);
		// Starting from 200 gold, the login must bring relief of 500 for a total of 700, and the
		// app must count one fetch in its preferences.
		u.gold = 200;
		u.almsDate = "";
		loginHome();
		assertTrue(waitFor(() -> "金币：700".equals(text(game, R.id.userinfo_gold))));
		assertEquals("领取救济金500金币", ShadowToast.getTextOfLatestToast());
		assertEquals(1, game.getSharedPreferences(RuntimeData.DB_NAME, 0).getInt("alms_fetch_count", 0));
		assertEquals(700, u.gold);
	}

	@Test
	public void friendSearchAddAndDelete() {
		final Accounts.User me = user(ACCOUNT, null);
		final Accounts.User friend = user("pal", "牌友");
		me.friends.clear();
		loginHome();
		game.findViewById(R.id.userinfo_firends).performClick();
		// The search finds the account with nick 牌友. Its card adds it, and the server's friend set
		// for this user must then contain its uid.
		EditText search = (EditText) game.findViewById(R.id.edit_search);
		search.setText("牌友");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		final AdapterView<?> grid = (AdapterView<?>) game.findViewById(R.id.grid_view);
		assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1));
		grid.performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> shown(game, R.id.btn_add) != null));
		shown(game, R.id.btn_add).performClick();
		assertTrue(waitFor(() -> me.friends.contains(friend.uid)));
		final AdapterView<?> list = (AdapterView<?>) game.findViewById(R.id.list_view);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
		// The new friend now appears in the friend list, and its card deletes it from the same
		// set.
		list.performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> shown(game, R.id.btn_del) != null));
		shown(game, R.id.btn_del).performClick();
		assertTrue(waitFor(() -> !me.friends.contains(friend.uid)));
	}

	@Test
	public void webPagesOpenWithTheirUrls() {
		// With freeGold on, the free-gold button opens the freeChip page instead of the piggy bank
		// panel opened in the piggy-bank test.
		WebServer.config.put("freeGold", "on");
		loginHome();
		String uid = String.valueOf(user(ACCOUNT, null).uid);
		game.findViewById(R.id.ivPortrait_place).performClick();
		// Each page URL must carry the account's uid; only the prefix is asserted.
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/grzx_index.php?uid=" + uid + "&os="));
		game.findViewById(R.id.houseMarket).performClick();
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/gift_index.php?uid=" + uid + "&"));
		game.findViewById(R.id.userinfo_freegold).performClick();
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/freeChip.php?uid=" + uid + "&"));
		serviceItem(ServiceCenterPopup.ID_CENTER);
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/grzx_index.php?uid=" + uid + "&"));
		serviceItem(ServiceCenterPopup.ID_EXCHANGE);
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/gift_index.php?uid=" + uid + "&"));
		serviceItem(17);
		assertTrue(webUrl(game).startsWith("http://www.portal.example/help?uid=" + uid + "&"));
		// tasks: a service-centre item the grid doesn't list
		((AdapterView.OnItemClickListener) controller().getCurrentScene()).onItemClick(null, null, 0, 10);
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/task_ermj_index.php?act=tasks&uid=" + uid + "&"));
		game.findViewById(R.id.userinfo_honor).performClick();
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/jchd_index.php?act=show&type=myhonor&uid=" + uid + "&"));
		game.findViewById(R.id.userinfo_charge).performClick();
		// Charge starts ChargeActivity, which is built from the intent so that its history button
		// can be clicked and its URL read.
		Intent charge = shadowOf(game).getNextStartedActivity();
		ChargeActivity chargeActivity = Robolectric.buildActivity(ChargeActivity.class, charge).setup().get();
		chargeActivity.findViewById(R.id.btnChargeHis).performClick();
		assertTrue(webUrl(chargeActivity).startsWith("http://www.portal.example/98pay/index.php?act=history&uid=" + uid + "&"));
		// The game record button lives in the room list, so houseGameMain is opened first.
		game.findViewById(R.id.houseGameMain).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_record))));
		game.findViewById(R.id.btn_record).performClick();
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/gameRecord.php?uid=" + uid + "&"));
	}

	@Test
	public void roomListShowsTheAnnouncementAndTheMatchScreenTheMatchInfo() {
		// robot1 and robot2 get match gold before matchRanking is read. first is the leader that
		// row 0 of the match screen must show as 第1名, nick, gold and 金币, followed by a newline.
		StandInServers.accounts.byAccount("robot1").matchGold = 100;
		StandInServers.accounts.byAccount("robot2").matchGold = 300;
		Accounts.User first = StandInServers.accounts.matchRanking().get(0);
		loginHome();
		game.findViewById(R.id.houseGameMain).performClick();
		assertTrue(waitFor(() -> "欢迎来到二人麻将，文明游戏，祝您好运！".equals(text(game, R.id.room_announcement))));
		game.findViewById(R.id.room_match).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.raidoGroup))));
		((ViewGroup) game.findViewById(R.id.raidoGroup)).getChildAt(0).performClick();
		// The first radio item picks a match, and startGame must then open scene_match.
		game.findViewById(R.id.startGame).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_match));
		final ListView list = (ListView) game.findViewById(R.id.matching_list);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		assertEquals("第1名 " + first.nick + " " + first.matchGold + "金币\n", list.getAdapter().getItem(0));
	}

	/** A friend's card on the home map offers a challenge while the friend plays at a normal station: the friend comes to the table. */
	@Test
	public void challengeAFriendFromTheHomeMap() {
		challenge(false);
	}

	/** The same from the room list's friend panel, which has its own challenge. */
	@Test
	public void challengeAFriendFromTheRoomList() {
		challenge(true);
	}

	/**
	 * Both challenge tests share this. robot4 becomes the only friend and has inGame set to 204001
	 * while the test runs; finally resets it and the friend set for later tests.
	 */
	private void challenge(boolean fromRoomList) {
		Accounts.User me = user(ACCOUNT, null);
		Accounts.User robot = StandInServers.accounts.byAccount("robot4");
		me.friends.clear();
		me.friends.add(robot.uid);
		robot.inGame = 204001;
		try {
			loginHome();
			// From the room list, the friends button is pressed over scene_room instead of the
			// home map.
			if (fromRoomList) {
				game.findViewById(R.id.houseGameMain).performClick();
				assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_room));
			}
			game.findViewById(R.id.userinfo_firends).performClick();
			final AdapterView<?> list = (AdapterView<?>) game.findViewById(R.id.list_view);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
			list.performItemClick(null, 0, 0);
			// The friend's card shows a challenge button, and pressing it must reach scene_game
			// with robot4's nick across the table.
			assertTrue(waitFor(() -> shown(game, R.id.btn_challenge) != null));
			shown(game, R.id.btn_challenge).performClick();
			assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_game));
			assertTrue(waitFor(() -> robot.nick.equals(text(game, R.id.nick_top))));
		} finally {
			robot.inGame = 0;
			me.friends.clear();
		}
	}

	/** More games: a download paused halfway and resumed gives the whole package. */
	@Test
	public void gameListPauseAndResumeADownload() throws Exception {
		// A fresh manager ensures the first bean was not downloaded earlier. With holdDownloads
		// set, the test expects some progress but no end before the pause click.
		GameListManager.destroyInstance();
		WebServer.holdDownloads = true;
		try {
			loginHome();
			assertTrue(waitFor(() -> visible(game.findViewById(R.id.houseGameMore))));
			game.findViewById(R.id.houseGameMore).performClick();
			GameListActivity list = Robolectric.buildActivity(GameListActivity.class, shadowOf(game).getNextStartedActivity())
					.setup().get();
			ListView listView = (ListView) list.findViewById(R.id.list);
			ListAdapter adapter = listView.getAdapter();
			final GameBean bean = (GameBean) adapter.getItem(0);
			View row = adapter.getView(0, null, listView);
			row.findViewById(R.id.game_state).performClick();
			// The bean must report state 4 with some progress before the second click; the rebuilt
			// row must then show the goon label.
			assertTrue(waitFor(() -> bean.state == 4 && bean.downloadPercent > 0));
			row.findViewById(R.id.game_state).performClick();
			assertEquals(list.getString(R.string.goon), text(adapter.getView(0, row, listView), R.id.game_state));
			// Clearing the hold must let the bean reach state 5 at 100 percent, and a further
			// click must move it to STATE_DOWNLOAD_FINISH.
			WebServer.holdDownloads = false;
			assertTrue(waitFor(() -> bean.state == 5 && bean.downloadPercent == 100));
			adapter.getView(0, row, listView).findViewById(R.id.game_state).performClick();
			assertTrue(waitFor(() -> bean.state == GameBean.STATE_DOWNLOAD_FINISH));
			// ZipFile throws on a truncated or broken archive, so opening the saved file shows
			// that pause and resume gave the whole package.
			new ZipFile(bean.getGameSavePath()).close();
			list.findViewById(R.id.btn_back).performClick();
			assertTrue(list.isFinishing());
		} finally {
			WebServer.holdDownloads = false;
		}
	}

	/** The back key during a recommended game's download asks, and OK cancels it. */
	@Test
	public void recommendedGameDownloadBackAsksBeforeCancelling() {
		GameListManager.destroyInstance();
		WebServer.holdDownloads = true;
		try {
			loginHome();
			assertTrue(waitFor(() -> visible(game.findViewById(R.id.houseGameRecommend1))));
			game.findViewById(R.id.houseGameRecommend1).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(waitFor(() -> shadowOf(game).peekNextStartedActivity() != null));
			final GameDownloadActivity download = Robolectric.buildActivity(GameDownloadActivity.class,
					shadowOf(game).getNextStartedActivity()).setup().get();
			final ProgressBar progress = (ProgressBar) download.findViewById(R.id.progressBar);
			// Progress above zero means the download is under way when back is pressed. Back must
			// not finish the activity, but ask through dialog 1.
			assertTrue(waitFor(() -> progress.getProgress() > 0));
			download.onBackPressed();
			assertFalse(download.isFinishing());
			AlertDialog ask = deviceDialog(download, 1);
			assertEquals(download.getString(R.string.alert_downloading), String.valueOf(shadowOf(ask).getMessage()));
			// OK on the question cancels the download and must finish the activity.
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(waitFor(() -> download.isFinishing()));
		} finally {
			WebServer.holdDownloads = false;
		}
	}

	/** What Activity.showDialog(id) shows on a device; Robolectric's showDialog calls only the one-argument onCreateDialog. */
	private static AlertDialog deviceDialog(Activity a, int id) {
		// Calls the two-argument onCreateDialog(int, Bundle) through reflection with a null
		// bundle, then shows the dialog, because AlertDialog.getButton returns null until the
		// dialog is shown.
		AlertDialog d = ReflectionHelpers.callInstanceMethod(a, "onCreateDialog", ReflectionHelpers.ClassParameter.from(int.class, id),
				ReflectionHelpers.ClassParameter.from(Bundle.class, null));
		d.show();
		return d;
	}
}
