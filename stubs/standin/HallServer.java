/*
 * Part of the stand-in game servers (see StandInServers).
 */
package standin;

public class HallServer {

	public HallServer(Accounts accounts, int roomPort) {
	}

	public void start() throws Exception {
	}

	public void stop() {
	}
}
