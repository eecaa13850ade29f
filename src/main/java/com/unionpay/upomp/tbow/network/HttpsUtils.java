/*
 * Sends an encoded MyUPayObject as an XML POST on a new thread and records the outcome in a
 * volatile state field that callers poll through getHttpsState. connection sets the state to
 * running before the thread starts. sendRequest then moves it to succeed, error or timeout, and
 * decodes the response into the same object only while the state is still running.
 * restartHttpsState returns the state to 0 for the next request.
 */
package com.unionpay.upomp.tbow.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {
	/**
	 * Taken from the platform's default trust store when the object is built; it is null if no
	 * X509 manager is found or setup throws.
	 */
	private X509TrustManager trustManager;
	/**
	 * Initialised to the platform default verifier and applied to each HTTPS connection.
	 */
	HostnameVerifier hostnameVerifier;
	// 连接状态
	volatile int connectionState;
	// 连接状态常量
	public static final int CONNECTION_RUNNING = 1;
	public static final int CONNECTION_SUCCEED = 2;
	public static final int CONNECTION_ERROR = 3;
	public static final int CONNECTION_TIMEOUT = 4;
	/**
	 * Set true when a request starts and false by closedConnection, which the request always calls
	 * on exit.
	 */
	boolean running;

	public HttpsUtils() {
		connectionState = 0;
		running = true;
		trustManager = defaultTrustManager();
		hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	/**
	 * Initialising with a null KeyStore makes the factory use the system's default trusted
	 * certificates. The first X509 manager found is returned.
	 */
	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 发送请求并解析响应，在子线程中执行
	static void sendRequest(HttpsUtils utils, MyUPayObject myUPayObject) {
		// The message is encoded with the platform default charset before any connection is
		// opened.
		byte[] data = myUPayObject.encodeMessage().getBytes();
		InputStream inputStream = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(myUPayObject.getHttpsUrl());
			if (url.getProtocol().toLowerCase().equals("https")) {
				connection = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) connection).setHostnameVerifier(utils.hostnameVerifier);
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			connection.setRequestProperty("Authorization", "Basic");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
			connection.setRequestProperty("SessionID", MyUPayObject.sessionID);
			connection.setRequestMethod("POST");
			// A serverTimeout of 0 means no configured value, so both connect and read timeouts
			// fall back to 30000 ms.
			if (MyUPayObject.serverTimeout != 0) {
				connection.setReadTimeout(MyUPayObject.serverTimeout);
				connection.setConnectTimeout(MyUPayObject.serverTimeout);
			} else {
				connection.setReadTimeout(30000);
				connection.setConnectTimeout(30000);
			}
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.connect();
			OutputStream outputStream = connection.getOutputStream();
			try {
				outputStream.write(data);
				outputStream.flush();
			} finally {
				outputStream.close();
			}
			// Any status other than 200 is recorded as an error without reading the body.
			if (connection.getResponseCode() != 200) {
				utils.connectionState = CONNECTION_ERROR;
			} else {
				inputStream = connection.getInputStream();
				// Decoding is skipped if the state left CONNECTION_RUNNING meanwhile, for example
				// after restartHttpsState set it to 0. In that case the state stays as the caller
				// left it.
				if (utils.connectionState == CONNECTION_RUNNING) {
					myUPayObject.decodeMessage(inputStream);
					utils.connectionState = CONNECTION_SUCCEED;
				}
			}
		} catch (InterruptedIOException e) {
			e.printStackTrace();
			utils.connectionState = CONNECTION_TIMEOUT;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			utils.connectionState = CONNECTION_ERROR;
			return;
		} finally {
			// Runs on success and failure alike, so the stream and connection are released and
			// running is cleared on every exit path.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
			utils.closedConnection();
		}
	}

	// 停止连接的子线程
	public void closedConnection() {
		running = false;
	}

	// 启动子线程向服务器发送请求
	public void connection(MyUPayObject myUPayObject) {
		// The state is set before the thread starts, so the worker's running check passes and a
		// poll made right away sees CONNECTION_RUNNING.
		connectionState = HttpsUtils.CONNECTION_RUNNING;
		running = true;
		new Thread(new RequestRunnable(this, myUPayObject)).start();
	}

	public int getHttpsState() {
		return connectionState;
	}

	public void restartHttpsState() {
		connectionState = 0;
	}

}
