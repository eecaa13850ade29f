/*
 * Exercises home-map jobs that end in Android system services or in other activities: the service
 * centre's items, the events pager, web pages, the friends panel, room navigation and the
 * forgotten-password SMS. Most tests log in through loginHome, act on a view or a service item of
 * game, then read what Robolectric recorded. That record can be the next started intent, the
 * latest toast, SMS, alarm or popup, or a stored preference. started waits for an intent and then
 * takes it off game's queue, so it serves jobs whose activity is started asynchronously.
 */
package com.nortator.game.client.mah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.SoundManager;
import com.nortator.game.client.activity.HuodongActivity;
import com.nortator.game.client.activity.UmengAppAllianceActivity;
import com.nortator.game.client.activity.WebViewActivity;
import com.nortator.game.client.activity.WeiboPreviewActivity;
import com.nortator.game.client.ui.ServiceCenterPopup;
import com.nortator.game.client.widget.ViewScroller;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Accounts;
import standin.WebServer;

/** Jobs from the home map: the service centre's own items, the rules, the app alliance, the events' pages, the password by SMS. */
public class HomeUiTest extends WebJobsSupport {

	private Intent started() {
		assertTrue(waitFor(() -> shadowOf(game).peekNextStartedActivity() != null));
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void rulesFromTheServiceCentreDownloadTheirImages() {
		// Storage is reported as mounted before the app starts, so the rules screen runs with
		// external storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		loginHome();
		serviceItem(ServiceCenterPopup.ID_RULE);
		Intent intent = started();
		assertEquals(RuleActivity.class.getName(), intent.getComponent().getClassName());
		RuleActivity rules = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
		// The first flipper image getting a drawable shows that an image arrived, and WebServer's
		// request log shows which path was asked for.
		ImageView first = (ImageView) rules.findViewById(R.id.flipper).findViewById(R.id.image);
		assertTrue(waitFor(() -> first.getDrawable() != null));
		assertTrue(WebServer.requests.contains("/hall/images/hf/4.jpg"));
	}

	@Test
	public void settingsSetVolumeMuteAndBackgroundMusic() {
		loginHome();
		// Progress 80 on the volume bar must become a sound volume of 0.8. The mute box is turned
		// on, and the sound box is turned off, which is stored as bg_sound_open false.
		serviceItem(ServiceCenterPopup.ID_SETTING);
		((SeekBar) game.findViewById(R.id.volSeekBar)).setProgress(80);
		game.findViewById(R.id.muteCheckBox).performClick();
		game.findViewById(R.id.soundCheckBox).performClick();
		assertEquals(0.8f, SoundManager.getInstance().getSoundVol(), 0.001);
		assertTrue(SoundManager.getInstance().isMute());
		assertFalse(game.getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE).getBoolean("bg_sound_open", true));
		// the next start shows and uses what was set
		exitApp();
		// After exit and restart, mute, the bar's 80 and the unchecked sound box must all come
		// back. Login is awaited before the settings are opened again.
		startApp();
		assertTrue(SoundManager.getInstance().isMute());
		assertTrue(waitFor(() -> controller().isLogined()));
		serviceItem(ServiceCenterPopup.ID_SETTING);
		assertEquals(80, ((SeekBar) game.findViewById(R.id.volSeekBar)).getProgress());
		assertFalse(((CheckBox) game.findViewById(R.id.soundCheckBox)).isChecked());
	}

	@Test
	public void recommendBySms() {
		loginHome();
		serviceItem(ServiceCenterPopup.ID_RECOMMEND);
		Intent sms = started();
		// The smsto: address is empty, leaving the recipient to the user; only the body is filled.
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("来玩二人麻将吧，下载后绑定我的手机号，送金币！", sms.getStringExtra("sms_body"));
	}

	@Test
	public void rateInTheMarketOrToastWithoutOne() {
		loginHome();
		serviceItem(ServiceCenterPopup.ID_RATING);
		assertEquals("market://details?id=" + game.getPackageName(), started().getDataString());
		// checkActivities(true) makes Robolectric's startActivity fail when no activity resolves
		// the intent. The second rating therefore finds no market and must fall back to the
		// rating_fail toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		serviceItem(ServiceCenterPopup.ID_RATING);
		assertEquals(game.getString(R.string.rating_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repairRestartsTheApp() throws Exception {
		loginHome();
		// exitStatus is asserted to report 10 for the repair job; the restart toast is checked
		// inside the lambda, before the exit.
		assertEquals(Integer.valueOf(10), exitStatus(() -> {
			serviceItem(ServiceCenterPopup.ID_REPAIR);
			assertEquals(game.getString(R.string.toast_restart), ShadowToast.getTextOfLatestToast());
			// This condition is never met, so the lambda spends waitFor's whole wait there; the
			// exit that exitStatus reports is expected to happen during that span.
			waitFor(() -> false);
		}));
		// The restart is scheduled as an alarm. Sending its PendingIntent by hand plays the alarm
		// firing, and it must start SplashActivity.
		AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		alarm.operation.send();
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void appAllianceWhenRecommendAppIsOn() {
		// recommend_app is put in WebServer's config before login, so the home map that loads
		// shows the alliance button.
		WebServer.config.put("recommend_app", "on");
		loginHome();
		game.findViewById(R.id.btn_alliance).performClick();
		Intent intent = started();
		assertEquals(UmengAppAllianceActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(UmengAppAllianceActivity.class, intent).setup();
	}

	@Test
	public void forgottenPasswordBySms() {
		startApp();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.tv_forget_pwd))));
		game.findViewById(R.id.tv_forget_pwd).performClick();
		// With no login, the forgotten-password link on the login screen sends the SMS itself; the
		// test reads the destination and text of the last message sent.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("012345678900", sms.getDestinationAddress());
		assertEquals("m", sms.getText());
		assertEquals(game.getString(R.string.resetpwd_tip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eventsPageBySwipe() {
		loginHome();
		game.findViewById(R.id.userinfo_huodong).performClick();
		HuodongActivity events = Robolectric.buildActivity(HuodongActivity.class, started()).setup().get();
		ViewScroller pages = (ViewScroller) events.findViewById(R.id.huodong_scroller);
		// swipe computes its positions from the view's width, so the pager must be laid out with a
		// width above zero before it is swiped.
		assertTrue(waitFor(() -> pages.getChildCount() == 2 && pages.getWidth() > 0));
		assertEquals("活动1", text(events, R.id.title));
		// A swipe from right to left moves to the second page, whose title must then show; the
		// reverse swipe returns to the first.
		swipe(pages, 0.9f, 0.1f);
		assertTrue(waitFor(() -> "活动2".equals(text(events, R.id.title))));
		assertEquals(pages.getChildAt(1), pages.getCurrentView());
		swipe(pages, 0.1f, 0.9f);
		assertTrue(waitFor(() -> "活动1".equals(text(events, R.id.title))));
		// share to Sina: a screenshot in the preview; back closes the events
		foreground = events;
		events.findViewById(R.id.btn_sina_weibo).performClick();
		Intent preview = shadowOf(events).getNextStartedActivity();
		assertEquals(WeiboPreviewActivity.class.getName(), preview.getComponent().getClassName());
		// The share writes a screenshot file and passes its path in the extra, and that file must
		// not be empty.
		assertTrue(new File(preview.getStringExtra(WeiboPreviewActivity.EXTRA_PIC_URI)).length() > 0);
		events.findViewById(R.id.navigation_back).performClick();
		assertTrue(events.isFinishing());
	}

	/** a finger across the view, from and to a fraction of its width */
	private static void swipe(View v, float from, float to) {
		// Every event shares downtime t and has an event time after it, so the view sees one
		// gesture.
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
		// For a width of 320, swiping from 0.9 to 0.1 goes down at x 288, moves to 236.8, 185.6,
		// 134.4, 83.2 and 32 at 20 ms steps, and lifts at 32 after 120 ms; y stays at half the
		// height.
		for (int i = 1; i <= 5; i++) {
			float x = v.getWidth() * (from + (to - from) * i / 5);
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
	}

	/** The back key closes the settings, then the service centre. */
	@Test
	public void backKeyClosesPopupsInTurn() {
		loginHome();
		serviceItem(ServiceCenterPopup.ID_SETTING);
		// Settings opens over the service centre, and each back press must close only the topmost
		// panel, in turn.
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.volSeekBar))));
		game.onBackPressed();
		assertTrue(waitFor(() -> !visible(game.findViewById(R.id.volSeekBar)) && visible(game.findViewById(R.id.centerGrid))));
		game.onBackPressed();
		assertTrue(waitFor(() -> !visible(game.findViewById(R.id.centerGrid))));
	}

	/** A web page: refresh (back and forward are off on the first page), a screenshot's preview for Sina and its cancel, close. */
	@Test
	public void webPageButtonsAndScreenshotShare() {
		loginHome();
		game.findViewById(R.id.ivPortrait_place).performClick();
		Intent intent = started();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.web);
		// The activity loads the URL from its url extra, and the shadow WebView records the last
		// URL loaded.
		assertEquals(intent.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
		web.findViewById(R.id.webview_refresh).performClick();
		assertEquals(1, shadowOf(view).getReloadInvocations());
		// The first page has no history, so back and forward both stay disabled.
		assertFalse(web.findViewById(R.id.webview_back).isEnabled() || web.findViewById(R.id.webview_forward).isEnabled());
		// the page offers a game download: the browser takes it, but not from a page of another site
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		// With the page-load callbacks turned on, loadUrl runs the finished-page path, and idling
		// the main looper delivers it. downloadApp then hands the same-site URL to an activity as
		// intent data.
		view.loadUrl(intent.getStringExtra("url"));
		shadowOf(Looper.getMainLooper()).idle();
		web.downloadApp("http://www.portal.example/files/game.apk");
		assertEquals("http://www.portal.example/files/game.apk", shadowOf(web).getNextStartedActivity().getDataString());
		view.loadUrl("http://other.example/");
		shadowOf(Looper.getMainLooper()).idle();
		web.downloadApp("http://other.example/game.apk");
		// After a page of another site is loaded, the same call must start no activity.
		assertNull(shadowOf(web).getNextStartedActivity());
		// Robolectric's WebView has no size of its own
		view.setRight(320);
		// A 320 by 240 size gives the screenshot something to capture; the preview's file must
		// then not be empty.
		view.setBottom(240);
		web.findViewById(R.id.btn_sina_weibo).performClick();
		Intent preview = shadowOf(web).getNextStartedActivity();
		assertEquals(WeiboPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(new File(preview.getStringExtra(WeiboPreviewActivity.EXTRA_PIC_URI)).length() > 0);
		WeiboPreviewActivity shot = Robolectric.buildActivity(WeiboPreviewActivity.class, preview).setup().get();
		// Cancel finishes only the preview; the web activity is closed separately by its own back
		// button.
		shot.findViewById(R.id.btn_cancel).performClick();
		assertTrue(shot.isFinishing());
		web.findViewById(R.id.navigation_back).performClick();
		assertTrue(web.isFinishing());
	}

	/** The room list's back button and the back key return to the home map. */
	@Test
	public void roomListBackToTheHomeMap() {
		loginHome();
		game.findViewById(R.id.houseGameMain).performClick();
		// The room list is reached from houseGameMain, and both its back button and the back key
		// must return to scene_homemap.
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_room));
		game.findViewById(R.id.btn_back).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_homemap));
		game.findViewById(R.id.houseGameMain).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_room));
		game.onBackPressed();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_homemap));
	}

	/** The friends panel: the filter box narrows my friends; back closes a stranger's card, then the panel. */
	@Test
	public void friendPanelFilterAndBack() {
		// The friend set is rebuilt before login so that the panel lists exactly two friends.
		// Typing 牌, which only the first nick contains, must narrow the list to one.
		Accounts.User me = user(ACCOUNT, null);
		me.friends.clear();
		me.friends.add(user("pal", "牌友").uid);
		me.friends.add(user("mate", "同事").uid);
		loginHome();
		game.findViewById(R.id.userinfo_firends).performClick();
		final AdapterView<?> list = (AdapterView<?>) game.findViewById(R.id.list_view);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		((EditText) game.findViewById(R.id.edit_myfriend)).setText("牌");
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
		EditText search = (EditText) game.findViewById(R.id.edit_search);
		search.setText("小明");
		// IME_ACTION_DONE runs the stranger search, and one match must fill the grid.
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		final AdapterView<?> grid = (AdapterView<?>) game.findViewById(R.id.grid_view);
		assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1));
		grid.performItemClick(null, 0, 0);
		// The stranger's card shows an add button. The first back press closes the card and leaves
		// the friends list showing; the second closes the panel.
		assertTrue(waitFor(() -> shown(game, R.id.btn_add) != null));
		game.onBackPressed();
		assertTrue(waitFor(() -> shown(game, R.id.btn_add) == null && visible(list)));
		game.onBackPressed();
		assertTrue(waitFor(() -> !visible(list)));
	}
}
