/*
 * Drives the event pages, the more-games list and a recommended game from the logged-in home map,
 * and checks the intents the app starts along the way. The helpers started and installed take
 * intents off Robolectric's queue of started activities for a given activity, so each test must
 * consume them in the order the app starts them. installed also checks that the package file it
 * points at is not empty. The game list manager is destroyed before every test so that no download
 * state carries over from an earlier one.
 */
package com.nortator.game.client.mah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nortator.game.GameListManager;
import com.nortator.game.bean.GameBean;
import com.nortator.game.client.activity.GameDownloadActivity;
import com.nortator.game.client.activity.GameListActivity;
import com.nortator.game.client.activity.HuodongActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Download jobs: events, more games (list, download, install, launch), a recommended game. */
public class GamesAndEventsTest extends WebJobsSupport {

	/** a new process: the game list is loaded afresh */
	@Before
	public void freshProcess() {
		// destroyInstance drops the shared GameListManager instance, so each test fetches the list
		// again and starts with no bean already downloaded.
		GameListManager.destroyInstance();
	}

	/** the package the app asked the system to install, checked to be a downloaded file */
	private static File installed(Activity from) {
		// The install intent can arrive after a download finishes in the background, so it is
		// peeked for until present before it is taken off the queue.
		assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		Intent install = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The intent's data carries a file path, and a zero-length file there would mean the
		// download wrote nothing.
		File apk = new File(install.getData().getPath());
		assertTrue(apk.length() > 0);
		return apk;
	}

	private static <T extends Activity> T started(Activity from, Class<T> type) {
		// This takes the next intent instead of peeking at it, so the caller must already have
		// waited for it; the class check fails if the app started some other activity first.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs the lifecycle through resume, so the returned activity has its views ready
		// for findViewById.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void eventsShowTheirPagesAndOpenTheirWebPages() {
		loginHome();
		String uid = String.valueOf(user(ACCOUNT, null).uid);
		game.findViewById(R.id.userinfo_huodong).performClick();
		final HuodongActivity events = started(game, HuodongActivity.class);
		final ViewGroup pages = (ViewGroup) events.findViewById(R.id.huodong_scroller);
		// The scroller fills asynchronously, so two pages are awaited, and then the second page's
		// image, which loads after its page appears.
		assertTrue(waitFor(() -> pages.getChildCount() == 2));
		assertEquals("活动1", text(events, R.id.title));
		assertTrue(waitFor(() -> ((ImageView) pages.getChildAt(1).findViewById(R.id.image)).getDrawable() != null));
		// Tapping a page opens that event's own page with id 1; the top bar opens a different page
		// that carries the user's uid and the same event id.
		pages.getChildAt(0).performClick();
		assertTrue(webUrl(events).startsWith("http://www.portal.example/hall/huodong.php?id=1&versionCode="));
		events.findViewById(R.id.navigation_top).performClick();
		assertTrue(webUrl(events).startsWith("http://www.portal.example/hall/jchd_index.php?uid=" + uid + "&huodongid=1&"));
	}

	@Test
	public void moreGamesListDownloadInstallAndLaunch() {
		loginHome();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.houseGameMore))));
		game.findViewById(R.id.houseGameMore).performClick();
		GameListActivity list = started(game, GameListActivity.class);
		ListView listView = (ListView) list.findViewById(R.id.list);
		final ListAdapter adapter = listView.getAdapter();
		// Three games are listed. Row 0 is built with a null convert view, then rebuilt from it so
		// that the state button reflects the bean's new state.
		assertEquals(3, adapter.getCount());
		View row = adapter.getView(0, null, listView);
		assertEquals("斗地主", text(row, R.id.game_name));
		row.findViewById(R.id.game_state).performClick();
		final GameBean bean = (GameBean) adapter.getItem(0);
		// The first click on the state button starts the download; once the bean reports
		// STATE_DOWNLOAD_FINISH, a click on the refreshed row must ask the system to install the
		// file.
		assertTrue(waitFor(() -> bean.state == GameBean.STATE_DOWNLOAD_FINISH));
		adapter.getView(0, row, listView).findViewById(R.id.game_state).performClick();
		installed(list);

		// the system installed it and reports the package added; back in the list the row launches it with the account
		PackageInfo info = new PackageInfo();
		// The package is registered with the shadow package manager, signed and given a launcher
		// activity, so the app can find, check and start it. The PACKAGE_ADDED broadcast tells the
		// app, and idling the main looper delivers it before the list is reopened.
		info.packageName = bean.packageName;
		info.versionCode = 1;
		shadowOf(list.getPackageManager()).installPackage(info);
		sign(bean.packageName, "0a0b");
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = bean.packageName;
		launcher.activityInfo.name = bean.packageName + ".Main";
		shadowOf(list.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(bean.packageName), launcher);
		list.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + bean.packageName)));
		shadowOf(Looper.getMainLooper()).idle();
		// Going back and reopening the list builds a new activity whose first bean must read
		// STATE_INSTALLED.
		list.findViewById(R.id.btn_back).performClick();
		game.findViewById(R.id.houseGameMore).performClick();
		final GameListActivity again = started(game, GameListActivity.class);
		final ListView listAgain = (ListView) again.findViewById(R.id.list);
		assertEquals(GameBean.STATE_INSTALLED, ((GameBean) listAgain.getAdapter().getItem(0)).state);
		// Clicking the installed row launches the game, and exitStatus is asserted to report 0 for
		// that click.
		assertEquals(Integer.valueOf(0), exitStatus(() -> listAgain.performItemClick(null, 0, 0)));
		Intent launch = shadowOf(again).getNextStartedActivity();
		assertEquals(bean.packageName, launch.getComponent().getPackageName());
		// The launch intent must carry the logged-in account and an account_info flag set to true.
		assertEquals(ACCOUNT, launch.getStringExtra("account"));
		assertTrue(launch.getBooleanExtra("account_info", false));
	}

	@Test
	public void recommendedGameDownloadsFromTheHomeMap() {
		loginHome();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.houseGameRecommend1))));
		game.findViewById(R.id.houseGameRecommend1).performClick();
		// The recommended slot asks before it downloads; its positive button starts
		// GameDownloadActivity, whose file must be game1.apk.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> shadowOf(game).peekNextStartedActivity() != null));
		GameDownloadActivity download = started(game, GameDownloadActivity.class);
		assertTrue(installed(download).getName().equals("game1.apk"));
	}
}
