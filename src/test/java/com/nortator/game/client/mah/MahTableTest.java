/*
 * Plays scripted hands and matches at a normal room's table and asserts what the table screen
 * shows. deal reaches the table, waits for a robot opponent, stores a wall built by wall in
 * RoomServer.nextWall and presses start, so the hex string fixes every tile dealt and drawn. slot,
 * drawn and tile read tiles back by comparing each ImageView's drawable with those that
 * MahImageManager returns. Match tests go through toMatch. Several tests put back the account
 * fields they change in finally, since StandInServers.accounts outlives a single test.
 */
package com.nortator.game.client.mah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nortator.definition.CMD_Game;
import com.nortator.game.GameServerListManager;
import com.nortator.game.PlayerInfoManager;
import com.nortator.game.client.GameLevel;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.activity.ChargeActivity;
import com.nortator.game.client.mah.protocol.MJDef;
import com.nortator.game.client.mah.protocol.MahController;
import com.nortator.game.client.mah.protocol.MahImageManager;
import com.nortator.game.util.Utils;

import java.text.MessageFormat;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Accounts;
import standin.RoomServer;
import standin.StandInServers;

/** Jobs at a normal room's table, against the stand-in room and its robot. */
public class MahTableTest extends AppTestSupport {

	/**
	 * These are the 13 hand image ids in display order, so slot(i) reads the i-th tile from the
	 * left.
	 */
	private static final int[] HAND = { R.id.mah_1, R.id.mah_2, R.id.mah_3, R.id.mah_4, R.id.mah_5, R.id.mah_6,
			R.id.mah_7, R.id.mah_8, R.id.mah_9, R.id.mah_10, R.id.mah_11, R.id.mah_12, R.id.mah_13 };

	/** a wall from hex tiles: the player's 13, the robot's 13, then the draws (the player, as banker, first) */
	static short[] wall(String tiles) {
		// Tokens are split on any whitespace, so the double spaces that group the hands are
		// ignored, and each token is read as hex: "41" becomes 0x41, which is 65. A blank string
		// gives one empty token, which parseShort rejects.
		String[] parts = tiles.trim().split("\\s+");
		short[] res = new short[parts.length];
		for (int i = 0; i < parts.length; i++) {
			res[i] = Short.parseShort(parts[i], 16);
		}
		return res;
	}

	private View mine(int id) {
		// The lookup is scoped to player_myself, because the robot's player_top block reuses the
		// same ids, as robotOut shows.
		return game.findViewById(R.id.player_myself).findViewById(id);
	}

	/** the tile an image shows (standing, lying, or lying and marked as taken), 0 for none */
	static short tile(View v) {
		ImageView iv = (ImageView) v;
		MahImageManager m = MahImageManager.getInstance();
		// Every short from MAH_TONG_1 to MAH_BAI_BAN is scanned, skipping codes that IS_VALID_MAH
		// rejects. Matching is by identity against the standing, lying and filtered lying
		// drawables, so it relies on the view holding the same Drawable objects that the image
		// manager returns here.
		for (short t = MJDef.MAH_TONG_1; t <= MJDef.MAH_BAI_BAN; t++) {
			if (MJDef.IS_VALID_MAH(t) && iv.getDrawable() != null && (iv.getDrawable() == m.getStandMahDrawable(t)
					|| iv.getDrawable() == m.getLieMahDrawable(t) || iv.getDrawable() == m.getLieMahDrawableForFilter(t))) {
				return t;
			}
		}
		// A view with no drawable, or with a drawable not found above, gives 0, which callers
		// treat as no tile.
		return 0;
	}

	private short slot(int i) {
		return tile(mine(HAND[i]));
	}

	private short drawn() {
		View v = mine(R.id.mah_provide);
		// A hidden drawn-tile slot counts as no draw, so deal's wait for a non-zero drawn tile
		// marks the moment the deal reaches the player.
		return v.getVisibility() == View.VISIBLE ? tile(v) : 0;
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private boolean enabled(int id) {
		// An action counts as enabled only when its button is also visible.
		return visible(mine(id)) && mine(id).isEnabled();
	}

	private Accounts.User me() {
		return StandInServers.accounts.byAccount(ACCOUNT);
	}

	/** the base bet of the station entered, as room.json gives it */
	private static int base() {
		// The base bet is read from the station entered, RuntimeData.stationID, so expected gold
		// follows that station's data instead of a fixed number.
		return GameServerListManager.getInstance().getStationInfo(RuntimeData.stationID).getBaseBet();
	}

	/** sits down with the robot, sets the wall and presses start: the hand is dealt */
	private void deal(String tiles) {
		// The robot's nick must show before the wall is stored and start is pressed, so there is
		// an opponent to deal to.
		toTable();
		assertTrue("robot seated", waitFor(() -> text(R.id.nick_top).length() > 0));
		RoomServer.nextWall = wall(tiles);
		game.findViewById(R.id.btn_start).performClick();
		// In the wall's layout the player is banker and draws first, so a drawn tile appearing
		// marks the end of the deal.
		assertTrue("dealt", waitFor(() -> drawn() != 0));
	}

	/** taps the drawn tile, which is raised already: it is discarded */
	private void discardDrawn() {
		mine(R.id.mah_provide).performClick();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void normalRoomReachesTableWithRobot() {
		toTable();
		assertTrue(waitFor(() -> text(R.id.nick_top).length() > 0));
		String nick = text(R.id.nick_top);
		boolean robot = false;
		// The seated nick must belong to one of robot1 to robot4, and the assertion message
		// carries the nick that was seen.
		for (int i = 1; i <= 4; i++) {
			robot |= StandInServers.accounts.byAccount("robot" + i).nick.equals(nick);
		}
		assertTrue(nick, robot);
		assertEquals(me().nick, text(R.id.nick_my));
	}

	@Test
	public void quickStartReachesTable() {
		toRoomList();
		game.findViewById(R.id.btn_quick_start).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_game));
		assertTrue(waitFor(() -> text(R.id.nick_top).length() > 0));
	}

	@Test
	public void readyDealsTheHand() {
		// The player gets 11 to 19 and 41 to 44; the robot gets 45, 46 and 47 three times each
		// plus 11 to 14; the first draw is 0x15. Slots 0 to 12 must return the player's 13 in that
		// order.
		deal("11 12 13 14 15 16 17 18 19 41 42 43 44  45 45 45 46 46 46 47 47 47 11 12 13 14  15");
		short[] mine = wall("11 12 13 14 15 16 17 18 19 41 42 43 44");
		for (int i = 0; i < 13; i++) {
			assertEquals(mine[i], slot(i));
		}
		assertEquals(0x15, drawn());
	}

	@Test
	public void discardShowsAndTheRobotPlays() {
		deal("11 12 13 14 15 16 17 18 19 41 42 43 44  45 45 45 46 46 46 47 47 47 11 12 13 14  15 47 17");
		// a hand tile: the first tap raises it, the second discards it
		mine(R.id.mah_10).performClick();
		// mah_10 is slot 9, which holds 0x41 in this hand.
		mine(R.id.mah_10).performClick();
		// The first discard must land in out_mah_1 as its only child.
		assertTrue(waitFor(() -> ((ViewGroup) mine(R.id.out_mah_1)).getChildCount() == 1));
		assertEquals(0x41, tile(((ViewGroup) mine(R.id.out_mah_1)).getChildAt(0)));
		// the drawn 15 goes into the hand; the robot draws 47 and discards it; the player draws 17
		assertTrue(waitFor(() -> drawn() == 0x17));
		// The 0x15 drawn earlier sorts into the hand beside the 0x15 already there, filling slots
		// 4 and 5.
		assertTrue(slot(4) == 0x15 && slot(5) == 0x15);
		ViewGroup robotOut = (ViewGroup) game.findViewById(R.id.player_top).findViewById(R.id.out_mah_1);
		assertEquals(0x47, tile(robotOut.getChildAt(0)));
	}

	@Test
	public void chiAndPengOnTheRobotsDiscards() {
		// The draws are 47 for the player, who discards it at once, then 11 for the robot. The
		// player holds 12 and 13 but no 11, so chi on the robot's 11 is offered and peng is not.
		deal("12 13 15 15 17 18 41 42 43 44 45 46 47  11 11 11 14 14 14 16 16 16 19 19 19 45  47 11 15 18");
		discardDrawn();
		// the robot discards 11: 11-12-13
		assertTrue(waitFor(() -> enabled(R.id.action_chi)));
		assertFalse(enabled(R.id.action_peng));
		mine(R.id.action_chi).performClick();
		assertTrue(waitFor(() -> slot(0) == 0x11 && slot(1) == 0x12 && slot(2) == 0x13));
		assertTrue(waitFor(() -> drawn() == 0x47));
		discardDrawn();
		// the robot discards 15: peng
		assertTrue(waitFor(() -> enabled(R.id.action_peng)));
		// Holding two 15s, the player can peng the robot's 15, and the three then fill slots 3 to
		// 5.
		mine(R.id.action_peng).performClick();
		assertTrue(waitFor(() -> slot(3) == 0x15 && slot(4) == 0x15 && slot(5) == 0x15));
	}

	@Test
	public void passThenConcealedGang() {
		// The player holds three 41s and draws 47 first. Passing on the chi of the robot's 11 lets
		// the next draw, the fourth 41, come to the player. The gang must show 41 in combo_1, and
		// 42 follows as the replacement.
		deal("12 13 41 41 41 15 16 17 18 19 44 45 46  11 11 11 14 14 14 16 16 16 19 19 19 47  47 11 41 42 43 43");
		discardDrawn();
		assertTrue(waitFor(() -> enabled(R.id.action_chi)));
		mine(R.id.action_guo).performClick();
		// passed: the player draws the fourth 41 and may gang it
		assertTrue(waitFor(() -> drawn() == 0x41 && enabled(R.id.action_gang)));
		mine(R.id.action_gang).performClick();
		assertTrue(waitFor(() -> visible(mine(R.id.combo_1)) && tile(mine(R.id.combo_1)) == 0x41));
		// the replacement tile
		assertTrue(waitFor(() -> drawn() == 0x42));
	}

	@Test
	public void tingFromThePickerThenHuOnADiscard() {
		// The player holds 42 and draws 43, and discarding either leaves a ready hand, so the
		// picker lists two entries. Picking the first must leave a hand that the robot's later 43
		// completes.
		deal("11 12 13 14 15 16 17 18 19 41 41 41 42  44 44 44 45 45 45 46 46 46 47 47 47 14  43 43");
		assertTrue(waitFor(() -> enabled(R.id.action_ting)));
		mine(R.id.action_ting).performClick();
		// two discards leave a ready hand, 42 and 43: the picker
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) picker.getContentView();
		assertEquals(2, items.getChildCount());
		items.getChildAt(0).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.state_down))));
		// the robot discards 43, which completes the hand
		assertTrue(waitFor(() -> enabled(R.id.action_hu)));
		mine(R.id.action_hu).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_again))));
		// 门前清 2 + 混一色 6 = 8 fan at the station's base bet, less a tenth for tax
		long won = 8L * base();
		assertEquals(Utils.formatGold(won - won / 10, game.getResources()), text(R.id.text_total_gold));
	}

	@Test
	public void selfDrawnHuSettlementAndNextRound() {
		deal("11 12 13 14 15 16 17 18 19 41 41 41 42  44 44 44 45 45 45 46 46 46 47 47 47 14  42");
		// Gold is read before the win so that the server-side balance can be checked against the
		// net shown.
		long gold = me().gold;
		assertTrue(waitFor(() -> enabled(R.id.action_hu)));
		mine(R.id.action_hu).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_again))));
		// 自摸 1 + 混一色 6 = 7 fan
		long won = 7L * base();
		assertEquals(Utils.formatGold(won - won / 10, game.getResources()), text(R.id.text_total_gold));
		assertEquals(me().nick, text(R.id.text_winner));
		// The account must gain exactly the net: 7 base bets less a tenth, rounded down.
		assertEquals(gold + won - won / 10, me().gold);
		game.findViewById(R.id.btn_again).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_start))));
		// A new wall is stored before the next start; a draw of 0x16 with 0x44 in slot 12 shows
		// the second deal used it.
		RoomServer.nextWall = wall("11 12 13 14 15 16 17 18 19 41 42 43 44  45 45 45 46 46 46 47 47 47 11 12 13 14  16");
		game.findViewById(R.id.btn_start).performClick();
		assertTrue(waitFor(() -> drawn() == 0x16 && slot(12) == 0x44));
	}

	@Test
	public void drawWhenTheWallRunsOut() {
		// the robot draws the last tile, 47, and discards it: the wall is empty
		deal("11 12 13 14 15 16 17 18 19 41 42 43 44  45 45 45 46 46 46 47 47 47 11 12 13 14  15 47");
		// The player draws 15 and discards it; the robot then takes 47, the wall's last tile.
		discardDrawn();
		assertTrue(waitFor(() -> game.findViewById(R.id.text_total_gold) != null));
		View v = game.findViewById(R.id.text_total_gold);
		// The loop climbs from the result's gold text to the ViewFlipper holding the end pages,
		// whose child 0 must be displayed for a draw. It assumes such an ancestor exists.
		while (!(v instanceof ViewFlipper)) {
			v = (View) v.getParent();
		}
		final ViewFlipper end = (ViewFlipper) v;
		assertTrue(waitFor(() -> visible(end) && end.getDisplayedChild() == 0));
		// the draw page closes by itself and the next round is offered
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_start))));
	}

	/** After release (the app's exit) an active-egg list that comes again must not break showing the gold egg. */
	@Test
	public void showGoldEggAfterRelease() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// A plain Activity is enough for the controller. onDestroy runs before the egg is set, and
		// showGoldEgg must then start no activity.
		MahController c = new MahController(activity);
		c.onDestroy(activity);
		c.setActiveGoldEgg(new CMD_Game.tagGameGoldEgg());
		c.showGoldEgg();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** The win that completes EGG_WINS since the last egg brings an egg worth EGG_BETS base bets. */
	@Test
	public void goldEggAfterAWin() {
		// The player is set one win short of RoomServer.EGG_WINS, so the self-drawn win below
		// completes the count.
		me().eggWins = RoomServer.EGG_WINS - 1;
		deal("11 12 13 14 15 16 17 18 19 41 41 41 42  44 44 44 45 45 45 46 46 46 47 47 47 14  42");
		assertTrue(waitFor(() -> enabled(R.id.action_hu)));
		mine(R.id.action_hu).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_again))));
		// Gold is read after this hand's settlement, so the later increase is the egg alone: base
		// × EGG_BETS, computed as a long.
		long gold = me().gold;
		game.findViewById(R.id.btn_again).performClick();
		assertTrue(waitFor(() -> shadowOf(game).peekNextStartedActivity() != null));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(GoldEggActivity.class.getName(), intent.getComponent().getClassName());
		final GoldEggActivity egg = Robolectric.buildActivity(GoldEggActivity.class, intent).setup().get();
		// GoldEggActivity is expected to finish by itself before the gold is checked.
		assertTrue(waitFor(() -> egg.isFinishing()));
		assertTrue(waitFor(() -> me().gold == gold + (long) base() * RoomServer.EGG_BETS));
	}

	@Test
	public void autoPlayFinishesTheHand() {
		deal("11 12 13 14 15 16 17 18 19 41 41 41 42  44 44 44 45 45 45 46 46 46 47 47 47 14  43 11 42");
		View menu = game.findViewById(R.id.menu_bar);
		menu.findViewById(R.id.menu_switch).performClick();
		// The menu opens with menu_switch, and the item tagged "3" is the one expected to make
		// img_ai show.
		menu.findViewWithTag("3").performClick();
		assertTrue(waitFor(() -> visible(mine(R.id.img_ai))));
		// the stand-in plays: discards 43, and the player's draw of 42 wins
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_again))));
		assertEquals(me().nick, text(R.id.text_winner));
	}

	@Test
	public void changeTableSeatsAnotherRobot() {
		toTable();
		assertTrue(waitFor(() -> text(R.id.nick_top).length() > 0));
		String robot = text(R.id.nick_top);
		// The table id is kept to show that the change moved the player to another table, and not
		// only swapped the opponent.
		int table = PlayerInfoManager.getInstance().getTableID();
		game.findViewById(R.id.btn_change).performClick();
		assertTrue(waitFor(() -> text(R.id.nick_top).length() > 0 && !robot.equals(text(R.id.nick_top))));
		assertNotEquals(table, PlayerInfoManager.getInstance().getTableID());
	}

	@Test
	public void kickTheRobot() {
		toTable();
		assertTrue(waitFor(() -> text(R.id.nick_top).length() > 0));
		String robot = text(R.id.nick_top);
		game.findViewById(R.id.btn_kick).performClick();
		assertTrue(waitFor(() -> text(R.id.nick_top).length() > 0 && !robot.equals(text(R.id.nick_top))));
	}

	@Test
	public void roomPlayersAndInvite() {
		toTable();
		assertTrue(waitFor(() -> text(R.id.nick_top).length() > 0));
		String seated = text(R.id.nick_top);
		game.findViewById(R.id.btn_room_player).performClick();
		final ListView list = (ListView) game.findViewById(R.id.list_view);
		assertTrue(waitFor(() -> list.getAdapter().getCount() >= 5));
		// a robot at no table
		int row = -1;
		String nick = null;
		// Candidate rows have tableId below zero and a nick other than the player's; the loop
		// keeps the last one it finds.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			com.nortator.game.client.bean.UserBean bean = (com.nortator.game.client.bean.UserBean) list.getAdapter()
					.getItem(i);
			if (bean.tableId < 0 && !bean.nick.equals(me().nick)) {
				row = i;
				nick = bean.nick;
			}
		}
		assertTrue(row >= 0);
		list.performItemClick(null, row, row);
		game.findViewById(R.id.btn_challenge).performClick();
		// nick is reassigned in the loop, so the lambda needs an effectively final copy.
		final String invited = nick;
		assertTrue(waitFor(() -> invited.equals(text(R.id.nick_top))));
		assertNotEquals(seated, invited);
	}

	@Test
	public void roomDescription() {
		toTable();
		game.findViewById(R.id.room_title).performClick();
		assertTrue(waitFor(() -> text(R.id.rule_detail).contains("两人对局")));
	}

	@Test
	public void leaveTheTable() {
		toTable();
		game.onBackPressed();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_room));
		// Back from the table returns to scene_room, and the player's table id must become -1.
		assertEquals(-1, PlayerInfoManager.getInstance().getTableID());
	}

	/** logged in, the room list from the home map */
	private void toRoomList() {
		startApp();
		// Logs in through the form and waits until login is reported and the login button is
		// hidden before the room entry is tapped.
		login(ACCOUNT, PASSWORD);
		assertTrue(waitFor(() -> controller().isLogined() && !visible(game.findViewById(R.id.btn_login))));
		game.findViewById(R.id.houseGameMain).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_room));
	}

	private Intent startedFromGame() {
		assertTrue(waitFor(() -> shadowOf(game).peekNextStartedActivity() != null));
		return shadowOf(game).getNextStartedActivity();
	}

	/** The opponent's card shows the level its score makes in the title bar's table, and adds a friend. */
	@Test
	public void opponentsCardAddsAFriend() {
		me().friends.clear();
		// All four robots get score 600, so whichever one is seated, its card must show
		// GameLevel's level for 600.
		for (int i = 1; i <= 4; i++) {
			StandInServers.accounts.byAccount("robot" + i).score = 600;
		}
		toTable();
		assertTrue(waitFor(() -> text(R.id.nick_top).length() > 0));
		String nick = text(R.id.nick_top);
		game.findViewById(R.id.avatar_top).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.user_nick)) && text(R.id.user_nick).contains(nick)));
		assertEquals(game.getString(R.string.user_card_level, GameLevel.getGameLevelInfo(600).name), text(R.id.user_level));
		game.findViewById(R.id.btn_add).performClick();
		assertTrue(waitFor(() -> me().friends.size() == 1));
		assertEquals(nick, StandInServers.accounts.byUid(me().friends.iterator().next()).nick);
		me().friends.clear();
	}

	/** The first hand shows the guides to the tiles and to the refresh button; each goes by itself, once for good. */
	@Test
	public void firstHandShowsTheTileAndRefreshGuides() {
		deal("11 12 13 14 15 16 17 18 19 41 42 43 44  45 45 45 46 46 46 47 47 47 11 12 13 14  15");
		SharedPreferences sp = game.getSharedPreferences(RuntimeData.DB_NAME, 0);
		// Both guides must have set their preference flags during the first hand. The tile guide's
		// text stays in the view after it is hidden.
		assertTrue(waitFor(() -> sp.getBoolean("guide_mah", false) && sp.getBoolean("guide_refresh", false)));
		assertEquals(game.getString(R.string.guide_mah), ((TextView) mine(R.id.text)).getText().toString());
		assertFalse(visible(mine(R.id.text)));
	}

	/** A friend who plays in this room, challenged from the table's friend panel, comes to the table. */
	@Test
	public void challengeAFriendFromTheTablesFriendPanel() {
		Accounts.User robot = StandInServers.accounts.byAccount("robot4");
		me().friends.clear();
		me().friends.add(robot.uid);
		robot.inGame = 204001;
		try {
			toTable();
			// The seated robot must not be robot4, so the nick changing to robot4's shows that the
			// challenge brought it.
			assertTrue(waitFor(() -> text(R.id.nick_top).length() > 0 && !robot.nick.equals(text(R.id.nick_top))));
			game.findViewById(R.id.btn_friend_player).performClick();
			final ListView list = (ListView) game.findViewById(R.id.list_view);
			assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
			list.performItemClick(null, 0, 0);
			assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_challenge))));
			game.findViewById(R.id.btn_challenge).performClick();
			assertTrue(waitFor(() -> robot.nick.equals(text(R.id.nick_top))));
		} finally {
			robot.inGame = 0;
			me().friends.clear();
		}
	}

	/** During the hand the opponent's card shows too; a friend is deleted from it. */
	@Test
	public void opponentsCardDuringTheHandDeletesAFriend() {
		me().friends.clear();
		// All four robots are friends, so whichever is seated offers delete on its card; one
		// delete leaves three.
		for (int i = 1; i <= 4; i++) {
			me().friends.add(StandInServers.accounts.byAccount("robot" + i).uid);
		}
		try {
			deal("11 12 13 14 15 16 17 18 19 41 42 43 44  45 45 45 46 46 46 47 47 47 11 12 13 14  15");
			View top = game.findViewById(R.id.player_top);
			top.findViewById(R.id.avatar).performClick();
			assertTrue(waitFor(() -> visible(top.findViewById(R.id.btn_del))));
			top.findViewById(R.id.btn_del).performClick();
			assertTrue(waitFor(() -> me().friends.size() == 3));
		} finally {
			me().friends.clear();
		}
	}

	/** Three ways to chi the robot's discard: the picker lists them, and the one picked is made. */
	@Test
	public void chiPickerWithThreeWays() {
		// The player holds 11, 12, 14 and 15, and the robot discards its draw, 13. Chi can
		// therefore be 11-12-13, 12-13-14 or 13-14-15, which gives three picker entries. The check
		// accepts any run in slots 0 to 2 that starts at 0x11 to 0x13.
		deal("11 12 14 15 17 18 19 41 42 43 44 45 46  16 16 16 47 47 47 44 44 44 45 45 45 19  47 13 15 18");
		discardDrawn();
		assertTrue(waitFor(() -> enabled(R.id.action_chi)));
		mine(R.id.action_chi).performClick();
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) picker.getContentView();
		assertEquals(3, items.getChildCount());
		items.getChildAt(1).performClick();
		// a run of three with the 13
		assertTrue(waitFor(() -> slot(1) == slot(0) + 1 && slot(2) == slot(0) + 2 && slot(0) >= 0x11 && slot(0) <= 0x13));
	}

	/** From the room list's friends: a friend who plays at a normal station is chased to the table. */
	@Test
	public void chaseAFriendFromTheRoomList() {
		Accounts.User robot = StandInServers.accounts.byAccount("robot3");
		me().friends.clear();
		// robot3 is the only friend while its inGame is set; finally resets both.
		me().friends.add(robot.uid);
		robot.inGame = 204001;
		try {
			toRoomList();
			game.findViewById(R.id.userinfo_firends).performClick();
			final ListView list = (ListView) game.findViewById(R.id.list_view);
			assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
			list.performItemClick(null, 0, 0);
			assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_challenge))));
			game.findViewById(R.id.btn_challenge).performClick();
			assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_game));
			assertTrue(waitFor(() -> robot.nick.equals(text(R.id.nick_top))));
		} finally {
			robot.inGame = 0;
			me().friends.clear();
		}
	}

	@Test
	public void eggButtonTellsTheWinsToTheNextEgg() {
		// With one win counted, the button must show EGG_WINS − 1, and the toast fills alert_egg
		// with that number.
		me().eggWins = 1;
		deal("11 12 13 14 15 16 17 18 19 41 42 43 44  45 45 45 46 46 46 47 47 47 11 12 13 14  15");
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_egg))));
		game.findViewById(R.id.btn_egg).performClick();
		int wins = Integer.parseInt(text(R.id.btn_egg));
		assertEquals(RoomServer.EGG_WINS - me().eggWins, wins);
		assertEquals(String.format(game.getString(R.string.alert_egg), wins), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void roomAboveThePlayersGoldOffersCharge() {
		toRoomList();
		game.findViewById(R.id.room_mah).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.raidoGroup))));
		// 高级场 asks 50000 gold
		((ViewGroup) game.findViewById(R.id.raidoGroup)).getChildAt(2).performClick();
		// The player cannot afford that room, so start is hidden and the charge button must start
		// ChargeActivity.
		assertFalse(visible(game.findViewById(R.id.startGame)));
		game.findViewById(R.id.charge).performClick();
		assertEquals(ChargeActivity.class.getName(), startedFromGame().getComponent().getClassName());
	}

	@Test
	public void matchRules() {
		toMatch(0);
		game.findViewById(R.id.btn_match_rule).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.rule_detail)) && text(R.id.rule_detail).contains("人满即开")));
	}

	@Test
	public void leaveAJoinedMatchBeforeItStarts() {
		toMatch(0);
		// Joining swaps the join button for out; leaving shows match_out_success and brings join
		// back.
		game.findViewById(R.id.btn_match_join).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_match_out))));
		game.findViewById(R.id.btn_match_out).performClick();
		assertTrue(waitFor(() -> game.getString(R.string.match_out_success).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(visible(game.findViewById(R.id.btn_match_join)));
	}

	@Test
	public void matchWithTooLittleGoldOffersCharge() {
		long gold = me().gold;
		try {
			toMatch(0);
			// set here: the home map fetches relief gold for a player this poor
			me().gold = base() - 1;
			// base() − 1 is below one base bet, so joining must keep the join button and offer
			// charge instead.
			game.findViewById(R.id.btn_match_join).performClick();
			assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_charge))));
			assertTrue(visible(game.findViewById(R.id.btn_match_join)));
			game.findViewById(R.id.btn_charge).performClick();
			assertEquals(ChargeActivity.class.getName(), startedFromGame().getComponent().getClassName());
		} finally {
			// The balance is put back even when an assertion fails, because the account object is
			// shared with later tests.
			me().gold = gold;
		}
	}

	@Test
	public void challengeMatchJoinedFromASeat() {
		toMatch(1);
		// In the match that toMatch(1) opens, a free seat acts as the join button.
		View seat = game.findViewById(R.id.challenge).findViewById(R.id.left_place);
		assertTrue(waitFor(() -> visible(seat)));
		seat.performClick();
		assertTrue(waitFor(() -> game.getString(R.string.match_join_success).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(visible(game.findViewById(R.id.btn_match_out)));
	}

	@Test
	public void matchJoinPlayAHandLoseAndLeave() {
		toMatch(0);
		// the robot wins on its first draw, 14
		RoomServer.nextWall = wall("11 12 13 14 15 16 17 18 19 41 41 42 43  44 44 44 45 45 45 46 46 46 47 47 47 14  42 14");
		game.findViewById(R.id.btn_match_join).performClick();
		assertTrue(waitFor(() -> game.getString(R.string.match_join_success).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue("match starts", waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_game && drawn() != 0));
		// The player draws 42 and discards it. The robot's draw of 14 pairs with its own 14 beside
		// four triplets and wins. Its nick is read here for the match_lost message.
		String robot = text(R.id.nick_top);
		discardDrawn();
		assertTrue("result", waitFor(() -> dialog() != null && dialog().isShowing()
				&& game.getString(R.string.match_lost, robot).equals(shadowOf(dialog()).getMessage().toString())));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_match));
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_match_join))));
	}

	/** Won rounds: the first goes on to the final, the final makes the champion with the prize. */
	@Test
	public void matchWonTwiceMakesTheChampion() {
		toMatch(0);
		// the player's first draw, 42, wins
		String win = "11 12 13 14 15 16 17 18 19 41 41 41 42  44 44 44 45 45 45 46 46 46 47 47 47 14  42";
		RoomServer.nextWall = wall(win);
		game.findViewById(R.id.btn_match_join).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_game && enabled(R.id.action_hu)));
		// The next wall is stored before hu, so the final round that follows is dealt the same
		// winning hand.
		RoomServer.nextWall = wall(win);
		mine(R.id.action_hu).performClick();
		assertTrue("advance", waitFor(() -> dialog() != null && dialog().isShowing()
				&& game.getString(R.string.match_win).equals(shadowOf(dialog()).getMessage().toString())));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("final", waitFor(() -> enabled(R.id.action_hu)));
		mine(R.id.action_hu).performClick();
		// The expected message is match_champion filled with base × PRIZE_BETS, formatted by
		// Utils.formatGold.
		String champion = game.getString(R.string.match_champion, Utils.formatGold(base() * RoomServer.PRIZE_BETS, game.getResources()));
		assertTrue("champion", waitFor(() -> dialog() != null && dialog().isShowing()
				&& champion.equals(shadowOf(dialog()).getMessage().toString())));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_match));
	}

	/** The ranking tabs: the advanced period's list of the accounts by the gold they won in matches, its first row. */
	@Test
	public void rankingTabsShowEachPeriod() {
		StandInServers.accounts.byAccount("robot1").matchGold = 100;
		StandInServers.accounts.byAccount("robot3").matchGold = 300;
		// The ranking is read after the match gold is set and before the screen loads. The list
		// shows at most five rows, so its count must be min(5, size).
		List<Accounts.User> ranking = StandInServers.accounts.matchRanking();
		toMatch(0);
		game.findViewById(R.id.btn_match_advance).performClick();
		final ListView list = (ListView) game.findViewById(R.id.list_toper);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == Math.min(5, ranking.size())));
		View row = list.getAdapter().getView(0, null, list);
		// Row 0's text1 must be ranking_no filled with number_ch's first entry and the leader's
		// nick; text2 is the leader's formatted gold followed by 金币.
		assertEquals(MessageFormat.format(game.getString(R.string.ranking_no), game.getResources().getStringArray(R.array.number_ch)[0],
				ranking.get(0).nick), ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals(Utils.formatGold(ranking.get(0).matchGold, game.getResources()) + "金币", ((TextView) row.findViewById(R.id.text2)).getText().toString());
	}

	/** The back key during a match's hand asks first; leaving gives up the match for the room list. */
	@Test
	public void leaveARunningMatchFromTheTable() {
		toMatch(0);
		game.findViewById(R.id.btn_match_join).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_game && drawn() != 0));
		game.onBackPressed();
		// Back during a match hand asks with alert_matching, and OK gives up the match for
		// scene_room.
		assertEquals(game.getString(R.string.alert_matching), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_room));
	}

	@Test
	public void knockoutPlaceJoinsTheMatch() {
		toMatch(0);
		final GridView grid = (GridView) game.findViewById(R.id.knockout);
		assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
		// Clicking a knockout cell must join the match just as the join button does.
		grid.performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> game.getString(R.string.match_join_success).equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The back button of a joined match asks first; leaving goes back to the room list. */
	@Test
	public void backFromAJoinedMatchAsksFirst() {
		toMatch(0);
		game.findViewById(R.id.btn_match_join).performClick();
		assertTrue(waitFor(() -> visible(game.findViewById(R.id.btn_match_out))));
		game.findViewById(R.id.btn_back).performClick();
		assertEquals(game.getString(R.string.alert_match_joined), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_room));
	}

	@Test
	public void notificationAtMatchStartInTheBackground() {
		toMatch(0);
		game.findViewById(R.id.btn_match_join).performClick();
		assertTrue(waitFor(() -> game.getString(R.string.match_join_success).equals(ShadowToast.getTextOfLatestToast())));
		final TextView count = (TextView) game.findViewById(R.id.text_match_count);
		assertTrue(waitFor(() -> visible(count)));
		// Non-digits are stripped, so a label whose digits are 1 and 2 gives 12, the number the
		// notification text must carry.
		int number = Integer.parseInt(count.getText().toString().replaceAll("\\D", ""));
		// home: the app goes to the background before the match starts
		new Instrumentation().callActivityOnPause(game);
		new Instrumentation().callActivityOnStop(game);
		final NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(game.getString(R.string.status_bar_title_matchstarted), shadowOf(n).getContentTitle().toString());
		assertEquals(game.getString(R.string.status_bar_content_match_day, number), shadowOf(n).getContentText().toString());
	}

	/** The rating prompt at the tenth win, with sound on; rating leaves the sound switch alone. */
	@Test
	public void ratingPromptAtTheTenthWin() {
		// Ten wins are stored for this account and reset to 0 afterwards, whatever the result.
		me().winCount = 10;
		try {
			ratingPrompt();
		} finally {
			me().winCount = 0;
		}
	}

	private void ratingPrompt() {
		toTable();
		RuntimeData.SOURCE = "a_21";
		// The client's own win count must read 10 before the table is left, so leaving happens
		// with that count in place.
		assertTrue(waitFor(() -> PlayerInfoManager.getInstance().getMyUserInfo()._UserInfo.UserScoreInfo.lWinCount == 10));
		game.onBackPressed();
		assertTrue(waitFor(() -> controller().getCurrentLayoutId() == R.layout.scene_room));
		AlertDialog prompt = dialog();
		assertNotNull(prompt);
		assertTrue(prompt.isShowing());
		assertEquals(game.getString(R.string.content_comment_rating), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final SharedPreferences sp = game.getSharedPreferences(RuntimeData.DB_NAME, 0);
		// Rating stores comment_rating as true. sound_open must stay absent, so getBoolean falls
		// back to true, which shows rating did not write the switch.
		assertTrue(waitFor(() -> sp.getBoolean("comment_rating", false)));
		assertTrue(sp.getBoolean("sound_open", true));
		assertFalse(sp.contains("sound_open"));
	}
}
