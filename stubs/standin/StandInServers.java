/*
 * Stand-in for the game's servers (hall, room and web API), which are not rebuilt: one small program that
 * listens on 127.0.0.1 and speaks to the client as the client's own code expects. Run it with
 * `java standin.StandInServers`, or start it from a test.
 */
package standin;

public class StandInServers {

	/** the accounts of the running servers: each start begins with a fresh set */
	public static Accounts accounts = new Accounts();
	private static HallServer hall;
	private static RoomServer room;
	private static WebServer web;

	public static synchronized void start() throws Exception {
		if (hall != null) {
			return;
		}
		accounts = new Accounts();
		try {
			RoomServer r = new RoomServer(accounts);
			r.start();
			room = r;
			WebServer w = new WebServer(accounts);
			w.start();
			web = w;
			HallServer h = new HallServer(accounts, room.getPort());
			h.start();
			hall = h;
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	public static synchronized void stop() {
		if (hall != null) {
			hall.stop();
		}
		if (room != null) {
			room.stop();
		}
		if (web != null) {
			web.stop();
		}
		hall = null;
		room = null;
		web = null;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in servers on 127.0.0.1: hall 9000, rooms from " + room.getPort() + ", web 80");
		Thread.currentThread().join();
	}
}
