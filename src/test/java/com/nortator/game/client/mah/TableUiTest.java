/*
 * Checks the table and match screens: the table menu, chat with a face in the bubble, screenshot
 * shares to Sina, and the match pages and ticket check. Each test reaches its screen through
 * `toTable` or `toMatch`, then clicks menu items that `item` finds by tag. Pages and shares are
 * followed through the intents Robolectric records: the next intent is consumed and, where needed,
 * the target activity is built from it by hand. Results are read from view contents, toasts, the
 * latest popup window and the request log of `WebServer`.
 */
package com.nortator.game.client.mah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nortator.game.client.activity.WeiboPreviewActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.RoomServer;
import standin.WebServer;

import weibo.ShareActivity;

/** Jobs at the table and the match screen: the menu, chat with a face, the screenshot shares. */
public class TableUiTest extends WebJobsSupport {

	@Before
	public void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Menu items are found inside `menu_bar` by a tag equal to the id written as a string; a
	 * missing tag gives null.
	 */
	private View item(int id) {
		return game.findViewById(R.id.menu_bar).findViewWithTag(String.valueOf(id));
	}

	/**
	 * Waits for an intent started from `from`, consumes it and checks its target class, so each
	 * call moves on to the next start.
	 */
	private Intent started(Activity from, Class<?> type) {
		assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** the chat popup: a face picked after the text, then send */
	private static void chat(String text, int face) {
		// Uses the application's latest popup window, so the chat popup must already be open. The
		// face index is passed as both position and id.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) popup.findViewById(R.id.chat_input)).setText(text);
		GridView faces = (GridView) popup.findViewById(R.id.chat_faces);
		faces.performItemClick(null, face, face);
		popup.findViewById(R.id.chat_send).performClick();
	}

	/** the drawable is face 3's */
	private static boolean isFace3(Drawable d) {
		Drawable res = RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.face_03);
		// Drawables loaded from the same resource share one constant state, so an identity
		// comparison picks out face 3.
		return d != null && d.getConstantState() == res.getConstantState();
	}

	/** a share that reached the web API and its toast */
	private static boolean shared() {
		// The web server's thread adds to `requests`, so it is read under the list's lock. The
		// test needs both a Sina `shareweibo` request and the success toast.
		synchronized (WebServer.requests) {
			return WebServer.requests.stream().anyMatch(r -> r.contains("shareweibo") && r.contains("sina"))
					&& "分享成功".equals(ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void tableMenuSettingsRefreshAndBack() {
		toTable();
		assertTrue(waitFor(() -> visible(item(1))));
		item(2).performClick();
		assertTrue(visible(game.findViewById(R.id.volSeekBar)));
		// Refresh disables its own item and shows a wait dialog until the refresh finishes.
		item(5).performClick();
		assertFalse(item(5).isEnabled());
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// The wait dialog closes when the refresh completes.
		assertTrue(waitFor(() -> !wait.isShowing()));
		// back closes the settings first, then leaves the table
		item(1).performClick();
		// The first back only hides the settings panel.
		assertFalse(visible(game.findViewById(R.id.volSeekBar)));
		item(1).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_room));
	}

	@Test
	public void tableChatShowsTheFaceInTheBubble() {
		toTable();
		item(4).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Menu item 4 opens the chat popup.
		assertTrue(popup.isShowing());
		chat("你好", 3);
		// Sending closes the popup.
		assertFalse(popup.isShowing());
		ViewGroup body = (ViewGroup) game.findViewById(R.id.msg_my).findViewWithTag("body");
		// The bubble body holds two children: the text view, then the face image.
		assertTrue(waitFor(() -> body.getChildCount() == 2));
		assertEquals("你好", ((TextView) body.getChildAt(0)).getText().toString());
		assertTrue(isFace3(((ImageView) body.getChildAt(1)).getDrawable()));
		// the robot answers through the room
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.msg_top))));
		// digits before the face stay text
		item(4).performClick();
		chat("88", 3);
		// The bubble is reused, so its new text is polled for along with the child count.
		assertTrue(waitFor(() -> body.getChildCount() == 2 && "88".equals(((TextView) body.getChildAt(0)).getText().toString())));
	}

	@Test
	public void screenshotFromTheMenuSharedToSinaFromThePreview() {
		toTable();
		// Menu item 6 takes a screenshot and opens the preview with the file's path.
		item(6).performClick();
		Intent intent = started(game, WeiboPreviewActivity.class);
		// A non-empty file shows the screenshot was written.
		assertTrue(new File(intent.getStringExtra(WeiboPreviewActivity.EXTRA_PIC_URI)).length() > 0);
		// Robolectric does not launch started activities, so the preview is built from the
		// captured intent.
		WeiboPreviewActivity preview = Robolectric.buildActivity(WeiboPreviewActivity.class, intent).setup().get();
		preview.findViewById(R.id.btn_shareToSina).performClick();
		// The share activity is built the same way from the preview's intent; building it sends
		// the share.
		Robolectric.buildActivity(ShareActivity.class, started(preview, ShareActivity.class)).setup();
		assertTrue(waitFor(() -> shared()));
	}

	@Test
	public void quickShareToSinaFromTheGameEnd() {
		toTable();
		// The start button is pressed only after the opponent's nick appears.
		assertTrue(waitFor(() -> ((TextView) game.findViewById(R.id.nick_top)).getText().length() > 0));
		// the player's first draw, 15, wins; auto-play takes the win
		RoomServer.nextWall = MahTableTest.wall("11 11 11 12 12 12 13 13 13 14 14 14 15  41 41 41 42 42 42 43 43 43 44 44 44 45  15 16 17");
		game.findViewById(R.id.btn_start).performClick();
		// `mah_provide` at the player's seat shows the hand has been dealt.
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.player_myself).findViewById(R.id.mah_provide))));
		game.findViewById(R.id.menu_switch).performClick();
		item(3).performClick();
		// The Sina button appears on the game-end screen.
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_weibo_sina))));
		// a big win opens the preview by itself
		while (shadowOf(game).getNextStartedActivity() != null) {
		}
		// The empty loop above drained every pending start, so `started` sees only the intent from
		// this click.
		game.findViewById(R.id.btn_weibo_sina).performClick();
		Intent intent = started(game, ShareActivity.class);
		// The source extra tells the share activity which service to use.
		assertEquals("sina", intent.getStringExtra("com.weibo.android.source"));
		// The shared picture must be a non-empty file.
		assertTrue(new File(intent.getStringExtra(ShareActivity.EXTRA_PIC_URI)).length() > 0);
	}

	@Test
	public void matchHistoryPageFromTheTitle() {
		toMatch(0);
		game.findViewById(R.id.btn_match_his).performClick();
		// The account's uid on the server must appear in the match history URL.
		String uid = String.valueOf(user(ACCOUNT, null).uid);
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/match.php?act=match&uid=" + uid + "&"));
	}

	/** the week match (the popup's third): its grid of eight columns, its title page and its score page */
	@Test
	public void weekMatchShowsItsGridAndScorePage() {
		toMatch(2);
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_match_week_score))));
		// The week match's knockout grid has eight columns.
		assertEquals(8, ((GridView) game.findViewById(R.id.knockout)).getNumColumns());
		game.findViewById(R.id.btn_match_week_score).performClick();
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/week_match.php?"));
	}

	@Test
	public void matchWithoutATicketOffersTheMarket() {
		toMatch(0);
		// The server-side record is shared across tests, so the finally block sets the tickets
		// back to 1 whatever happens.
		user(ACCOUNT, null).matchTickets = 0;
		try {
			game.findViewById(R.id.btn_match_join).performClick();
			assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_market))));
			// Without a ticket the join button stays, and a market button is added.
			assertTrue(visible(game.findViewById(R.id.btn_match_join)));
			game.findViewById(R.id.btn_market).performClick();
			String uid = String.valueOf(user(ACCOUNT, null).uid);
			// The market link opens the items page for this uid.
			assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/market_index.php?act=items&uid=" + uid + "&"));
		} finally {
			user(ACCOUNT, null).matchTickets = 1;
		}
	}

	/** chat between joining and the start of the match: the bubble shows at the player's seat */
	@Test
	public void matchScreenChatShowsTheFaceAtTheSeat() {
		toMatch(0);
		game.findViewById(R.id.btn_match_join).performClick();
		// Chat is tried only after the join is confirmed by its toast.
		assertTrue(waitFor(() -> game.getString(R.string.match_join_success).equals(ShadowToast.getTextOfLatestToast())));
		game.findViewById(R.id.btn_match_chat).performClick();
		// An empty text with face 3 sends just the face.
		chat("", 3);
		assertTrue(waitFor(() -> {
			PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			ImageView face = findImage(bubble.getContentView());
			// The bubble is the latest popup window; it must be showing and hold face 3's image.
			return bubble.isShowing() && face != null && isFace3(face.getDrawable());
		}));
	}

	/**
	 * Searches depth-first in child order and returns the first ImageView, which may be `v`
	 * itself. It does not check visibility and returns null when there is none.
	 */
	private static ImageView findImage(View v) {
		if (v instanceof ImageView) {
			return (ImageView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageView found = findImage(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
