/*
 * HTTP client for the game's web API. Each public method names a script path and its key/value
 * parameters and passes them to request, which packs them into a DataHandler and starts a new
 * thread. On that thread execute sends the parameters as a URL query for GET or a form body for
 * POST, appends client info to the URL, and feeds only a 200 reply to the handler. A valid
 * userinfo reply is then stored in UserInfo, and the listener, if any, gets the handler on that
 * worker thread, so it must switch to the UI thread before touching views.
 */
package com.nortator.game.client.web;

import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.NameValuePair;

/**
 * 游戏web接口。每个请求在工作线程上执行，结果填入DataHandler后交给listener（可为null）；
 * 请求失败时listener也会收到DataHandler，此时isValid()为false，getSource()为null。
 * 回复为 {"ret":&gt;0 成功, "msg":...}。
 */
public class WebInterface {
	private static final String TAG = "WebInterface";
	public static final String HOST = "http://www.portal.example";
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	private static WebInterface instance;

	private WebInterface() {
	}

	public static synchronized WebInterface getInstance() {
		if (instance == null) {
			instance = new WebInterface();
		}
		return instance;
	}

	public static synchronized void destoryInstance() {
		instance = null;
	}

	/**
	 * web页面地址：web主机 + String.format(fmt, args) + 客户端信息
	 */
	public static String getFormatUrl(String fmt, Object... args) {
		// fmt goes through String.format: getFormatUrl("/page.php?id=%d", 7) gives HOST +
		// "/page.php?id=7" plus client info.
		return appendClientInfo(HOST + String.format(fmt, args));
	}

	private static String appendClientInfo(String url) {
		// Client info is empty until RuntimeData is initialised.
		String info = RuntimeData.isInit() ? RuntimeData.getClientInfo() : "";
		// With no query in the URL yet, a leading '&' becomes '?': "/a.php" + "&v=1" gives
		// "/a.php?v=1", while "/a.php?x=2" + "&v=1" stays joined by '&'.
		if (url.indexOf('?') < 0 && info.startsWith("&")) {
			info = "?" + info.substring(1);
		}
		return url + info;
	}

	/** 在线资源（viplevel、gamelevel、gonggao、weibo、clause、gamelist、config）：msg 为 {ver, content...}；已是最新时 ret 为 0 */
	public void requestResource(DataListener listener, int ver, String cmd, int contextId) {
		// contextId is stored in the DataHandler that reaches the listener, so one listener can
		// tell its requests apart.
		request(listener, "GET", "/api/resource.php", contextId, "cmd", cmd, "ver", String.valueOf(ver));
	}

	/** 用户信息：msg 为 {uid, nick, sex, bodygold, giftCoupon, mjlevel, mjscore, vip, phone}；成功时存入UserInfo */
	public void userinfo(DataListener listener, String uid, int contextId) {
		request(listener, "GET", "/api/userinfo.php", contextId, "uid", uid);
	}

	/** 存钱罐：msg 为 {count, salary, note} */
	public void requestPiggyInfo(DataListener listener, String uid, int contextId) {
		request(listener, "GET", "/api/piggy.php", contextId, "uid", uid);
	}

	/** 搜索用户（uid或昵称）：msg 为用户数组 */
	public void searchFriend(DataListener listener, String key, int contextId) {
		request(listener, "GET", "/api/searchfriend.php", contextId, "key", key);
	}

	public void requestBind(DataListener listener, String uid, String phone, int contextId) {
		request(listener, "POST", "/api/bind.php", contextId, "uid", uid, "phone", phone);
	}

	public void requestShareBind(DataListener listener, String uid, String source, String sourceUid,
			String accessToken, int contextId) {
		request(listener, "POST", "/api/sharebind.php", contextId, "uid", uid, "source", source,
				"sourceuid", sourceUid, "token", accessToken);
	}

	public void addScore(DataListener listener, String uuid, String uid, int contextId) {
		request(listener, "POST", "/api/addscore.php", contextId, "uuid", uuid, "uid", uid);
	}

	/** 荣誉榜：msg 为 {thead, tvalue} */
	public void requestHonourInfo(DataListener listener, String uid, int contextId) {
		request(listener, "GET", "/api/honour.php", contextId, "uid", uid);
	}

	/** 活动：msg 为 {huodong:[{id, stime, etime, name, image, url}]} */
	public void requestHuodong(DataListener listener, String uid, int contextId) {
		request(listener, "GET", "/api/huodong.php", contextId, "uid", uid);
	}

	/** 银联订单：回复为订单XML（getSource()） */
	public void requestUnionPay(DataListener listener, String uid, int fee, String orderSign, int contextId) {
		// fee is sent as its decimal string.
		request(listener, "POST", "/api/unionpay.php", contextId, "uid", uid, "fee", String.valueOf(fee),
				"order", orderSign);
	}

	public void requestAlipayOrderInfo(DataListener listener, String uid, int payType, String fee,
			String taoCan, int contextId) {
		request(listener, "POST", "/api/alipay.php", contextId, "uid", uid, "paytype", String.valueOf(payType),
				"fee", fee, "taocan", taoCan);
	}

	/** 房间说明：msg 为文字 */
	public void requestRoomDesc(DataListener listener, int stationId, int contextId) {
		request(listener, "GET", "/api/roomdesc.php", contextId, "stationid", String.valueOf(stationId));
	}

	/** 比赛信息：msg 为字符串数组 */
	public void requestMatchingInfo(DataListener listener, String uid, String expr, int stationId, String fmt,
			int contextId) {
		request(listener, "GET", "/api/matchinfo.php", contextId, "uid", uid, "expr", expr, "stationid",
				String.valueOf(stationId), "fmt", fmt);
	}

	/** 房间公告：msg 为 {note} */
	public void requestRoomGonggao(DataListener listener, String uid, int contextId) {
		request(listener, "GET", "/api/roomgonggao.php", contextId, "uid", uid);
	}

	/** 好友列表：msg 为用户数组（同searchFriend） */
	public void requestFriendList(DataListener listener, String uid, int contextId) {
		request(listener, "GET", "/api/friends.php", contextId, "uid", uid);
	}

	/** 加好友：msg 为提示文字 */
	public void addFriend(DataListener listener, String uid, String friendUid, int contextId) {
		request(listener, "POST", "/api/addfriend.php", contextId, "uid", uid, "fuid", friendUid);
	}

	/** 删除好友：msg 为提示文字 */
	public void delFriend(DataListener listener, String uid, String friendUid, int contextId) {
		request(listener, "POST", "/api/delfriend.php", contextId, "uid", uid, "fuid", friendUid);
	}

	/** 救济金：msg 为提示文字，另有 gold（本次所得）、bodygold、count（今日已领次数）、maxcount */
	public void requestAlms(DataListener listener, String uid, int contextId) {
		request(listener, "POST", "/api/alms.php", contextId, "uid", uid);
	}

	/** 领取存钱罐：msg 为提示文字，另有 gold（本次所得）、bodygold */
	public void requestSalary(DataListener listener, String uid, int contextId) {
		request(listener, "POST", "/api/salary.php", contextId, "uid", uid);
	}

	/** 微博分享上报：msg 为提示文字 */
	public void requestShareWeibo(DataListener listener, String uid, String type, String name, String token,
			int contextId) {
		request(listener, "POST", "/api/shareweibo.php", contextId, "uid", uid, "type", type, "name", name,
				"token", token);
	}

	/** 第三方登录换游戏帐号：msg 为提示文字，另有 uid、account、pwd（用于大厅登录） */
	public void thirdLogin(DataListener listener, String source, String sourceUid, int contextId) {
		request(listener, "POST", "/api/thirdlogin.php", contextId, "source", source, "sourceuid", sourceUid);
	}

	private void request(final DataListener listener, String method, final String path, int contextId,
			String... keyValues) {
		final DataHandler handler = new DataHandler(contextId);
		handler.method = method;
		// Arguments are taken as pairs, so a trailing odd key is dropped. A null value is sent as
		// "", so URL encoding never sees null.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			handler.putPostKeyValue(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
		}
		// One new thread per request, so replies may come back in any order.
		new Thread(TAG) {
			@Override
			public void run() {
				execute(handler, path);
				// Matched by literal path, so only userinfo updates UserInfo, and it does so
				// before its listener runs.
				if (handler.isValid() && "/api/userinfo.php".equals(path)) {
					UserInfo.getInstance().update(handler.getData().optJSONObject("msg"));
				}
				// Also reached after a failed request, with an unfilled handler.
				if (listener != null) {
					listener.receiveData(handler);
				}
			}
		}.start();
	}

	private void execute(DataHandler handler, String path) {
		HttpURLConnection conn = null;
		try {
			StringBuilder query = new StringBuilder();
			// Pairs are joined in insertion order, each name and value URL-encoded as UTF-8: uid
			// "a b" becomes "uid=a+b".
			for (NameValuePair pair : handler.postValues) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			boolean post = "POST".equals(handler.method);
			String url = HOST + path;
			// GET puts the query in the URL; POST keeps it for the body.
			if (!post && query.length() > 0) {
				url += "?" + query;
			}
			// Client info goes on the URL for both methods; for a POST it starts the query string.
			url = appendClientInfo(url);
			RuntimeData.log(TAG, "%s %s", handler.method, url);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(handler.method);
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200 returns here without filling the handler, and finally
			// still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				RuntimeData.log(TAG, "http %d %s", conn.getResponseCode(), path);
				return;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// Reads in 4 KB chunks until end of stream, so the whole body is collected before
			// parsing.
			while ((len = in.read(buf)) != -1) {
				bytes.write(buf, 0, len);
			}
			in.close();
			byte[] data = bytes.toByteArray();
			// The complete body goes to the handler in one call.
			handler.handlerMessage(data, 0, data.length);
		} catch (Exception e) {
			// Network, encoding and parse errors are only logged; run still calls the listener
			// afterwards.
			RuntimeData.log(e);
		} finally {
			// conn is null only if the failure came before openConnection returned.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
