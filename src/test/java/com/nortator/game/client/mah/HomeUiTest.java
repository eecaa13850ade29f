package com.nortator.game.client.mah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.SoundManager;
import com.nortator.game.client.activity.HuodongActivity;
import com.nortator.game.client.activity.UmengAppAllianceActivity;
import com.nortator.game.client.ui.ServiceCenterPopup;
import com.nortator.game.client.widget.ViewScroller;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.WebServer;

/** Issue 7's jobs from the home map: the service centre's own items, the rules, the app alliance, the events' pages, the password by SMS. */
public class HomeUiTest extends WebJobsSupport {

	private Intent started() {
		assertTrue(waitFor(() -> shadowOf(game).peekNextStartedActivity() != null));
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void rulesFromTheServiceCentreDownloadTheirImages() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		loginHome();
		serviceItem(ServiceCenterPopup.ID_RULE);
		Intent intent = started();
		assertEquals(RuleActivity.class.getName(), intent.getComponent().getClassName());
		RuleActivity rules = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
		ImageView first = (ImageView) rules.findViewById(R.id.flipper).findViewById(R.id.image);
		assertTrue(waitFor(() -> first.getDrawable() != null));
		assertTrue(WebServer.requests.contains("/hall/images/hf/4.jpg"));
	}

	@Test
	public void settingsSetVolumeMuteAndBackgroundMusic() {
		loginHome();
		serviceItem(ServiceCenterPopup.ID_SETTING);
		((SeekBar) game.findViewById(R.id.volSeekBar)).setProgress(80);
		game.findViewById(R.id.muteCheckBox).performClick();
		game.findViewById(R.id.soundCheckBox).performClick();
		assertEquals(0.8f, SoundManager.getInstance().getSoundVol(), 0.001);
		assertTrue(SoundManager.getInstance().isMute());
		assertFalse(game.getSharedPreferences(RuntimeData.DB_NAME, Context.MODE_PRIVATE).getBoolean("bg_sound_open", true));
		// the next start shows and uses what was set
		exitApp();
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
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("来玩二人麻将吧，下载后绑定我的手机号，送金币！", sms.getStringExtra("sms_body"));
	}

	@Test
	public void rateInTheMarketOrToastWithoutOne() {
		loginHome();
		serviceItem(ServiceCenterPopup.ID_RATING);
		assertEquals("market://details?id=" + game.getPackageName(), started().getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		serviceItem(ServiceCenterPopup.ID_RATING);
		assertEquals(game.getString(R.string.rating_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repairRestartsTheApp() throws Exception {
		loginHome();
		assertEquals(Integer.valueOf(10), exitStatus(() -> {
			serviceItem(ServiceCenterPopup.ID_REPAIR);
			assertEquals(game.getString(R.string.toast_restart), ShadowToast.getTextOfLatestToast());
			waitFor(() -> false);
		}));
		AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		alarm.operation.send();
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void appAllianceWhenRecommendAppIsOn() {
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
		assertTrue(waitFor(() -> pages.getChildCount() == 2 && pages.getWidth() > 0));
		assertEquals("活动1", text(events, R.id.title));
		swipe(pages, 0.9f, 0.1f);
		assertTrue(waitFor(() -> "活动2".equals(text(events, R.id.title))));
		assertEquals(pages.getChildAt(1), pages.getCurrentView());
		swipe(pages, 0.1f, 0.9f);
		assertTrue(waitFor(() -> "活动1".equals(text(events, R.id.title))));
	}

	/** a finger across the view, from and to a fraction of its width */
	private static void swipe(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
		for (int i = 1; i <= 5; i++) {
			float x = v.getWidth() * (from + (to - from) * i / 5);
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
	}
}
