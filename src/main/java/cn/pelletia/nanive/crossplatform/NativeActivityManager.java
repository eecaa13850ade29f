/*
 * Keeps a local copy of web activity pages in the app cache directory and opens them in a WebView.
 * On first use it copies the bundled webActivity.zip from assets, unpacks it into the main folder,
 * then fetches a remote JSON manifest, downloads packages that are new by name, deletes folders no
 * longer listed and unpacks the new zips. The manifest text and the request date and hour are kept
 * in SharedPreferences to limit how often the server is asked. The cache paths are set by
 * whichever public entry point runs first, and the unpack and update methods are synchronized on
 * the instance so they do not run over each other.
 */
package cn.pelletia.nanive.crossplatform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import cn.syrerel.platform.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeActivityManager {

	/**
	 * Template only: the constructor puts HttpAddress into the %s, so after that the field holds a
	 * full URL.
	 */
	private String REQUEST_VERSION_URL = "%s/activity/activityapi/index?os=android&appid=1015";
	/**
	 * After formatting, a package name from the manifest is appended right after "file=" when a
	 * zip is downloaded.
	 */
	private String REQUEST_ZIP_FILE_URL = "%s/activity/activityzip/index?os=android&appid=1015&file=";
	private String HttpAddress = "https://activity.portal.example";

	public NativeActivityManager() {
		super();
		// Formatting happens once per instance; every later use reads the finished URLs.
		REQUEST_VERSION_URL = String.format(REQUEST_VERSION_URL, HttpAddress);
		REQUEST_ZIP_FILE_URL = String.format(REQUEST_ZIP_FILE_URL,
				HttpAddress);
	}

	/**
	 * Relative to getCacheDir(); the trailing slashes let file and entry names be appended
	 * directly.
	 */
	private static final String WEB_Storage_PATH = "/activity/main/";
	private static final String ZIP_Storage_PATH = "/activity/zip/";

	/**
	 * Keys in the preference file: the version key holds the whole manifest text of the last
	 * successful update, the date key holds yyyy-MM-dd and the date-time key holds yyyy-MM-dd:HH.
	 */
	private static final String VERSION_PREFERENCE_NAME = "request_version";
	private static final String REQUEST_DATE_PREFERENCE_NAME = "request_date";
	private static final String REQUEST_DATE_TIME_PREFERENCE_NAME = "request_date_time";
	private static final String PREFERENCE_NAME = "activity_manager_preference";
	/**
	 * Null until an entry point fills both from getCacheDir(); the private methods expect them to
	 * be set.
	 */
	private String WEBStoragePATHFull;
	private String ZIPStoragePATHFull;

	/**
	 * Read buffer allocated once per zip entry in upZipFile.
	 */
	private static final int BUFF_SIZE = 1024 * 1024; // 1M Byte

	// 这是有第一安装的时候解压的准备工作
	private synchronized void initNativeActivity(Context context) {
		// Runs the first-time setup on a background thread, then a daily update check in the same
		// call.
		try {
			// 确保zip目录存在，本地没有webActivity.zip时从assets拷贝，然后解压到指定目录
			String filePath = ZIPStoragePATHFull;
			// The zip folder must exist before the asset copy is written into it.
			File f = new File(filePath);
			if (!f.exists()) {
				f.mkdirs();
			}

			// The asset copy happens only while no local zip exists, but the zip is unpacked on
			// every call, overwriting files of the same name.
			File f1 = new File(filePath + "webActivity.zip");
			if (!f1.exists()) {
				// 打开本地assets目录下的zip文件
				InputStream in = context.getAssets().open("webActivity.zip");
				FileOutputStream dos = null;
				try {
					// 以下将数据写入zip
					dos = new FileOutputStream(f1);
					byte[] bytes = new byte[1024];
					int len = -1;
					while ((len = in.read(bytes)) != -1) {
						dos.write(bytes, 0, len);
					}
					dos.flush();
				} finally {
					try {
						if (dos != null) {
							dos.close();
						}
					} finally {
						in.close();
					}
				}
			}

			// 解压文件到制定目录
			upZipFile(f1, WEBStoragePATHFull);
			// false selects the once-per-calendar-day rule instead of the hourly one.
			checkDownLoadNativeActivity(context, false);
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds common.js on every open so the page sees the current user, for example "var uid=42;
	 * var sessionid='abc';" followed by the client info string; the old file is deleted first so
	 * the new one starts empty.
	 */
	private void initCommonJsParams(){
		File path = new File(WEBStoragePATHFull);
		if (!path.exists()){
			path.mkdirs();
		}

		String commonFilePath = WEBStoragePATHFull + "common.js";
		File commonFile = new File(commonFilePath);
		if (commonFile.exists()){
			commonFile.delete();
		}

		int userID = UnitedPlatform.getInstance().getPlatformUserID();
		String params = "var uid=%d;";
		String sessiondid = " var sessionid='%s';";
		params = String.format(params,userID);
		sessiondid = String.format(sessiondid,Platform.getInstance().getSessionID());
		params += sessiondid;
		params += GameUtil.getActivityClientInfo();

		try {
			commonFile.createNewFile();
			FileOutputStream dos = new FileOutputStream(commonFile);
			dos.write(params.getBytes());
			dos.flush();
			dos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	public void webActivity(Context context) {
		if (ZIPStoragePATHFull == null) {
			File cachedir = context.getCacheDir();
			ZIPStoragePATHFull = cachedir.getAbsolutePath() + ZIP_Storage_PATH;
			WEBStoragePATHFull = cachedir.getAbsolutePath() + WEB_Storage_PATH;
		}
		String indexFilePath = WEBStoragePATHFull + "index.html";
		File indexFile = new File(indexFilePath);

		if (!indexFile.exists()) {
			Toast.makeText(context, "暂无活动", Toast.LENGTH_LONG).show();
		} else {
			initCommonJsParams();
			Intent intent = new Intent(context, WebViewActivity.class);
			String url = "file://" + indexFilePath;

			intent.putExtra("url", url);
			intent.putExtra("activity", true);
			context.startActivity(intent);


		}

		// Anonymous classes can only capture final locals.
		final Context context1 = context;
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkDownLoadNativeActivity(context1, true);
			}
		}).start();

	}

	/**
	 * With checkToady true it requests unless the stored hour stamp ends with the current
	 * yyyy-MM-dd:HH, so at most once per clock hour; with false, at most once per calendar day.
	 * Stamps are written only when the version matches or an update succeeds, so a failed attempt
	 * is retried on the next call.
	 */
	@SuppressLint("SimpleDateFormat")
	private synchronized void checkDownLoadNativeActivity(Context context,
			boolean checkToady) {
		// 在这里实现下载活动信息，解压zip包，然后重新写入本地的version缓存
		SharedPreferences sp = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);

		String value = null;
		String preRequestTimeHour = null;
		if (sp != null) {
			value = sp.getString(REQUEST_DATE_PREFERENCE_NAME, null);
			preRequestTimeHour = sp.getString(REQUEST_DATE_TIME_PREFERENCE_NAME, null);
		}
		// A stamp taken at hour 9 ends in ":09" and no longer matches at hour 10, so a new request
		// is made.
		SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd");
		String s1 = dateformat1.format(new Date());
		SimpleDateFormat dateformat11 = new SimpleDateFormat("yyyy-MM-dd:HH");
		String todayTimeHour = dateformat11.format(new Date());

		boolean doRequest = false;
		if (checkToady) {
			if (preRequestTimeHour == null) {
				//没有发送过请求
				doRequest = true;
			} else if (!preRequestTimeHour.endsWith(todayTimeHour)) {
				//有过请求 但是发送请求的时间小时和当前时间小时不一致，比如9点请求的，10点有效了
				doRequest = true;
			}
		} else if (value == null) {
			doRequest = true;
		} else if (!s1.equals(value)) {
			doRequest = true;
		}

		if (doRequest) {
			// Lines are joined without newlines; this raw text is what gets stored as the local
			// version.
			String result = "";
			BufferedReader in = null;
			try {
				URL realUrl = new URL(REQUEST_VERSION_URL);
				// 打开和URL之间的连接
				HttpURLConnection connection = (HttpURLConnection) realUrl
						.openConnection();
				// 设置通用的请求属性
				connection.setRequestProperty("accept", "*/*");
				connection.setRequestProperty("connection", "Keep-Alive");
				connection
						.setRequestProperty("user-agent",
								"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
				// 建立实际的连接
				connection.connect();

				// A non-200 reply writes nothing and throws nothing, so the next call tries again.
				int res = connection.getResponseCode();
				if (res == HttpURLConnection.HTTP_OK) {
					// 定义BufferedReader输入流来读取URL的响应
					in = new BufferedReader(new InputStreamReader(
							connection.getInputStream()));
					String line;
					while ((line = in.readLine()) != null) {
						result += line;
					}


					// The manifest must hold "ver" and a "filelist" array; a missing key throws a
					// JSONException, which is logged below.
					JSONObject jsonObject = new JSONObject(result);
					if (sp != null) {
						//这个是读取本地保存的版本号，不是请求的
						value = sp.getString(VERSION_PREFERENCE_NAME, null);
					}
					JSONObject jsonNativeObject = null;
					boolean versionEqu = false;
					// With no stored manifest, jsonNativeObject stays null and every listed
					// package is treated as new.
					if (value != null) {
						jsonNativeObject = new JSONObject(value);
						String version_native = jsonNativeObject.getString("ver");
						String version_remote = jsonObject.getString("ver");
						if (version_remote.equals(version_native)) {
							versionEqu = true;
						}
					}
					// Same version: only the date stamps are refreshed.
					if (versionEqu) {
						if (sp != null) {

							SharedPreferences.Editor editor = sp.edit();
							editor.putString(REQUEST_DATE_PREFERENCE_NAME, s1);
							editor.putString(REQUEST_DATE_TIME_PREFERENCE_NAME, todayTimeHour);
							editor.commit();
						}
						return;
					}
					// true only when the whole download, delete and unzip pass finishes without an
					// exception.
					boolean result1 = downloadZipAndDoUnzipToNative(
							jsonObject, jsonNativeObject);
					if (result1) {
						if (sp != null) {
							SharedPreferences.Editor editor = sp.edit();
							editor.putString(VERSION_PREFERENCE_NAME,
									result);
							editor.putString(REQUEST_DATE_PREFERENCE_NAME, s1);
							editor.putString(REQUEST_DATE_TIME_PREFERENCE_NAME, todayTimeHour);
							editor.commit();
						}
					}

				}
			} catch (Exception e) {
				// Network, JSON and file errors all end here; no preferences change.
				System.out.println("发送GET请求出现异常！" + e);
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	/**
	 * Compares package lists by name only. Example: local [a,b], remote [b,c]: c.zip is
	 * downloaded, the main/a/ folder is deleted and c.zip is unpacked, while b is left as is even
	 * if its content changed.
	 */
	private boolean downloadZipAndDoUnzipToNative(JSONObject newVerObject,
			JSONObject jsonNativeObject) {
		try {
			JSONArray newfilelist = newVerObject.getJSONArray("filelist");
			JSONArray nativefilelist = null;
			if (jsonNativeObject != null) {
				nativefilelist = jsonNativeObject.getJSONArray("filelist");
			}

			ArrayList<String> newfileArrlist = new ArrayList<String>(
					newfilelist.length());
			for (int i = 0; i < newfilelist.length(); i++) {
				newfileArrlist.add(newfilelist.getString(i));
			}
			int length = 0;
			if (nativefilelist == null) {
				length = 0;
			} else {
				length = nativefilelist.length();
			}

			ArrayList<String> nativefileArrlist = new ArrayList<String>(length);
			for (int i = 0; i < length; i++) {
				nativefileArrlist.add(nativefilelist.getString(i));
			}

			// 下载本地没有的文件
			for (String temp : newfileArrlist) {
				// All downloads run before any unzip; if one throws, nothing is unpacked, false is
				// returned and zips already downloaded stay in the zip folder.
				if (!nativefileArrlist.contains(temp)) {
					String url = REQUEST_ZIP_FILE_URL + temp;
					String fileName = temp + ".zip";
					downloadZipFile(url, fileName);
				}
			}
			// 删除新列表中已不存在的本地文件目录
			for (String temp : nativefileArrlist) {
				// Expects each package to unpack into a folder named after its list entry.
				if (!newfileArrlist.contains(temp)) {
					deleteDirectoryFiles(temp);
				}
			}

			String filePath = ZIPStoragePATHFull;
			String indexFilePath = WEBStoragePATHFull;
			// 在指定目录解压新下载的文件
			for (String temp : newfileArrlist) {
				if (!nativefileArrlist.contains(temp)) {
					String fileName = temp + ".zip";
					File unzipFile = new File(filePath + fileName);
					upZipFile(unzipFile, indexFilePath);
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 对外提供的初始化本地资源的方法
	public void firstToInitNativeActivity(Context context) {
		// Setup runs only while index.html is missing, on a new thread so the asset copy and unzip
		// stay off the caller's thread.
		if (firstneedInit(context)) {
			final Context context1 = context;
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (ZIPStoragePATHFull == null) {
						File cachedir = context1.getCacheDir();
						ZIPStoragePATHFull = cachedir.getAbsolutePath()
								+ ZIP_Storage_PATH;
						WEBStoragePATHFull = cachedir.getAbsolutePath()
								+ WEB_Storage_PATH;
					}

					initNativeActivity(context1);

				}
			}).start();

		}
	}

	/**
	 * Also fills the cache paths if needed; returns true only when index.html is absent.
	 */
	private boolean firstneedInit(Context context) {
		if (ZIPStoragePATHFull == null) {
			File cachedir = context.getCacheDir();
			ZIPStoragePATHFull = cachedir.getAbsolutePath() + ZIP_Storage_PATH;
			WEBStoragePATHFull = cachedir.getAbsolutePath() + WEB_Storage_PATH;
		}
		String indexFilePath = WEBStoragePATHFull + "index.html";
		File indexFile = new File(indexFilePath);
		if (!indexFile.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * The name is relative to the main web folder.
	 */
	private void deleteDirectoryFiles(String directory) {
		String filePath = WEBStoragePATHFull + directory + File.separator;
		File file = new File(filePath);
		// 删除文件夹下的文件及文件夹本身
		if (file.exists() && file.isDirectory()) {
			deleteFileTree(file);
		}
	}

	/**
	 * Depth-first, so each directory is emptied before File.delete is called on it; if listFiles
	 * returns null, the delete is still tried.
	 */
	private void deleteFileTree(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFileTree(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * Writes into the zip folder, replacing any file of the same name; a non-200 reply returns
	 * without creating the file.
	 */
	private void downloadZipFile(String url, String fileName)
			throws IOException {
		String filePath = ZIPStoragePATHFull;
		File f = new File(filePath);
		if (!f.exists()) {
			f.mkdirs();
		}

		InputStream in = null;
		// 根据URL创建连接实例
		URL realUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) realUrl
				.openConnection();
		// 设置通用的请求属性
		connection.setRequestProperty("accept", "*/*");
		connection.setRequestProperty("connection", "Keep-Alive");
		connection.setRequestProperty("user-agent",
				"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
		// 建立实际的连接
		connection.connect();

		try {
			int res = connection.getResponseCode();
			if (res == HttpURLConnection.HTTP_OK) {

				in = connection.getInputStream();
				// 以下将数据写入zip
				File file = new File(filePath, fileName);

				FileOutputStream dos = new FileOutputStream(file);
				try {
					byte[] bytes = new byte[1024];
					int len = -1;
					while ((len = in.read(bytes)) != -1) {
						dos.write(bytes, 0, len);
					}
					dos.flush();
				} finally {
					dos.close();
				}
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Runs whether or not the body was read.
			connection.disconnect();
		}

	}

	/**
	 * 解压zip文件到指定目录
	 *
	 */
	public static void upZipFile(File zipFile, String folderPath)
			throws ZipException, IOException {

		// Unpacks every entry under folderPath, which must end with a separator because entry
		// names are appended to it directly.
		File desDir = new File(folderPath);
		if (!desDir.exists()) {
			desDir.mkdirs();
		}

		String desDirPath = desDir.getCanonicalPath();
		ZipFile zf = new ZipFile(zipFile);
		for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
			ZipEntry entry = ((ZipEntry) entries.nextElement());
			InputStream in = zf.getInputStream(entry);
			String str = folderPath + entry.getName();
			// The entry name is turned back into bytes as ISO-8859-1 and read again as GB2312.
			str = new String(str.getBytes("8859_1"), "GB2312");
			File desFile = new File(str);
			String desFilePath = desFile.getCanonicalPath();
			// Example: entry "../x" under main/ resolves to activity/x, which does not start with
			// the main path plus a separator, so extraction stops with a ZipException; files
			// already written stay.
			if (!desFilePath.equals(desDirPath)
					&& !desFilePath.startsWith(desDirPath + File.separator)) {
				in.close();
				zf.close();
				throw new ZipException("Entry outside target directory: "
						+ entry.getName());
			}
			// Names ending in "/" are directory entries: only the folder is created.
			if (str.lastIndexOf("/") == str.length() - 1) {
				desFile.mkdirs();
				in.close();
				continue;
			} else if (!desFile.exists()) {
				File fileParentDir = desFile.getParentFile();
				if (!fileParentDir.exists()) {
					fileParentDir.mkdirs();
				}
				desFile.createNewFile();
			}
			// Existing files are overwritten from the start.
			OutputStream out = new FileOutputStream(desFile);
			byte[] buffer = new byte[BUFF_SIZE];
			int realLength;
			while ((realLength = in.read(buffer)) > 0) {
				out.write(buffer, 0, realLength);
			}
			in.close();
			out.close();
		}
		zf.close();
	}
}
