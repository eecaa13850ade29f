/*
 * The accounts the stand-in servers share: what the hall checks at logon and what the web API answers from.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
}
