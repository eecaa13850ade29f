/*
 * Part of the stand-in game servers (see StandInServers): the game's web API, which is not rebuilt. It listens
 * on 127.0.0.1:80, and on 443 over TLS with the JVM's key store (the client's web hosts resolve here through
 * the hosts file), and answers the client's WebInterface requests (/api/*.php) from the shared Accounts with
 * {"ret", "msg"}, the UnionPay order as XML, AppUpdater's /client/android/checkupdate.php (over TLS only), plain
 * HTML for the web pages, and placeholder files made in code (images, APKs) for what the client downloads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class WebServer implements HttpHandler {
	public static final String HOST = "http://www.portal.example";
	/** the newest client version the update check offers (0: none newer) */
	public static volatile int latestVersion = 0;
	/** while set, a package download stops halfway */
	public static volatile boolean holdDownloads;
	/** whether the newer version is a mandatory update */
	public static volatile boolean mandatory;
	/** version of the clause resource: above the client's cached one, the client takes the new clause */
	public static volatile int clauseVersion = 0;
	/** online parameters that override the client's shipped ones (assets/onlineconfig.json) */
	public static final Map<String, String> config = new LinkedHashMap<String, String>();
	/** the requests received, "path?query" or "path body" */
	public static final List<String> requests = new ArrayList<String>();

	private static final int ALMS_GOLD = 500;
	private static final int ALMS_MAX = 3;
	private static final String PHONE = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";

	private final Accounts accounts;
	private HttpServer server;
	private HttpsServer httpsServer;
	private ExecutorService executor;

	public WebServer(Accounts accounts) {
		this.accounts = accounts;
	}

	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		httpsServer.createContext("/", this);
		httpsServer.setExecutor(executor);
		httpsServer.start();
	}

	public void stop() {
		server.stop(0);
		httpsServer.stop(0);
		executor.shutdownNow();
	}

	@Override
	public void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			// the request's own values come before the client info the client appends to every URL
			Map<String, String> p = new HashMap<String, String>();
			String body = new String(readAll(ex.getRequestBody()), "UTF-8");
			parse(body, p);
			parse(query, p);
			synchronized (requests) {
				requests.add(path + (body.length() > 0 ? " " + body : query != null ? "?" + query : ""));
			}
			String type = "application/json; charset=utf-8";
			byte[] out;
			if (path.startsWith("/api/")) {
				String name = path.substring(5, path.length() - 4);
				String reply;
				synchronized (accounts) {
					reply = api(name, p);
				}
				if (reply == null) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				if (name.equals("unionpay")) {
					type = "text/xml; charset=utf-8";
				}
				out = reply.getBytes("UTF-8");
			} else if (path.equals("/client/android/checkupdate.php") && ex instanceof HttpsExchange) {
				out = checkUpdate(p).getBytes("UTF-8");
			} else if (path.endsWith(".png") || path.endsWith(".jpg")) {
				type = path.endsWith(".png") ? "image/png" : "image/jpeg";
				out = image(path.endsWith(".png") ? "png" : "jpg", path);
			} else if (path.endsWith(".apk")) {
				type = "application/vnd.android.package-archive";
				out = apk(path);
			} else {
				type = "text/html; charset=utf-8";
				out = ("<html><body><h3>" + path + "</h3><p>" + (query == null ? "" : query)
						+ "</p></body></html>").getBytes("UTF-8");
			}
			ex.getResponseHeaders().set("Content-Type", type);
			// a download resumes from the byte its Range asks
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = range == null ? 0 : Math.min(out.length, toInt(range.replaceAll("\\D", "")));
			ex.sendResponseHeaders(from > 0 ? 206 : 200, out.length > from ? out.length - from : -1);
			OutputStream os = ex.getResponseBody();
			int half = holdDownloads && path.endsWith(".apk") ? (out.length - from) / 2 : 0;
			os.write(out, from, half);
			os.flush();
			while (half > 0 && holdDownloads) {
				Thread.sleep(20);
			}
			os.write(out, from + half, out.length - from - half);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private String api(String name, Map<String, String> p) {
		Accounts.User u = user(p.get("uid"));
		if (name.equals("resource")) {
			return resource(p.get("cmd"), toInt(p.get("ver")));
		} else if (name.equals("searchfriend")) {
			String key = p.get("key") == null ? "" : p.get("key");
			StringBuilder list = new StringBuilder();
			for (Accounts.User f : accounts.all()) {
				if (key.length() > 0 && (String.valueOf(f.uid).equals(key) || f.nick.contains(key))) {
					list.append(list.length() > 0 ? "," : "").append(userJson(f));
				}
			}
			return "{\"ret\":1,\"msg\":[" + list + "]}";
		} else if (name.equals("roomdesc")) {
			return ok(str("房间" + p.get("stationid") + "：两人对局，底注按房间设定，输赢按番数计算金币。"));
		} else if (name.equals("alipay")) {
			return ok(str("partner=\"\"&seller=\"\"&out_trade_no=\"" + System.currentTimeMillis() + "\"&total_fee=\""
					+ p.get("fee") + "\""));
		} else if (name.equals("thirdlogin")) {
			String id = p.get("source") + ":" + p.get("sourceuid");
			Accounts.User t = null;
			for (Accounts.User f : accounts.all()) {
				if (f.thirdId.equals(id)) {
					t = f;
				}
			}
			if (t == null) {
				t = accounts.add("", UUID.randomUUID().toString().substring(0, 8), p.get("source") + "用户", 1);
				// short enough for the hall's fixed-width account field, whatever the third-party id
				t.account = p.get("source") + "_" + t.uid;
				t.thirdId = id;
			}
			return "{\"ret\":1,\"msg\":\"登录成功\",\"uid\":" + t.uid + ",\"account\":" + str(t.account) + ",\"pwd\":"
					+ str(t.pwd) + "}";
		}
		if (u == null) {
			// the title bar asks for the piggy bank before anyone has logged in
			return name.equals("piggy") ? ok("{\"count\":0,\"salary\":0,\"note\":\"\"}") : fail("用户不存在");
		}
		if (name.equals("userinfo")) {
			return ok(userJson(u));
		} else if (name.equals("piggy")) {
			return ok("{\"count\":" + u.piggyDays + ",\"salary\":" + u.piggySalary + ",\"note\":"
					+ str("每天登录存入金币，存满后可领取。") + "}");
		} else if (name.equals("salary")) {
			if (u.piggySalary <= 0) {
				return fail("存钱罐里还没有金币");
			}
			int gold = u.piggySalary;
			u.gold += gold;
			u.piggySalary = 0;
			u.piggyDays = 0;
			return "{\"ret\":1,\"msg\":" + str("领取了" + gold + "金币") + ",\"gold\":" + gold + ",\"bodygold\":"
					+ u.gold + "}";
		} else if (name.equals("alms")) {
			String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
			if (!today.equals(u.almsDate)) {
				u.almsDate = today;
				u.almsCount = 0;
			}
			String tail = ",\"count\":" + u.almsCount + ",\"maxcount\":" + ALMS_MAX + "}";
			if (u.almsCount >= ALMS_MAX) {
				return "{\"ret\":0,\"msg\":" + str("今天的救济金已经领完了") + ",\"gold\":0,\"bodygold\":" + u.gold + tail;
			}
			if (u.gold >= 1000) {
				return "{\"ret\":0,\"msg\":" + str("金币不少于1000，不能领取救济金") + ",\"gold\":0,\"bodygold\":" + u.gold
						+ tail;
			}
			u.gold += ALMS_GOLD;
			u.almsCount++;
			return "{\"ret\":1,\"msg\":" + str("领取救济金" + ALMS_GOLD + "金币") + ",\"gold\":" + ALMS_GOLD
					+ ",\"bodygold\":" + u.gold + ",\"count\":" + u.almsCount + ",\"maxcount\":" + ALMS_MAX + "}";
		} else if (name.equals("friends")) {
			StringBuilder list = new StringBuilder();
			for (Integer f : u.friends) {
				Accounts.User fu = accounts.byUid(f);
				if (fu != null) {
					list.append(list.length() > 0 ? "," : "").append(userJson(fu));
				}
			}
			return "{\"ret\":1,\"msg\":[" + list + "]}";
		} else if (name.equals("addfriend") || name.equals("delfriend")) {
			Accounts.User f = user(p.get("fuid"));
			if (f == null || f == u) {
				return fail("没有这个用户");
			}
			if (name.equals("addfriend")) {
				u.friends.add(f.uid);
				return ok(str("已添加好友" + f.nick));
			}
			u.friends.remove(f.uid);
			return ok(str("已删除好友" + f.nick));
		} else if (name.equals("bind")) {
			String phone = p.get("phone");
			if (phone == null || !phone.matches(PHONE)) {
				return fail("手机号码不正确");
			}
			u.recommender = phone;
			return ok(str("绑定推荐人成功"));
		} else if (name.equals("sharebind")) {
			u.thirdId = p.get("source") + ":" + p.get("sourceuid");
			return ok(str("绑定成功"));
		} else if (name.equals("shareweibo")) {
			return ok(str("分享成功"));
		} else if (name.equals("addscore")) {
			return ok(str(""));
		} else if (name.equals("honour")) {
			StringBuilder rows = new StringBuilder();
			for (Accounts.User f : accounts.all()) {
				rows.append(rows.length() > 0 ? "," : "").append("[").append(str(f.nick)).append(",")
						.append(str(String.valueOf(f.gold))).append(",").append(str(String.valueOf(f.winCount)))
						.append("]");
			}
			return ok("{\"thead\":[\"昵称\",\"金币\",\"胜局\"],\"tvalue\":[" + rows + "]}");
		} else if (name.equals("huodong")) {
			long now = System.currentTimeMillis() / 1000;
			StringBuilder list = new StringBuilder();
			for (int i = 1; i <= 2; i++) {
				list.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"stime\":").append(now - 86400)
						.append(",\"etime\":").append(now + 7 * 86400).append(",\"name\":").append(str("活动" + i))
						.append(",\"image\":").append(str(HOST + "/files/huodong" + i + ".jpg")).append(",\"url\":")
						.append(str(HOST + "/hall/huodong.php?id=" + i)).append("}");
			}
			return ok("{\"huodong\":[" + list + "]}");
		} else if (name.equals("matchinfo")) {
			StringBuilder list = new StringBuilder();
			int rank = 1;
			for (Accounts.User f : accounts.matchRanking()) {
				list.append(rank > 1 ? "," : "").append(str("第" + rank++ + "名 " + f.nick + " " + f.matchGold + "金币"));
			}
			return "{\"ret\":1,\"msg\":[" + list + "]}";
		} else if (name.equals("roomgonggao")) {
			return ok("{\"note\":" + str("欢迎来到二人麻将，文明游戏，祝您好运！") + "}");
		} else if (name.equals("unionpay")) {
			int fee = toInt(p.get("fee"));
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\"LanchPay.Req\" version=\"1.0.0\">"
					+ "<application>LanchPay.Req</application><merchantId>000000000000000</merchantId>"
					+ "<merchantOrderId>" + p.get("order") + "</merchantOrderId><merchantOrderTime>"
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "</merchantOrderTime>"
					+ "<merchantOrderAmt>" + fee * 100 + "</merchantOrderAmt><merchantName>standin</merchantName>"
					+ "<sign>0</sign></upomp>";
		}
		return null;
	}

	private String resource(String cmd, int ver) {
		int current = 1;
		String content;
		if ("viplevel".equals(cmd)) {
			content = "\"content\":[{\"t\":0,\"v\":0,\"s\":0,\"e\":0,\"salary\":0,\"score\":0,\"gift\":0,\"n\":\"普通\"},"
					+ "{\"t\":1,\"v\":1,\"s\":1,\"e\":99,\"salary\":100,\"score\":0,\"gift\":0,\"n\":\"VIP1\"},"
					+ "{\"t\":1,\"v\":2,\"s\":100,\"e\":999,\"salary\":200,\"score\":0,\"gift\":0,\"n\":\"VIP2\"},"
					+ "{\"t\":2,\"v\":1,\"s\":1000,\"e\":9999,\"salary\":500,\"score\":0,\"gift\":0,\"n\":\"钻石\"},"
					+ "{\"t\":3,\"v\":1,\"s\":10000,\"e\":99999999,\"salary\":1000,\"score\":0,\"gift\":0,\"n\":\"皇冠\"}]";
		} else if ("gamelevel".equals(cmd)) {
			StringBuilder s = new StringBuilder("\"content\":[");
			for (int i = 0; i < LEVELS.length; i++) {
				s.append(i > 0 ? "," : "").append("{\"s\":").append(LEVEL_START[i]).append(",\"e\":")
						.append(i + 1 < LEVELS.length ? LEVEL_START[i + 1] - 1 : 99999999).append(",\"salary\":")
						.append(100 * (i + 1)).append(",\"n\":").append(str(LEVELS[i])).append("}");
			}
			content = s.append("]").toString();
		} else if ("gonggao".equals(cmd)) {
			content = "\"key\":1,\"time\":10,\"color\":\"FFFF00\",\"repeat\":1,\"content\":[\"欢迎来到二人麻将！\","
					+ "\"每天登录可领取存钱罐金币。\"]";
		} else if ("weibo".equals(cmd)) {
			content = "\"content\":{\"rongyu\":\"我在二人麻将里获得了荣誉！\",\"huodong\":\"二人麻将活动进行中！\","
					+ "\"paimin\":\"我在二人麻将排行榜上！\",\"camera\":\"二人麻将精彩瞬间！\"}";
		} else if ("clause".equals(cmd)) {
			current = clauseVersion;
			content = "\"title\":\"用户协议（新）\",\"content\":[\"一、本游戏仅供娱乐。二、请文明游戏。\"]";
		} else if ("gamelist".equals(cmd)) {
			StringBuilder s = new StringBuilder("\"top\":\"1,2\",\"more\":\"1,2,3\",\"ad\":\"1,2\",\"content\":[");
			for (int i = 1; i <= 3; i++) {
				s.append(i > 1 ? "," : "").append("{\"gid\":").append(i).append(",\"name\":").append(str(GAMES[i - 1]))
						.append(",\"version\":1,\"package\":\"com.example.game").append(i).append("\",\"icon_url\":")
						.append(str(HOST + "/files/icon" + i + ".png")).append(",\"advert_url\":")
						.append(str(HOST + "/files/ad" + i + ".png")).append(",\"game_url\":")
						.append(str(HOST + "/files/game" + i + ".apk")).append("}");
			}
			content = s.append("]").toString();
		} else if ("config".equals(cmd)) {
			current = config.isEmpty() ? 0 : 2;
			StringBuilder s = new StringBuilder("\"content\":{");
			for (Map.Entry<String, String> e : config.entrySet()) {
				s.append(s.length() > 11 ? "," : "").append(str(e.getKey())).append(":").append(str(e.getValue()));
			}
			content = s.append("}").toString();
		} else {
			return fail("没有该资源");
		}
		if (ver >= current) {
			return fail("已是最新");
		}
		return ok("{\"ver\":" + current + "," + content + "}");
	}

	private static final String[] GAMES = { "斗地主", "中国象棋", "五子棋" };
	private static final String[] LEVELS = { "新手", "雀士", "雀杰", "雀豪", "雀圣" };
	private static final int[] LEVEL_START = { 0, 100, 500, 2000, 10000 };

	/** the level name for a score, from the table the gamelevel resource serves (the room sends it too) */
	static String level(int score) {
		String name = LEVELS[0];
		for (int i = 0; i < LEVELS.length; i++) {
			if (score >= LEVEL_START[i]) {
				name = LEVELS[i];
			}
		}
		return name;
	}

	private String checkUpdate(Map<String, String> p) {
		int version = toInt(p.get("version"));
		if (latestVersion > version) {
			return "{\"mandatory\":" + mandatory + ",\"note\":" + str("发现新版本，修正了一些问题。") + ",\"url\":"
					+ str(HOST + "/files/update" + latestVersion + ".apk") + ",\"version\":" + latestVersion
					+ ",\"app\":" + p.get("app") + "}";
		}
		return "{\"mandatory\":false,\"note\":" + str("已是最新版本") + ",\"version\":" + version + ",\"app\":"
				+ p.get("app") + "}";
	}

	private String userJson(Accounts.User u) {
		return "{\"uid\":" + u.uid + ",\"nick\":" + str(u.nick) + ",\"sex\":" + u.sex + ",\"bodygold\":" + u.gold
				+ ",\"giftCoupon\":" + u.giftCoupon + ",\"vip\":" + u.vip + ",\"IsInGame\":" + u.inGame + ",\"winCount\":" + u.winCount
				+ ",\"mjlevel\":" + str(level(u.score)) + ",\"mjscore\":" + u.score + ",\"phone\":" + str(u.phone) + "}";
	}

	private Accounts.User user(String uid) {
		return accounts.byUid(toInt(uid));
	}

	private static String ok(String msg) {
		return "{\"ret\":1,\"msg\":" + msg + "}";
	}

	private static String fail(String msg) {
		return "{\"ret\":0,\"msg\":" + str(msg) + "}";
	}

	static String str(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	private static void parse(String query, Map<String, String> p) throws Exception {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				String key = URLDecoder.decode(pair.substring(0, i), "UTF-8");
				if (!p.containsKey(key)) {
					p.put(key, URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}

	/** a small one-colour image, its colour taken from the name */
	private static byte[] image(String format, String name) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x404040 | (name.hashCode() & 0xbfbfbf)));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format.equals("png") ? "png" : "jpeg", out);
		return out.toByteArray();
	}

	/** a placeholder package: a zip holding one text entry */
	private static byte[] apk(String name) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("README.txt"));
		zip.write(("placeholder package " + name).getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}
}
