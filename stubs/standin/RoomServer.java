/*
 * Part of the stand-in game servers (see StandInServers): the stand-in for the game's room server, on 127.0.0.1 at
 * a port for each station of assets/room.json (PORT plus its place in the file), where it plays at the station's
 * BaseBet and, for a stationtype above 1, holds the match. It speaks the protocol as the client implements it, with the game messages of CMD_Mah, and sends nothing before the
 * client's first frame: logon by user id, user heads and statuses, a seat at a table with a robot opponent, hands
 * dealt from a shuffled wall of the 16 tile kinds, discards and chi/peng/gang/ting/hu/pass as the hand allows,
 * TuoGuan, game end or draw, scores, chat, kick, leave, the online list, invite, a gold egg every EGG_WINS wins and
 * a two-round match (its places, rankings by the gold the accounts won in matches, refused for too little gold or no
 * ticket).
 * The robot discards each tile it draws, claims nothing and wins only on its own draw. Each connection is a new
 * seat: a hand does not outlive its connection. The hall lists each station at its port.
 */
package standin;

import com.nortator.definition.GlobalFrame;
import com.nortator.encrypt.ServerEncrypt;
import com.nortator.game.client.mah.protocol.CMD_Mah;
import com.nortator.game.client.mah.protocol.GameFanType;
import com.nortator.game.client.mah.protocol.MJDef;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomServer {

	/** the port of the first station of room.json; the next stations follow */
	public static final int PORT = 9001;
	/** Set by a test: the next hand is dealt from this wall, front first: 13 tiles for the player, 13 for the robot, then the draws. */
	public static volatile short[] nextWall;

	/** a gold egg every EGG_WINS wins in a normal room, worth EGG_BETS base bets; the match's prize: PRIZE_BETS base bets */
	public static final int EGG_WINS = 3, EGG_BETS = 10, PRIZE_BETS = 10;
	private static final short[] KINDS = { 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19,
			0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47 };
	private static final String[] ROBOTS = { "小明", "小红", "阿强", "阿珍" };
	// user status
	private static final int US_NULL = 0, US_FREE = 1, US_SIT = 2, US_READY = 3, US_PLAY = 5;
	// what the player may do now
	private static final int NONE = 0, DISCARD = 1, CLAIM = 2;

	private final Accounts accounts;
	private final List<Accounts.User> robots = new ArrayList<Accounts.User>();
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final List<Player> players = new CopyOnWriteArrayList<Player>();
	private final Random random = new Random();
	private ScheduledExecutorService timer;
	private int nextTable = 1;
	private int nextEgg = 1;

	/** one connection; each player has a table of their own with a robot on chair 1 */
	private class Player {
		Socket socket;
		OutputStream out;
		final ServerEncrypt enc = new ServerEncrypt();
		boolean match;
		/** the station's base bet */
		int base;
		Accounts.User user;
		int table = -1;
		int status = US_NULL;
		Accounts.User robot;
		/** the robot of the table left last: a changed table gets another */
		Accounts.User lastRobot;
		Hand game;
		int banker;
		int matchRound;
		final Map<Integer, Integer> eggs = new HashMap<Integer, Integer>();
	}

	/** one hand; chair 0 is the player, chair 1 the robot */
	private static class Hand {
		List<Short> wall = new ArrayList<Short>();
		List<Short>[] hand = lists();
		List<Short>[] played = lists();
		List<List<MJDef.ComboMah>> combos = new ArrayList<List<MJDef.ComboMah>>();
		boolean[] ting = new boolean[2];
		boolean tg;
		short drawn;
		int state = NONE;
		short pending;
		int power;

		Hand() {
			combos.add(new ArrayList<MJDef.ComboMah>());
			combos.add(new ArrayList<MJDef.ComboMah>());
		}

		@SuppressWarnings("unchecked")
		static List<Short>[] lists() {
			return new List[] { new ArrayList<Short>(), new ArrayList<Short>() };
		}
	}

	public RoomServer(Accounts accounts) {
		this.accounts = accounts;
		for (int i = 0; i < ROBOTS.length; i++) {
			robots.add(accounts.add("robot" + (i + 1), "robot", ROBOTS[i], (i + 1) % 2));
		}
	}

	public void start() throws Exception {
		timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stand-in room timer");
				t.setDaemon(true);
				return t;
			}
		});
		JSONArray rooms = HallServer.rooms();
		for (int i = 0; i < rooms.length(); i++) {
			JSONObject room = rooms.getJSONObject(i);
			listen(PORT + i, room.optInt("stationtype", 1) != 1, room.getInt("BaseBet"));
		}
	}

	public void stop() {
		for (ServerSocket s : servers) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		servers.clear();
		for (Player p : players) {
			try {
				p.socket.close();
			} catch (IOException e) {
			}
		}
		timer.shutdownNow();
	}

	public int getPort() {
		return PORT;
	}

	private void listen(int port, final boolean match, final int base) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		servers.add(server);
		Thread t = new Thread("stand-in room") {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						new Thread("stand-in room client") {
							public void run() {
								serve(s, match, base);
							}
						}.start();
					} catch (IOException e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s, boolean match, int base) {
		Player p = new Player();
		p.socket = s;
		p.match = match;
		p.base = base;
		players.add(p);
		try {
			p.out = s.getOutputStream();
			byte[] frame;
			while ((frame = ServerEncrypt.readFrame(s.getInputStream())) != null) {
				ByteBuffer b = p.enc.decode(frame);
				b.position(4);
				int main = b.getShort() & 0xFFFF;
				int sub = b.getShort() & 0xFFFF;
				synchronized (p) {
					handle(p, main, sub, b);
				}
			}
		} catch (IOException e) {
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			players.remove(p);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** b is the plain frame: the payload starts at 8 */
	private void handle(Player p, int main, int sub, ByteBuffer b) {
		if (main == 1 && sub == 2) {
			logon(p, b.getInt(16), HallServer.str(b, 20, 33));
		} else if (p.user == null) {
			return;
		} else if (main == 2 && sub == 1) {
			sit(p);
		} else if (main == 2 && sub == 3) {
			standUp(p);
		} else if (main == 2 && sub == 108) {
			onlineList(p);
		} else if (main == 2 && sub == 301) {
			invite(p, b.getInt(10));
		} else if (main == 2 && sub == 302) {
			invite(p, b.getInt(8));
		} else if (main == 2 && sub == 606) {
			joinMatch(p);
		} else if (main == 2 && sub == 608) {
			leaveMatch(p);
		} else if (main == 101 && sub == 1) {
			gameInfo(p);
		} else if (main == 101 && sub == 2) {
			ready(p);
		} else if (main == 101 && sub == 200) {
			chat(p, b);
		} else if (main == 101 && sub == 400) {
			kick(p, b.getInt(12));
		} else if (main == 100 && sub == CMD_Mah.SUB_C_PLAYING_MAH) {
			discard(p, (short) (b.get(8) & 0xff));
		} else if (main == 100 && sub == CMD_Mah.SUB_C_ACTION) {
			action(p, b.getInt(8), (short) (b.get(12) & 0xff));
		} else if (main == 100 && sub == CMD_Mah.SUB_C_TUOGUAN) {
			tuoGuan(p, b.get(8) != 0);
		} else if (main == 100 && sub == 66) {
			gainEgg(p, b.getInt(8));
		}
	}

	// ---------------------------------------------------------------- room

	private void logon(Player p, int uid, String pwdMd5) {
		Accounts.User u = accounts.byUid(uid);
		if (u == null || !u.md5().equals(pwdMd5)) {
			ByteBuffer b = buf();
			b.putInt(1);
			HallServer.fixed(b, "登录房间失败", 128);
			send(p, 1, 101, b);
			return;
		}
		p.user = u;
		ByteBuffer b = buf();
		b.putInt(uid);
		send(p, 1, 100, b);
		b = buf();
		b.putInt(3);
		for (int i = 0; i < 3; i++) {
			b.putInt(i + 1).putShort((short) 1).putInt(p.base * EGG_BETS * (i + 1));
		}
		b.position(94);
		send(p, 2, 107, b);
		scores(p, u);
		// a match room seats no one until the match starts
		p.status = p.match ? US_NULL : US_FREE;
		send(p, 2, 100, head(u, -1, -1, p.status));
		send(p, 1, 102, buf());
		if (p.match) {
			// the number of places: the knockout grid shows them before a join
			matchRet(p, 6, 2);
			send(p, 2, 601, buf());
			rankings(p);
		}
	}

	private void sit(Player p) {
		if (p.match || p.game != null) {
			return;
		}
		if (p.table < 0) {
			p.table = nextTable++;
		}
		status(p, p.user, 0, US_SIT);
		if (p.robot == null) {
			robotSit(p, freeRobot(p.lastRobot));
		}
	}

	private void robotSit(Player p, Accounts.User robot) {
		p.robot = robot;
		send(p, 2, 100, head(robot, p.table, 1, US_READY));
	}

	private void robotLeave(Player p) {
		if (p.robot != null) {
			sendStatus(p, p.robot.uid, -1, -1, US_NULL);
			p.lastRobot = p.robot;
			p.robot = null;
		}
	}

	/** a robot at no table, other than the one given */
	private Accounts.User freeRobot(Accounts.User not) {
		List<Accounts.User> free = new ArrayList<Accounts.User>(robots);
		for (Player q : players) {
			free.remove(q.robot);
		}
		free.remove(not);
		return free.isEmpty() ? robots.get(0) : free.get(0);
	}

	private void standUp(Player p) {
		p.game = null;
		robotLeave(p);
		p.table = -1;
		status(p, p.user, -1, p.match ? US_NULL : US_FREE);
	}

	private void gameInfo(Player p) {
		ByteBuffer b = buf();
		b.put((byte) (p.game != null ? 100 : 0)).put((byte) 0);
		send(p, 101, 100, b);
		send(p, 101, 101, buf());
	}

	private void ready(Player p) {
		if (p.table < 0 || p.game != null || p.match) {
			return;
		}
		status(p, p.user, 0, US_READY);
		if (p.robot == null) {
			robotSit(p, freeRobot(null));
		}
		send(p, 4, 102, buf());
		startHand(p);
	}

	private void chat(Player p, ByteBuffer b) {
		int len = Math.min(b.getShort(8) & 0xffff, b.limit() - 22);
		GlobalFrame.CMD_GF_UserChat chat = new GlobalFrame.CMD_GF_UserChat();
		chat.szChatMessage = HallServer.str(b, 22, len);
		chat.wChatLength = len;
		chat.crFontColor = b.getInt(10);
		chat.dwSendUserID = p.user.uid;
		ByteBuffer out = buf();
		chat.serialize(out);
		send(p, 101, 200, out);
		if (p.robot != null) {
			// the robot answers
			chat.szChatMessage = "你好！";
			chat.wChatLength = 6;
			chat.dwSendUserID = p.robot.uid;
			out = buf();
			chat.serialize(out);
			send(p, 101, 200, out);
		}
	}

	private void kick(Player p, int target) {
		if (p.robot != null && p.robot.uid == target && p.game == null) {
			Accounts.User next = freeRobot(p.robot);
			robotLeave(p);
			robotSit(p, next);
		}
	}

	/** invite (2/301) or challenge (2/302) a user: a robot comes to the player's table, a person can't */
	private void invite(Player p, int uid) {
		Accounts.User u = accounts.byUid(uid);
		if (u == null || !robots.contains(u) || p.table < 0 || p.game != null) {
			ByteBuffer b = buf();
			byte[] text = "对方正在游戏中".getBytes(HallServer.GB);
			b.putShort((short) 0).putShort((short) text.length).put(text);
			send(p, 10, 100, b);
			return;
		}
		if (u != p.robot) {
			robotLeave(p);
		}
		robotSit(p, u);
	}

	private void onlineList(Player p) {
		List<Accounts.User> idle = new ArrayList<Accounts.User>(robots);
		for (Player q : players) {
			if (q.user != null) {
				send(p, 2, 108, head(q.user, q.table, q.table < 0 ? -1 : 0, q.status));
				if (q.robot != null) {
					idle.remove(q.robot);
					send(p, 2, 108, head(q.robot, q.table, 1, q.game != null ? US_PLAY : US_READY));
				}
			}
		}
		for (Accounts.User robot : idle) {
			send(p, 2, 108, head(robot, -1, -1, US_FREE));
		}
		send(p, 2, 109, buf());
	}

	private void gainEgg(Player p, int eggId) {
		Integer gold = p.eggs.remove(eggId);
		if (gold != null) {
			p.user.gold += gold;
			scores(p, p.user);
		}
	}

	// ---------------------------------------------------------------- match

	private void joinMatch(Player p) {
		if (!p.match || p.matchRound > 0) {
			return;
		}
		if (p.user.gold < p.base) {
			matchRet(p, 1, 0);
			return;
		}
		if (p.user.matchTickets <= 0) {
			matchRet(p, 8, 0);
			return;
		}
		p.matchRound = 1;
		// the number of places and the match id come before the join is confirmed: the screen lays out the places first
		matchRet(p, 6, 2);
		matchRet(p, 7, 1000 + p.user.uid % 1000);
		send(p, 2, 607, buf());
		// one player lacking: a robot joins a moment later
		matchRet(p, 2, 1);
		later(p, 2);
	}

	/** the next round in a few seconds, unless the player has left the match */
	private void later(final Player p, int seconds) {
		timer.schedule(new Runnable() {
			public void run() {
				synchronized (p) {
					if (p.matchRound > 0 && p.game == null && players.contains(p)) {
						robotLeave(p);
						matchStart(p);
					}
				}
			}
		}, seconds, TimeUnit.SECONDS);
	}

	private void matchStart(final Player p) {
		p.table = nextTable++;
		p.robot = freeRobot(p.lastRobot);
		p.game = null;
		send(p, 2, 613, head(p.user, p.table, 0, US_PLAY));
		send(p, 2, 613, head(p.robot, p.table, 1, US_PLAY));
		send(p, 2, 100, head(p.robot, p.table, 1, US_READY));
		// ready, not sitting or playing: the client then asks for no scene and takes no sit result
		status(p, p.user, 0, US_READY);
		send(p, 2, 614, buf());
		// the hand is dealt a moment after the start
		timer.schedule(new Runnable() {
			public void run() {
				synchronized (p) {
					if (p.matchRound > 0 && p.game == null && players.contains(p)) {
						startHand(p);
					}
				}
			}
		}, 1, TimeUnit.SECONDS);
	}

	private void matchEnd(Player p, int winner) {
		if (winner == 1) {
			send(p, 2, 610, buf());
			p.matchRound = 0;
		} else if (winner == 0 && p.matchRound == 2) {
			long prize = (long) p.base * PRIZE_BETS;
			matchRet(p, 5, prize);
			p.user.gold += prize;
			p.user.matchGold += prize;
			scores(p, p.user);
			send(p, 2, 611, buf());
			p.matchRound = 0;
		} else {
			// a won first round goes on to the final, a drawn round is played again
			if (winner == 0) {
				p.matchRound++;
				send(p, 2, 603, buf());
			}
			later(p, 3);
		}
	}

	/** the rankings of the match's three periods (low, medium, advanced): the first five accounts by their match gold */
	private void rankings(Player p) {
		List<Accounts.User> top = accounts.matchRanking();
		int n = Math.min(5, top.size());
		for (int period = 0; period < 3; period++) {
			ByteBuffer b = buf();
			b.putInt(n);
			for (int i = 0; i < 5; i++) {
				b.putInt(i < n ? top.get(i).uid : 0);
			}
			for (int i = 0; i < 5; i++) {
				HallServer.fixed(b, i < n ? top.get(i).nick : "", 32);
			}
			for (int i = 0; i < 5; i++) {
				b.putLong(i < n ? top.get(i).matchGold : 0);
			}
			// no gift coupons or medals; the period, its start and end (HHmm)
			b.put(new byte[40]).putInt(period).putInt(0).putInt(2359);
			send(p, 2, 605, b);
		}
	}

	private void leaveMatch(Player p) {
		p.matchRound = 0;
		standUp(p);
		matchRet(p, 4, p.user.uid);
	}

	private void matchRet(Player p, int ret, long value) {
		ByteBuffer b = buf();
		b.putInt(ret).putLong(value);
		send(p, 2, 600, b);
	}

	// ---------------------------------------------------------------- the hand

	private void startHand(Player p) {
		Hand h = new Hand();
		p.game = h;
		short[] fixed = nextWall;
		nextWall = null;
		if (fixed != null) {
			for (short t : fixed) {
				h.wall.add(t);
			}
		} else {
			for (short t : KINDS) {
				for (int i = 0; i < 4; i++) {
					h.wall.add(t);
				}
			}
			Collections.shuffle(h.wall, random);
		}
		for (int chair = 0; chair < 2; chair++) {
			for (int i = 0; i < 13; i++) {
				h.hand[chair].add(h.wall.remove(0));
			}
		}
		short first = h.wall.remove(0);
		h.hand[p.banker].add(first);
		if (p.banker == 0) {
			h.drawn = first;
		}
		status(p, p.user, 0, US_PLAY);
		sendStatus(p, p.robot.uid, p.table, 1, US_PLAY);
		base(p);
		final CMD_Mah.CMD_S_Banker banker = new CMD_Mah.CMD_S_Banker();
		banker.nBanker = p.banker;
		game(p, CMD_Mah.SUB_S_BANKER, banker::serialize);
		final CMD_Mah.CMD_S_GameDice dice = new CMD_Mah.CMD_S_GameDice();
		dice.nDice1 = (short) (1 + random.nextInt(6));
		dice.nDice2 = (short) (1 + random.nextInt(6));
		game(p, CMD_Mah.SUB_S_GAME_DICE, dice::serialize);
		wall(p);
		handMah(p, true, true);
		clock(p, p.banker);
		if (p.banker == 0) {
			ownTurn(p);
		} else if (isHu(h.hand[1])) {
			win(p, 1, true, first);
		} else {
			robotDiscard(p, first);
		}
	}

	/** the player's turn to discard */
	private void ownTurn(Player p) {
		Hand h = p.game;
		h.state = DISCARD;
		if (h.tg) {
			if (isHu(h.hand[0])) {
				win(p, 0, true, h.drawn);
			} else {
				discard(p, h.drawn != 0 ? h.drawn : h.hand[0].get(h.hand[0].size() - 1));
			}
		} else {
			power(p, ownPower(h, true), true);
		}
	}

	private void discard(Player p, short t) {
		Hand h = p.game;
		if (h == null || h.state != DISCARD || !h.hand[0].contains(t)) {
			return;
		}
		h.hand[0].remove((Short) t);
		h.drawn = 0;
		h.played[0].add(t);
		h.state = NONE;
		playing(p, 0, t);
		played(p);
		handMah(p, true, false);
		robotTurn(p);
	}

	private void robotTurn(Player p) {
		Hand h = p.game;
		if (h.wall.isEmpty()) {
			end(p, -1, false);
			return;
		}
		short t = h.wall.remove(0);
		h.hand[1].add(t);
		wall(p);
		handMah(p, false, true);
		clock(p, 1);
		if (isHu(h.hand[1])) {
			win(p, 1, true, t);
		} else {
			robotDiscard(p, t);
		}
	}

	private void robotDiscard(Player p, short t) {
		Hand h = p.game;
		h.hand[1].remove((Short) t);
		h.played[1].add(t);
		playing(p, 1, t);
		played(p);
		handMah(p, false, true);
		int mask = claimPower(h, t);
		if (mask == 0 || h.tg) {
			if ((mask & GameFanType.AT_HU) != 0) {
				win(p, 0, false, t);
			} else {
				draw(p);
			}
			return;
		}
		h.state = CLAIM;
		h.pending = t;
		h.power = mask;
		power(p, mask, false);
	}

	/** the player draws (also the replacement after a gang) */
	private void draw(Player p) {
		Hand h = p.game;
		if (h.wall.isEmpty()) {
			end(p, -1, false);
			return;
		}
		short t = h.wall.remove(0);
		h.hand[0].add(t);
		h.drawn = t;
		wall(p);
		handMah(p, true, false);
		clock(p, 0);
		ownTurn(p);
	}

	private void action(Player p, int action, short t) {
		Hand h = p.game;
		if (h == null || h.tg) {
			return;
		}
		boolean claim = h.state == CLAIM && (h.power & action) != 0;
		short d = h.pending;
		List<Short> hand = h.hand[0];
		switch (action) {
		case 0:
			if (h.state == CLAIM) {
				h.state = NONE;
				draw(p);
			}
			break;
		case 1:
		case 2:
		case 4:
		case 8:
		case 16:
			if (claim) {
				short[] tiles;
				int flag;
				if (action == 1) {
					tiles = new short[] { d, (short) (d + 1), (short) (d + 2) };
					flag = MJDef.COMBO_CHI_FIRST;
				} else if (action == 2) {
					tiles = new short[] { (short) (d - 1), d, (short) (d + 1) };
					flag = MJDef.COMBO_CHI_MIDDLE;
				} else if (action == 4) {
					tiles = new short[] { (short) (d - 2), (short) (d - 1), d };
					flag = MJDef.COMBO_CHI_LAST;
				} else if (action == 8) {
					tiles = new short[] { d, d, d };
					flag = MJDef.COMBO_PENG;
				} else {
					tiles = new short[] { d, d, d, d };
					flag = MJDef.COMBO_MING_GANG;
				}
				hand.add(d);
				for (short x : tiles) {
					hand.remove((Short) x);
				}
				h.played[1].remove(h.played[1].size() - 1);
				h.combos.get(0).add(combo(tiles, flag));
				acted(p, action, 0);
				combos(p);
				played(p);
				if (action == 16) {
					draw(p);
				} else {
					h.drawn = 0;
					handMah(p, true, false);
					h.state = DISCARD;
					power(p, ownPower(h, false), true);
				}
			}
			break;
		case 32:
		case 64:
			if (h.state == DISCARD && kongs(h, action == 32).contains(t)) {
				if (action == 32) {
					h.combos.get(0).add(combo(new short[] { t, t, t, t }, MJDef.COMBO_AN_GANG));
				} else {
					for (MJDef.ComboMah c : h.combos.get(0)) {
						if (c.enFlag == MJDef.COMBO_PENG && c.bMahs[0] == t) {
							c.enFlag = MJDef.COMBO_BU_GANG;
							c.bMahs[3] = t;
							c.nCount = 4;
						}
					}
				}
				while (hand.remove((Short) t)) {
				}
				acted(p, action, 0);
				combos(p);
				draw(p);
			}
			break;
		case 256:
			if (claim) {
				win(p, 0, false, d);
			} else if (h.state == DISCARD && isHu(hand)) {
				win(p, 0, true, h.drawn);
			}
			break;
		case 512:
			if (h.state == DISCARD && !h.ting[0] && tingDiscards(hand).contains(t)) {
				h.ting[0] = true;
				final CMD_Mah.CMD_S_TingState ting = new CMD_Mah.CMD_S_TingState();
				ting.bState = h.ting;
				game(p, CMD_Mah.SUB_S_TING_STATE, ting::serialize);
				discard(p, t);
			}
			break;
		}
	}

	private void tuoGuan(Player p, boolean on) {
		final CMD_Mah.CMD_S_TuoGuan tg = new CMD_Mah.CMD_S_TuoGuan();
		tg.bTuoGuan[0] = on;
		game(p, CMD_Mah.SUB_S_TUOGUAN, tg::serialize);
		Hand h = p.game;
		if (h != null) {
			h.tg = on;
			if (on && h.state == DISCARD) {
				ownTurn(p);
			} else if (on && h.state == CLAIM) {
				h.state = NONE;
				if ((h.power & GameFanType.AT_HU) != 0) {
					win(p, 0, false, h.pending);
				} else {
					draw(p);
				}
			}
		}
	}

	/** chair wins on its own draw, or on the other's discard tile */
	private void win(Player p, int chair, boolean selfDrawn, short tile) {
		Hand h = p.game;
		if (!selfDrawn) {
			h.hand[chair].add(tile);
			h.played[1 - chair].remove(h.played[1 - chair].size() - 1);
		}
		h.hand[chair].remove((Short) tile);
		Collections.sort(h.hand[chair]);
		h.hand[chair].add(tile);
		acted(p, GameFanType.AT_HU, chair);
		end(p, chair, selfDrawn);
	}

	/** winner -1 is a draw (the wall is empty) */
	private void end(Player p, int winner, boolean selfDrawn) {
		Hand h = p.game;
		final CMD_Mah.CMD_S_GameEnd end = new CMD_Mah.CMD_S_GameEnd();
		end.nBanker = p.banker;
		end.nWinner = winner;
		end.nLoser = winner < 0 ? -1 : 1 - winner;
		final CMD_Mah.CMD_S_Tax tax = new CMD_Mah.CMD_S_Tax();
		Accounts.User[] users = { p.user, p.robot };
		if (winner >= 0) {
			List<Short> hand = h.hand[winner];
			List<MJDef.ComboMah> combos = h.combos.get(winner);
			end.dwFanType = fans(hand, combos, selfDrawn);
			int fan = 0;
			for (long bit : FAN_BITS) {
				if ((end.dwFanType & bit) != 0) {
					fan += FAN_NUM[indexOf(bit)];
				}
			}
			end.nFanNum[winner] = fan;
			long gold = (long) p.base * fan;
			tax.nTaxGold[winner] = gold / 10;
			end.nWinLoseGold[winner] = gold - gold / 10;
			end.nWinLoseGold[1 - winner] = -gold;
			end.nComboCount = combos.size();
			for (int i = 0; i < combos.size(); i++) {
				end.comboMah[i] = combos.get(i);
			}
			end.nHandCount = hand.size();
			for (int i = 0; i < hand.size(); i++) {
				end.bHandMah[i] = hand.get(i);
			}
			users[winner].gold += end.nWinLoseGold[winner];
			users[winner].winCount++;
			users[1 - winner].gold += end.nWinLoseGold[1 - winner];
			users[1 - winner].lostCount++;
			if (winner == 0 && !p.match) {
				p.user.eggWins = (p.user.eggWins + 1) % EGG_WINS;
			}
		} else {
			p.user.drawCount++;
		}
		game(p, CMD_Mah.SUB_S_TAX, tax::serialize);
		final CMD_Mah.CMD_S_MingMah ming = new CMD_Mah.CMD_S_MingMah();
		for (int chair = 0; chair < 2; chair++) {
			List<Short> tiles = chair == winner ? h.hand[chair] : sorted(h.hand[chair]);
			ming.nCount[chair] = tiles.size();
			for (int i = 0; i < tiles.size(); i++) {
				ming.bMah[chair][i] = tiles.get(i);
			}
		}
		game(p, CMD_Mah.SUB_S_MING_MAH, ming::serialize);
		game(p, CMD_Mah.SUB_S_GAME_END, end::serialize);
		p.game = null;
		if (winner >= 0) {
			p.banker = winner;
		}
		scores(p, p.user);
		ByteBuffer b = buf();
		b.putInt(p.robot.uid);
		score(b, p.robot);
		send(p, 2, 102, b);
		if (p.match) {
			matchEnd(p, winner);
			return;
		}
		status(p, p.user, 0, US_SIT);
		sendStatus(p, p.robot.uid, p.table, 1, US_READY);
		if (winner == 0 && p.user.eggWins == 0) {
			// 金蛋: the EGG_WINS-th win since the last one
			int id = nextEgg++;
			p.eggs.put(id, p.base * EGG_BETS);
			b = buf();
			b.putInt(p.user.uid).putInt(id).putShort((short) 1).putInt(p.base * EGG_BETS);
			send(p, 100, 65, b);
		}
	}

	// ---------------------------------------------------------------- rules

	private static final long[] FAN_BITS = { GameFanType.HT_HU_ZIMO, GameFanType.HT_HU_MENQING,
			GameFanType.HT_HU_PENGPENGHU, GameFanType.HT_HU_HUNYISE, GameFanType.HT_HU_QINGYISE,
			GameFanType.HT_HU_ZIYISE };
	private static final int[] FAN_NUM = { 1, 2, 6, 6, 24, 64 };

	private static int indexOf(long bit) {
		for (int i = 0; i < FAN_BITS.length; i++) {
			if (FAN_BITS[i] == bit) {
				return i;
			}
		}
		return -1;
	}

	/** 自摸, 门前清 (concealed, won on a discard), 碰碰胡, and the suit: 清一色 (dots), 字一色 (honours) or 混一色 */
	static long fans(List<Short> hand, List<MJDef.ComboMah> combos, boolean selfDrawn) {
		long bits = selfDrawn ? GameFanType.HT_HU_ZIMO : 0;
		boolean concealed = true;
		boolean pungs = true;
		List<Short> all = new ArrayList<Short>(hand);
		for (MJDef.ComboMah c : combos) {
			concealed &= c.enFlag == MJDef.COMBO_AN_GANG;
			pungs &= MJDef.getChiPosition(c.enFlag) < 0;
			all.add(c.bMahs[0]);
		}
		if (concealed && !selfDrawn) {
			bits |= GameFanType.HT_HU_MENQING;
		}
		int pairs = 0;
		int[] c = counts(hand);
		for (short t : KINDS) {
			pungs &= c[t] == 0 || c[t] == 2 || c[t] == 3;
			pairs += c[t] == 2 ? 1 : 0;
		}
		if (pungs && pairs == 1) {
			bits |= GameFanType.HT_HU_PENGPENGHU;
		}
		boolean dots = false;
		boolean honours = false;
		for (short t : all) {
			dots |= t <= MJDef.MAH_TONG_9;
			honours |= t >= MJDef.MAH_DONG_FENG;
		}
		return bits | (!honours ? GameFanType.HT_HU_QINGYISE : !dots ? GameFanType.HT_HU_ZIYISE : GameFanType.HT_HU_HUNYISE);
	}

	static int[] counts(List<Short> tiles) {
		int[] c = new int[MJDef.MAH_BAI_BAN + 1];
		for (short t : tiles) {
			c[t]++;
		}
		return c;
	}

	/** 胡: the concealed tiles are sets (three alike, or three dots in a row) and one pair */
	static boolean isHu(List<Short> tiles) {
		if (tiles.size() % 3 != 2) {
			return false;
		}
		int[] c = counts(tiles);
		for (short t : KINDS) {
			if (c[t] >= 2) {
				c[t] -= 2;
				boolean ok = sets(c);
				c[t] += 2;
				if (ok) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean sets(int[] c) {
		int t = 0;
		while (t < c.length && c[t] == 0) {
			t++;
		}
		if (t == c.length) {
			return true;
		}
		if (c[t] >= 3) {
			c[t] -= 3;
			boolean ok = sets(c);
			c[t] += 3;
			if (ok) {
				return true;
			}
		}
		if (t <= MJDef.MAH_TONG_7 && c[t + 1] > 0 && c[t + 2] > 0) {
			c[t]--;
			c[t + 1]--;
			c[t + 2]--;
			boolean ok = sets(c);
			c[t]++;
			c[t + 1]++;
			c[t + 2]++;
			return ok;
		}
		return false;
	}

	/** 听: the discards that leave a hand one tile from hu */
	static List<Short> tingDiscards(List<Short> hand) {
		List<Short> res = new ArrayList<Short>();
		for (short t : KINDS) {
			if (!hand.contains(t)) {
				continue;
			}
			List<Short> rest = new ArrayList<Short>(hand);
			rest.remove((Short) t);
			for (short k : KINDS) {
				rest.add(k);
				boolean hu = isHu(rest);
				rest.remove(rest.size() - 1);
				if (hu) {
					res.add(t);
					break;
				}
			}
		}
		return res;
	}

	/** 暗杠 (four in hand) or 补杠 (a peng and the fourth in hand) */
	private static List<Short> kongs(Hand h, boolean concealed) {
		List<Short> res = new ArrayList<Short>();
		int[] c = counts(h.hand[0]);
		for (short t : KINDS) {
			if (concealed && c[t] == 4) {
				res.add(t);
			}
		}
		for (MJDef.ComboMah combo : h.combos.get(0)) {
			if (!concealed && combo.enFlag == MJDef.COMBO_PENG && c[combo.bMahs[0]] > 0) {
				res.add(combo.bMahs[0]);
			}
		}
		return res;
	}

	/** what the player may do on the robot's discard d: hu, peng, ming gang, chi (dots only) */
	static int claimPower(Hand h, short d) {
		List<Short> hand = new ArrayList<Short>(h.hand[0]);
		hand.add(d);
		int mask = isHu(hand) ? GameFanType.AT_HU : 0;
		if (h.ting[0] || h.wall.isEmpty()) {
			return mask;
		}
		int[] c = counts(h.hand[0]);
		if (c[d] >= 2) {
			mask |= GameFanType.AT_PENG;
		}
		if (c[d] == 3) {
			mask |= GameFanType.AT_MKONG;
		}
		if (d <= MJDef.MAH_TONG_9) {
			if (d <= MJDef.MAH_TONG_7 && c[d + 1] > 0 && c[d + 2] > 0) {
				mask |= GameFanType.AT_QCHOW;
			}
			if (d > MJDef.MAH_TONG_1 && d < MJDef.MAH_TONG_9 && c[d - 1] > 0 && c[d + 1] > 0) {
				mask |= GameFanType.AT_ZCHOW;
			}
			if (d >= MJDef.MAH_TONG_3 && c[d - 2] > 0 && c[d - 1] > 0) {
				mask |= GameFanType.AT_HCHOW;
			}
		}
		return mask;
	}

	/** what the player may do before discarding: hu (not right after a claim), an and bu gang, ting */
	private static int ownPower(Hand h, boolean canHu) {
		int mask = canHu && isHu(h.hand[0]) ? GameFanType.AT_HU : 0;
		if (!h.ting[0]) {
			if (!h.wall.isEmpty()) {
				mask |= kongs(h, true).isEmpty() ? 0 : GameFanType.AT_AKONG;
				mask |= kongs(h, false).isEmpty() ? 0 : GameFanType.AT_BKONG;
			}
			mask |= tingDiscards(h.hand[0]).isEmpty() ? 0 : GameFanType.AT_TING;
		}
		return mask;
	}

	private static List<Short> sorted(List<Short> tiles) {
		List<Short> res = new ArrayList<Short>(tiles);
		Collections.sort(res);
		return res;
	}

	private static MJDef.ComboMah combo(short[] tiles, int flag) {
		MJDef.ComboMah c = new MJDef.ComboMah();
		System.arraycopy(tiles, 0, c.bMahs, 0, tiles.length);
		c.enFlag = flag;
		c.nCount = tiles.length;
		return c;
	}

	// ---------------------------------------------------------------- messages

	private void power(Player p, int mask, boolean canPlay) {
		Hand h = p.game;
		final CMD_Mah.CMD_S_ActionPower power = new CMD_Mah.CMD_S_ActionPower();
		power.dwActionType = mask;
		power.bCanPlay = canPlay;
		if ((mask & GameFanType.AT_TING) != 0) {
			List<Short> ting = tingDiscards(h.hand[0]);
			power.nTing = ting.size();
			for (int i = 0; i < ting.size(); i++) {
				power.bTing[i] = ting.get(i);
			}
		}
		List<Short> kong = kongs(h, true);
		kong.addAll(kongs(h, false));
		if ((mask & (GameFanType.AT_AKONG | GameFanType.AT_BKONG)) != 0) {
			power.nKong = Math.min(kong.size(), CMD_Mah.COMBO_MAX);
			for (int i = 0; i < power.nKong; i++) {
				power.bKong[i] = kong.get(i);
			}
		}
		game(p, CMD_Mah.SUB_S_ACTION_POWER, power::serialize);
	}

	/** the hand counts; the player's tiles sorted, the drawn tile last. A count of 0 leaves that seat as it is. */
	private void handMah(Player p, boolean mine, boolean robot) {
		Hand h = p.game;
		final CMD_Mah.CMD_S_HandMah hand = new CMD_Mah.CMD_S_HandMah();
		List<Short> tiles = sorted(h.hand[0]);
		if (h.drawn != 0) {
			tiles.remove((Short) h.drawn);
			tiles.add(h.drawn);
		}
		hand.nCount[0] = mine ? tiles.size() : 0;
		hand.nCount[1] = robot ? h.hand[1].size() : 0;
		for (int i = 0; i < tiles.size(); i++) {
			hand.bMah[i] = tiles.get(i);
		}
		game(p, CMD_Mah.SUB_S_HAND_MAH, hand::serialize);
	}

	private void played(Player p) {
		Hand h = p.game;
		final CMD_Mah.CMD_S_PlayedMah played = new CMD_Mah.CMD_S_PlayedMah();
		for (int chair = 0; chair < 2; chair++) {
			// the client shows up to 19 discards a seat: the latest
			List<Short> tiles = h.played[chair];
			int from = Math.max(0, tiles.size() - CMD_Mah.PLAYED_MAX);
			played.nCount[chair] = tiles.size() - from;
			for (int i = from; i < tiles.size(); i++) {
				played.bMah[chair][i - from] = tiles.get(i);
			}
		}
		game(p, CMD_Mah.SUB_S_PLAYED_MAH, played::serialize);
	}

	private void combos(Player p) {
		Hand h = p.game;
		final CMD_Mah.CMD_S_ComboMah combo = new CMD_Mah.CMD_S_ComboMah();
		for (int chair = 0; chair < 2; chair++) {
			List<MJDef.ComboMah> list = h.combos.get(chair);
			combo.nCount[chair] = list.size();
			for (int i = 0; i < list.size(); i++) {
				combo.bMah[chair][i] = list.get(i);
			}
		}
		game(p, CMD_Mah.SUB_S_COMBO_MAH, combo::serialize);
	}

	private void acted(Player p, int action, int chair) {
		final CMD_Mah.CMD_S_ActionType type = new CMD_Mah.CMD_S_ActionType();
		type.dwActionType = action;
		type.nChair = chair;
		game(p, CMD_Mah.SUB_S_ACTION_TYPE, type::serialize);
	}

	private void playing(Player p, int chair, short t) {
		final CMD_Mah.CMD_S_PlayingMah playing = new CMD_Mah.CMD_S_PlayingMah();
		playing.nChair = chair;
		playing.bMah = t;
		game(p, CMD_Mah.SUB_S_PLAYING_MAH, playing::serialize);
	}

	private void wall(Player p) {
		final CMD_Mah.CMD_S_WallMah wall = new CMD_Mah.CMD_S_WallMah();
		wall.nWall = p.game.wall.size();
		game(p, CMD_Mah.SUB_S_WALL_MAH, wall::serialize);
	}

	private void clock(Player p, int chair) {
		final CMD_Mah.CMD_S_Clock clock = new CMD_Mah.CMD_S_Clock();
		clock.nID = chair;
		clock.nSec = 15;
		clock.nChair = chair;
		game(p, CMD_Mah.SUB_S_CLOCK, clock::serialize);
	}

	private void base(Player p) {
		final CMD_Mah.CMD_S_BasePoint base = new CMD_Mah.CMD_S_BasePoint();
		base.wBasePoint = p.base;
		game(p, CMD_Mah.SUB_S_BASE_POINT, base::serialize);
	}

	private void game(Player p, int sub, Consumer<ByteBuffer> message) {
		ByteBuffer b = buf();
		message.accept(b);
		send(p, CMD_Mah.MDM_GF_GAME, sub, b);
	}

	/** tagUserInfoHead (113 bytes), then the account, nick and level name items */
	private static ByteBuffer head(Accounts.User u, int table, int chair, int status) {
		ByteBuffer b = buf();
		b.putShort((short) 0).put((byte) u.sex).put((byte) (u.vip > 0 ? 1 : 0)).putInt(u.uid);
		b.putInt(0).putInt(0).putInt(0);
		b.putShort((short) table).putShort((short) chair).putShort((short) 0).put((byte) status);
		score(b, u);
		b.putInt(0).putLong(0).put((byte) 0).put((byte) 0).putInt(0).putInt(u.vip).putShort((short) 0);
		item(b, 2, u.account);
		item(b, 10, u.nick);
		item(b, 213, WebServer.level(u.score));
		return b;
	}

	/** tagUserScore, 62 bytes */
	private static void score(ByteBuffer b, Accounts.User u) {
		b.putLong(u.gold).putInt(u.score).putInt(u.winCount).putInt(u.lostCount).putInt(u.drawCount);
		b.putInt(0).putInt(0).putShort((short) 0).putLong(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(u.vip);
	}

	/** 2/102 score and 2/105 gold, coupons and wins to the next egg */
	private void scores(Player p, Accounts.User u) {
		ByteBuffer b = buf();
		b.putInt(u.uid);
		score(b, u);
		send(p, 2, 102, b);
		b = buf();
		b.putInt(u.uid).putLong(u.gold).putInt(u.giftCoupon).putInt(EGG_WINS - u.eggWins);
		send(p, 2, 105, b);
	}

	private void status(Player p, Accounts.User u, int chair, int status) {
		if (u == p.user) {
			p.status = status;
		}
		sendStatus(p, u.uid, p.table, chair, status);
	}

	private void sendStatus(Player p, int uid, int table, int chair, int status) {
		ByteBuffer b = buf();
		b.putInt(uid).putShort((short) table).putShort((short) chair).putShort((short) 0).put((byte) status).put((byte) 0);
		send(p, 2, 101, b);
	}

	private static void item(ByteBuffer b, int type, String text) {
		byte[] data = ((text == null ? "" : text) + "\0").getBytes(HallServer.GB);
		b.putShort((short) data.length).putShort((short) type).put(data);
	}

	private static ByteBuffer buf() {
		return ByteBuffer.allocate(2046).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void send(Player p, int main, int sub, ByteBuffer payload) {
		try {
			synchronized (p.out) {
				p.out.write(p.enc.encode(main, sub, payload.array(), payload.position()));
				p.out.flush();
			}
		} catch (IOException e) {
		}
	}
}
