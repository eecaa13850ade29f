package com.nortator.game.client.mah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.activity.ChargeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.Accounts;
import standin.WebServer;

/** Issue 4's jobs on the home map over the stand-in web API: title bar, piggy bank, alms, friends, web pages, match info. */
public class HomeWebJobsTest extends WebJobsSupport {

	@Test
	public void titleBarShowsNickGoldLevelAndVip() {
		Accounts.User u = user(ACCOUNT, null);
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
		list.performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> shown(game, R.id.btn_del) != null));
		shown(game, R.id.btn_del).performClick();
		assertTrue(waitFor(() -> !me.friends.contains(friend.uid)));
	}

	@Test
	public void webPagesOpenWithTheirUrls() {
		WebServer.config.put("freeGold", "on");
		loginHome();
		String uid = String.valueOf(user(ACCOUNT, null).uid);
		game.findViewById(R.id.ivPortrait_place).performClick();
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/grzx_index.php?uid=" + uid + "&os="));
		game.findViewById(R.id.houseMarket).performClick();
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/gift_index.php?uid=" + uid + "&"));
		game.findViewById(R.id.userinfo_freegold).performClick();
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/freeChip.php?uid=" + uid + "&"));
		serviceItem(17);
		assertTrue(webUrl(game).startsWith("http://www.portal.example/help?uid=" + uid + "&"));
		// tasks: a service-centre item the grid doesn't list
		((AdapterView.OnItemClickListener) controller().getCurrentScene()).onItemClick(null, null, 0, 10);
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/task_ermj_index.php?act=tasks&uid=" + uid + "&"));
		game.findViewById(R.id.userinfo_charge).performClick();
		Intent charge = shadowOf(game).getNextStartedActivity();
		ChargeActivity chargeActivity = Robolectric.buildActivity(ChargeActivity.class, charge).setup().get();
		chargeActivity.findViewById(R.id.btnChargeHis).performClick();
		assertTrue(webUrl(chargeActivity).startsWith("http://www.portal.example/98pay/index.php?act=history&uid=" + uid + "&"));
		game.findViewById(R.id.houseGameMain).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_record))));
		game.findViewById(R.id.btn_record).performClick();
		assertTrue(webUrl(game).startsWith("http://www.portal.example/hall/gameRecord.php?uid=" + uid + "&"));
	}

	@Test
	public void roomListShowsTheAnnouncementAndTheMatchScreenTheMatchInfo() {
		loginHome();
		game.findViewById(R.id.houseGameMain).performClick();
		assertTrue(waitFor(() -> "欢迎来到二人麻将，文明游戏，祝您好运！".equals(text(game, R.id.room_announcement))));
		game.findViewById(R.id.room_match).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.raidoGroup))));
		((ViewGroup) game.findViewById(R.id.raidoGroup)).getChildAt(0).performClick();
		game.findViewById(R.id.startGame).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_match));
		final ListView list = (ListView) game.findViewById(R.id.matching_list);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		assertTrue(String.valueOf(list.getAdapter().getItem(0)).startsWith("第1名 "));
	}
}
