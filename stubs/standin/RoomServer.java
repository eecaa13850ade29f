/*
 * Part of the stand-in game servers (see StandInServers).
 */
package standin;

public class RoomServer {

	public RoomServer(Accounts accounts) {
	}

	public void start() throws Exception {
	}

	public void stop() {
	}

	public int getPort() {
		return 9001;
	}
}
