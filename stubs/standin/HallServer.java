/*
 * Part of the stand-in game servers (see StandInServers): the stand-in for the game's hall (logon server), on
 * 127.0.0.1:9000. It speaks the wire protocol as the client implements it:
 * logon by account (1/1) checked against Accounts -> 1/100 or 1/101; register (1/3) -> a new account, logged
 * on; then the type, kind, station and server lists (the stations of assets/room.json, each with one server at
 * 127.0.0.1 on the stand-in room's port for it: the room's first port plus the station's place in the file) -> 2/104
 * -> 1/102. It sends nothing before the client's first frame.
 */
package standin;

import com.nortator.encrypt.ServerEncrypt;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HallServer {

	public static final int PORT = 9000;
	static final Charset GB = Charset.forName("GB2312");
	private static final int KIND = 204;

	private final Accounts accounts;
	private final int roomPort;
	private ServerSocket server;
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

	public HallServer(Accounts accounts, int roomPort) {
		this.accounts = accounts;
		this.roomPort = roomPort;
	}

	public void start() throws Exception {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		Thread t = new Thread("stand-in hall") {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						sockets.add(s);
						new Thread("stand-in hall client") {
							public void run() {
								serve(s);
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

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Socket s : sockets) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket s) {
		ServerEncrypt enc = new ServerEncrypt();
		try {
			OutputStream out = s.getOutputStream();
			byte[] frame;
			while ((frame = ServerEncrypt.readFrame(s.getInputStream())) != null) {
				ByteBuffer b = enc.decode(frame);
				b.position(4);
				int main = b.getShort() & 0xFFFF;
				int sub = b.getShort() & 0xFFFF;
				if (main == 1 && sub == 1) {
					Accounts.User u = accounts.byAccount(str(b, 8 + 38, 32));
					if (u == null || !u.md5().equals(str(b, 8 + 70, 33))) {
						send(out, enc, 1, 101, error("帐号或密码错误"));
						continue;
					}
					logon(out, enc, u);
				} else if (main == 1 && sub == 3) {
					String account = str(b, 8 + 38, 33);
					if (account.length() == 0 || accounts.byAccount(account) != null) {
						send(out, enc, 1, 101, error("帐号已存在"));
						continue;
					}
					Accounts.User u = accounts.add(account, null, str(b, 8 + 552, 33), b.get(8 + 551));
					u.pwdMd5 = str(b, 8 + 71, 34);
					logon(out, enc, u);
				}
			}
		} catch (Exception e) {
		} finally {
			sockets.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void logon(OutputStream out, ServerEncrypt enc, Accounts.User u) throws Exception {
		ByteBuffer b = buf();
		b.put((byte) u.sex).put((byte) (u.vip > 0 ? 1 : 0)).putShort((short) 0).putInt(u.uid);
		b.position(b.position() + 4 * 5 + 2 + 4); // group, experience, rights, face server, lock
		b.putLong(u.gold);
		b.position(91);
		item(b, 2, u.account);
		item(b, 10, u.nick);
		send(out, enc, 1, 100, b);

		b = buf();
		b.putShort((short) 1).putShort((short) 1);
		fixed(b, "棋牌", 32);
		send(out, enc, 2, 100, b);

		b = buf();
		b.putShort((short) 1).putShort((short) 1).putShort((short) KIND).putInt(0).putInt(0);
		fixed(b, "麻将", 32);
		fixed(b, "mah", 32);
		b.put((byte) 0).putShort((short) 0);
		send(out, enc, 2, 101, b);

		JSONArray rooms = rooms();
		ByteBuffer stations = buf();
		ByteBuffer servers = buf();
		for (int i = 0; i < rooms.length(); i++) {
			JSONObject room = rooms.getJSONObject(i);
			int id = room.getInt("stationid");
			stations.putShort((short) i).putShort((short) KIND).putShort((short) 0).putShort((short) id);
			fixed(stations, room.optString("name"), 32);
			servers.putShort((short) i).putShort((short) KIND).putShort((short) (i + 1)).putShort((short) id);
			servers.putShort((short) (roomPort + i)).put(new byte[] {127, 0, 0, 1}).putInt(0);
			fixed(servers, room.optString("name"), 32);
			servers.put((byte) 0).putInt(0).putShort((short) 0).putShort((short) 0);
		}
		send(out, enc, 2, 102, stations);
		send(out, enc, 2, 103, servers);

		b = buf();
		b.putShort((short) 1).putShort((short) 9);
		fixed(b, "127.0.0.1", 256);
		send(out, enc, 2, 110, b);
		b = buf();
		b.putShort((short) KIND).putShort((short) 0).putShort((short) 1);
		send(out, enc, 2, 111, b);

		send(out, enc, 2, 104, buf());
		send(out, enc, 1, 102, buf());
	}

	/** the stations of assets/room.json, which the hall lists and the room serves */
	static JSONArray rooms() throws Exception {
		return new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/assets/room.json")), "UTF-8"));
	}

	private static ByteBuffer buf() {
		return ByteBuffer.allocate(2046).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static ByteBuffer error(String text) {
		ByteBuffer b = buf();
		b.putInt(1);
		fixed(b, text, 128);
		return b;
	}

	private static void item(ByteBuffer b, int type, String text) {
		byte[] data = (text + "\0").getBytes(GB);
		b.putShort((short) data.length).putShort((short) type).put(data);
	}

	static void fixed(ByteBuffer b, String text, int width) {
		byte[] data = text == null ? new byte[0] : text.getBytes(GB);
		int n = Math.min(data.length, width - 1);
		b.put(data, 0, n).put(new byte[width - n]);
	}

	static String str(ByteBuffer b, int offset, int width) {
		int n = 0;
		while (n < width && b.get(offset + n) != 0) {
			n++;
		}
		byte[] data = new byte[n];
		for (int i = 0; i < n; i++) {
			data[i] = b.get(offset + i);
		}
		return new String(data, GB);
	}

	private static void send(OutputStream out, ServerEncrypt enc, int main, int sub, ByteBuffer payload) throws IOException {
		out.write(enc.encode(main, sub, payload.array(), payload.position()));
		out.flush();
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
