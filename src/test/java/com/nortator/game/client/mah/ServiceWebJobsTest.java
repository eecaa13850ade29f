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
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;

import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.ui.ServiceCenterPopup;
import com.nortator.game.client.update.AppUpdateActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Accounts;
import standin.WebServer;

/** Service-centre jobs over the stand-in web API: binds, update check, online resources. */
public class ServiceWebJobsTest extends WebJobsSupport {

	/**
	 * True only while the newest alert dialog is showing and its message matches exactly;
	 * String.valueOf turns a missing message into text, so a waitFor poll gets false rather than
	 * an exception before a dialog exists.
	 */
	private static boolean dialogSays(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	@Test
	public void bindRecommenderPhoneAndInvalidNumberRefused() {
		Accounts.User u = user(ACCOUNT, null);
		// The current scene is cast to an item-click listener and given the popup item id as the
		// row id, which opens the recommender bind form.
		loginHome();
		((AdapterView.OnItemClickListener) controller().getCurrentScene()).onItemClick(null, null, 0,
				ServiceCenterPopup.ID_BERECOMMEND);
		EditText tel = (EditText) game.findViewById(R.id.edit_tel);
		// An eight-digit number is refused with the tel_error toast; the eleven-digit one below is
		// accepted.
		tel.setText("12345678");
		game.findViewById(R.id.btn_bind).performClick();
		assertEquals(game.getString(R.string.tel_error), ShadowToast.getTextOfLatestToast());
		tel.setText("13812345678");
		game.findViewById(R.id.btn_bind).performClick();
		// Binding completes asynchronously, so the test polls for the success toast before reading
		// the stored user record.
		assertTrue(waitFor(() -> "绑定推荐人成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("13812345678", u.recommender);
	}

	@Test
	public void bindSinaWeiboInSettings() {
		Accounts.User u = user(ACCOUNT, null);
		// thirdId is cleared so the prefix check can pass only if the bind wrote a new value.
		u.thirdId = "";
		loginHome();
		serviceItem(ServiceCenterPopup.ID_SETTING);
		game.findViewById(R.id.bind_sina_weibo).performClick();
		assertTrue(waitFor(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(u.thirdId.startsWith("sina:"));
	}

	@Test
	public void updateCheckShowsTheDialogAndDownloadsThePackage() {
		loginHome();
		// A latest version of 99 makes the check offer an update, and the expected download URL
		// embeds that number as update99.apk.
		WebServer.latestVersion = 99;
		serviceItem(ServiceCenterPopup.ID_UPDATE);
		assertTrue(waitFor(() -> dialogSays("发现新版本，修正了一些问题。")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> shadowOf(game).peekNextStartedActivity() != null));
		Intent start = shadowOf(game).getNextStartedActivity();
		assertEquals(AppUpdateActivity.class.getName(), start.getComponent().getClassName());
		assertEquals("http://www.portal.example/files/update99.apk", start.getStringExtra("url"));
		// The started intent is fed to a freshly built AppUpdateActivity; its download ends by
		// starting an install intent whose file must be non-empty.
		final AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, start).setup().get();
		assertTrue(waitFor(() -> shadowOf(update).peekNextStartedActivity() != null));
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void onlineResourcesAreRefreshedAndANewClauseIsAskedAgain() {
		WebServer.clauseVersion = 3;
		loginHome();
		// The read defaults to true, so this passes only once accept_clause has been written as
		// false.
		assertTrue(waitFor(() -> !game.getSharedPreferences(RuntimeData.DB_NAME, 0).getBoolean("accept_clause", true)));
		serviceItem(ServiceCenterPopup.ID_NOTICE);
		assertTrue(waitFor(() -> dialogSays("欢迎来到二人麻将！\n每天登录可领取存钱罐金币。")));
		exitApp();
		// After exit the splash screen is launched again and must ask for the new clause.
		final SplashActivity s = launch(new Intent());
		assertTrue(waitFor(() -> visible(s.findViewById(R.id.btn_accept))));
		assertEquals("用户协议（新）", text(s, R.id.title));
	}

	/** The app checks for an update when it starts and offers a newer version. */
	@Test
	public void updateOfferedAtTheStart() {
		WebServer.latestVersion = 99;
		startApp();
		assertTrue(waitFor(() -> dialogSays("发现新版本，修正了一些问题。")));
	}

	/** A mandatory update: the back key on its download asks, and exit leaves the app. */
	@Test
	public void mandatoryUpdateBackAsksBeforeExit() {
		loginHome();
		WebServer.latestVersion = 99;
		WebServer.mandatory = true;
		// Holding downloads keeps the update activity open and unfinished while back is pressed.
		WebServer.holdDownloads = true;
		try {
			serviceItem(ServiceCenterPopup.ID_UPDATE);
			assertTrue(waitFor(() -> dialogSays("发现新版本，修正了一些问题。")));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(waitFor(() -> shadowOf(game).peekNextStartedActivity() != null));
			AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class,
					shadowOf(game).getNextStartedActivity()).setup().get();
			// Back on a mandatory update does not finish the activity; the test then builds dialog
			// id 10, which asks whether to cancel.
			update.onBackPressed();
			assertFalse(update.isFinishing());
			AlertDialog ask = deviceDialog(update, 10);
			assertTrue(dialogSays(update.getString(R.string.info_appupdate_cancel)));
			// Confirming the cancel dialog must end the process with status 0; idling the main
			// looper runs the work the click posts.
			assertEquals(Integer.valueOf(0), exitStatus(() -> {
				ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}));
		} finally {
			WebServer.mandatory = false;
			WebServer.holdDownloads = false;
			// the exit ended the process, and its download with it
			ReflectionHelpers.setStaticField(AppUpdateActivity.class, "updateTask", null);
		}
	}

	/** What Activity.showDialog(id) shows on a device; Robolectric's showDialog calls only the one-argument onCreateDialog. */
	private static AlertDialog deviceDialog(Activity a, int id) {
		// Calls the two-argument onCreateDialog(int, Bundle) by reflection with a null bundle,
		// then shows the result so ShadowAlertDialog reports it as the latest dialog.
		AlertDialog d = ReflectionHelpers.callInstanceMethod(a, "onCreateDialog", ReflectionHelpers.ClassParameter.from(int.class, id),
				ReflectionHelpers.ClassParameter.from(Bundle.class, null));
		d.show();
		return d;
	}
}
