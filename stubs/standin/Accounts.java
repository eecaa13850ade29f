/*
 * The accounts the stand-in servers share: what the hall checks at logon and what the web API answers from.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Accounts {

	public static class User {
		public int uid;
		public String account;
		public String pwd;
		public String nick;
		public int sex;
		public long gold = 5000;
		public int score;
		public int vip;
		public String phone = "";
		public final Set<Integer> friends = new LinkedHashSet<Integer>();
		/** Set for accounts registered at the hall, which sends only the password's MD5. */
		public String pwdMd5;

		/** The password's lowercase MD5 hex, as the client sends it. */
		public String md5() {
			return pwdMd5 != null ? pwdMd5 : HallServer.md5(pwd);
		}
		// what the web API (WebServer) answers from
		public int giftCoupon;
		public int winCount;
		/** piggy bank: days saved and gold stored */
		public int piggyDays = 3;
		public int piggySalary = 300;
		/** relief gold fetched today (date yyyyMMdd) */
		public String almsDate = "";
		public int almsCount;
		/** bound third-party account, "source:sourceUid" */
		public String thirdId = "";
		/** phone number of the player who recommended this one */
		public String recommender = "";
		/** hands lost and drawn at the stand-in room (winCount above counts the hands won) */
		public int lostCount;
		public int drawCount;
		/** where the user plays, game id * 1000 + station id (0: in no game), as the friend list tells it */
		public int inGame;
		/** match tickets: the stand-in room refuses a match to a user who holds none */
		public int matchTickets = 1;
		/** hands won in normal rooms since the last gold egg */
		public int eggWins;
		/** gold won in matches, what the match rankings list */
		public long matchGold;
	}

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private int nextUid = 10001;

	public Accounts() {
		add("test", "123456", "测试", 1);
	}

	public synchronized User add(String account, String pwd, String nick, int sex) {
		User u = new User();
		u.uid = nextUid++;
		u.account = account;
		u.pwd = pwd;
		u.nick = nick;
		u.sex = sex;
		users.put(u.uid, u);
		return u;
	}

	public synchronized User byAccount(String account) {
		for (User u : users.values()) {
			if (u.account.equals(account)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User byUid(int uid) {
		return users.get(uid);
	}

	public synchronized Iterable<User> all() {
		return new java.util.ArrayList<User>(users.values());
	}

	/** the accounts that have won gold in matches, the most first */
	public synchronized List<User> matchRanking() {
		List<User> res = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.matchGold > 0) {
				res.add(u);
			}
		}
		res.sort((a, b) -> Long.compare(b.matchGold, a.matchGold));
		return res;
	}
}
