/*
 * Part of the stand-in game servers (see StandInServers).
 */
package standin;

public class WebServer {

	public WebServer(Accounts accounts) {
	}

	public void start() throws Exception {
	}

	public void stop() {
	}
}
