/*
 * Gathers per-app client metadata once in the constructor: the channel source, the version name
 * and code, and the device UUID. These are formatted into a query string and a JavaScript variable
 * snippet. The static accessors read those strings from the instance returned by
 * UnitedPlatform.getInstance().getGameUtil() and return "" when there is none. There are also
 * helpers to resolve a file in a shared external directory and to open the package installer for
 * an APK URI.
 */
package cn.pelletia.nanive.crossplatform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class GameUtil {
	/**
	 * Each default stays in place if the matching package lookup below fails.
	 */
	private String source = "y_98pk";
	private String versionName = "1.0.0"; // 默认版本号
	private int versionCode = 0;
	private String uuid = "";

	private String clientInfo = "";
	private String activityClientInfo = "";
	
	public static final String GO_PAYMENT = "GoPayment";
	public static final String EXTERNAL_APPLICATION_DIR = ".98pkGame";
	
	public GameUtil(Context context, int gameId) {
		init(context, gameId);
	}

	private void init(Context context, int gameId) {
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				// A null metaData bundle throws, and the exception is caught, so source keeps its
				// default; a missing key also returns the default.
				source = appInfo.metaData.getString("UMENG_CHANNEL", source);
			}
		} catch (Exception e) {
			LogUtil.log(e);
		}

		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.log(e);
		}
		
		// getUUID may create or read a file on external storage, so constructing this class can do
		// disk I/O.
		uuid = DeviceUtil.getUUID(context);

		int kid = gameId;
		String os = DeviceUtil.getOS();
		String device = DeviceUtil.getDeviceType();
		
		// Example: "os=android&model=Pixel+5_30&source=y_98pk&ver=1.0.0&ver_code=0&kid=7&uuid=…";
		// only the model value was URL-encoded before this point.
		clientInfo = String.format("os=%s&model=%s&source=%s&ver=%s&ver_code=%d&kid=%d&uuid=%s", os, device, source, versionName, versionCode, kid, uuid);
		
		// Activity
		activityClientInfo = String.format(" var os='%s'; var model='%s'; var source='%s'; var ver='%s'; var ver_code=%d; var kid=%d; var uuid='%s';",
				os, device, source, versionName, versionCode, kid, uuid);
	}

	public String getSource() {
		return source;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getUUid() {
		return uuid;
	}

	public static String getClientInfo() {
		GameUtil gu = UnitedPlatform.getInstance().getGameUtil();
		return (gu != null ? gu.clientInfo : "");
	}
	
	public static String getActivityClientInfo() {
		GameUtil gu = UnitedPlatform.getInstance().getGameUtil();
		return (gu != null ? gu.activityClientInfo : "");
	}
	
	public static File getExternalFile(String fileName) {
		File file = null;
		// Returns null when the directory could not be created, so callers must check the result.
		File dir = AndroidFileUtil.createExternalDirectory(EXTERNAL_APPLICATION_DIR);
		if (dir != null) {
			file = new File(dir, fileName);
		}
		return file;
	}
	
	public static void installApk(Context context, String file) {
		if (!TextUtils.isEmpty(file)) {
			// The argument is parsed as a URI string rather than wrapped as a File; a null or
			// empty argument does nothing, and NEW_TASK lets a non-Activity context start the
			// installer.
			Uri uri = Uri.parse(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}
}
