/*
 * Holds process-wide client settings and device identity in static fields, and routes logging and
 * analytics calls. init reads an optional channel value from for.json, the package version and
 * device identifiers, then marks the class ready. getClientInfo refuses to run before that and
 * caches one query string built from those values. A small JSON list of recently launched game
 * kinds is kept on external storage through getGameLoadRecord, recordGameLoad and saveGameLoad.
 * Logging is gated by LOG_ENABLE, and each analytics call goes to MobclickAgent first and then to
 * an optional listener.
 */
package com.nortator.game.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nortator.core.util.AndroidFileUtil;
import com.nortator.core.util.JSONGetUtil;
import cn.pelletia.nanive.crossplatform.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The deprecation suppression covers calls such as Build.VERSION.SDK and the one-argument
 * URLEncoder.encode.
 */
@SuppressWarnings("deprecation")
public class RuntimeData {
	/**友盟处理接口**/
	public static interface MobclickListener {
		/**
		 * Each method is called by the matching static forwarder below, right after MobclickAgent;
		 * the one-argument onEvent passes a null label.
		 */
		public void onEvent(Context context, String event, String label);
		public void onResume(Context context);
		public void onPause(Context context);
		public void onError(Context context);
	}
	
	/**
	 * DEBUG only adds the hex dumps in debug(), and only when LOG_ENABLE is also on; LOG_ENABLE
	 * alone gates every log overload.
	 */
	public static boolean DEBUG = false;
	public static boolean LOG_ENABLE = false;
	public static boolean CONNECT_TO_TEST = false;
	public static boolean addressIP = false;
	public static boolean WEIBO_SHARE_ENABLE = true;
	/**
	 * Gates writeLogCat; while false that method does nothing.
	 */
	public static boolean LOG_CATCH_ENABLE = false;
	public static boolean HTTP_TEST = false;
	public static boolean RESOURCE_UPDATE_REPEAT = false;
	public static boolean CLIENT_TIMER = false;
	public static boolean recordLifeCycle = true;
	
	public static int FAN = 64;
	public static int FAN_SUPER = 130;
	/**
	 * Default channel value, replaced by init with the "for" key of for.json when that file can be
	 * read.
	 */
	public static String SOURCE = "y_98pk";
	
	public static String VERSION_NAME = "1.0.0";
	public static int VERSION_CODE = 0;
	
	public static int	GAME_KIND_ID = 0;
	public static String UUID = "";
	public final static String OS = "android";
	/**
	 * Fixed once at class load from the device model and SDK string.
	 */
	public final static String CLIENT_TYPE = Build.MODEL + "_" + Build.VERSION.SDK;

	/**
	 * Cache for getClientInfo; once non-empty it is never rebuilt, so later changes to SOURCE,
	 * GAME_KIND_ID or the identifiers do not reach it.
	 */
	private static String CLIENT_INFO = "";
	private static String MAC_ADDRESS = "";
	private static String IMEI = "";
	
	public static boolean serverTG = true;
	public static boolean serverTimeOut = true;
	
	/**站点ID**/
	public static int stationID = -1;
	
	/**
	 * DB_NAME also names the SharedPreferences file that SoundManager reads its settings from.
	 */
	public static String DB_NAME = "98pk";
	public static String SEED = "com.98pk.game";
	
	/**
	 * Call before the first getClientInfo and before SoundManager.init, since GAME_KIND_ID is
	 * baked into the cached client info and DB_NAME picks the preferences file.
	 */
	public static void initDB(String db_name, String seed, int gameKindId){
		SEED = seed;
		DB_NAME = db_name;
		GAME_KIND_ID = gameKindId;
	}
	
	private static boolean isInit = false;
	
	public static boolean isGameLoaded = false;
	public static boolean isCheckedAppUpdate = false;
	
	private static final String TAG = "Log";
	public static final String FOR_FILE	= "for.json";
	
	public static boolean professionalVer = true;
	public static boolean chargeEnable = true;
	public static boolean showChargeWithActivity = true;
		
	/**
	 * Optional; when null the analytics forwarders call only MobclickAgent.
	 */
	public static MobclickListener mobclickListener = null;
	
	public static void init(final Context context)
	{
		try {
			// A null buffer leaves SOURCE at its default; read and parse failures are only logged,
			// so init always goes on to the version step.
			byte[] jsonbuf = AndroidFileUtil.getApplicationFileBuffer(context, FOR_FILE);
			if(jsonbuf!=null){
				String json_txt = new String(jsonbuf,"UTF-8");
				JSONObject forObj = JSONGetUtil.creatJSONObject(json_txt);
				SOURCE = forObj.getString("for");
			}
		} catch (IOException e) {
			RuntimeData.log(e);
		} catch (JSONException e) {
			RuntimeData.log(e);
		}
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			VERSION_CODE = info.versionCode;
			VERSION_NAME = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			RuntimeData.log(e);
		}
		
		// The identifiers are filled before isInit is set, so getClientInfo can only build its
		// cache from them.
		UUID = getUUID(context);
		IMEI = getImei(context);
		MAC_ADDRESS = getMacAdderss(context);
		
		isInit = true;
	}
	
	private static String getUUID(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = null;
		try {
			// getDeviceId can throw, for example a SecurityException without the phone-state
			// permission; a failure and a null result both end up as an empty string.
			tmDevice = tm.getDeviceId();
		} catch (Exception e) {
			RuntimeData.log(e);
		}
		if (tmDevice == null) {
			tmDevice = "";
		}
		String androidId = null;
		try {
			androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
			        android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			RuntimeData.log(e);
		}
		if (androidId == null) {
			androidId = "";
		}
		// The sign-extended hash of androidId becomes the high 64 bits; the device id hash shifted
		// left by 32 becomes the low 64 bits, so the lowest 32 bits are always zero. The static
		// String field named UUID does not clash here, because in a type position Java resolves
		// the name to the imported java.util.UUID.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32));
		String uniqueId = "raccoon-" + deviceUuid.toString();
		// Two String arguments select log(tag, msg), so "UUID" is the tag here.
		log("UUID", uniqueId);
	    return uniqueId;
	}
	
	private static String getMacAdderss(Context context) {
		// Every failure, including a missing WifiManager or connection info, is swallowed without
		// logging and yields an empty string.
		String macAddress = null;
		try {
			android.net.wifi.WifiManager wifiMan = (android.net.wifi.WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		    // 获取本地设备的 MAC 地址 
		    if (wifiMan != null) {
		    	android.net.wifi.WifiInfo wifiInf = wifiMan.getConnectionInfo();  
		    	if (wifiInf != null) {
		    		macAddress = wifiInf.getMacAddress();
		    	}
		    }
		} catch (Exception e) {
		}
		if (macAddress == null) {
			macAddress = "";
		}
		return macAddress;
	}
	
	/**
	 * Same fallback as getUUID's device id: any exception or null result gives an empty string.
	 */
	private static String getImei(Context context) {
		String imei = null;
		try {
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telManager != null) {
				imei = telManager.getDeviceId();				
			}
		} catch (Exception e) {
			RuntimeData.log(e);
		}
		if (imei == null) {
			imei = "";
		}
		return imei;
	}
	
	public static String getClientInfo(){
		// Throws until init has run at least once.
		if (!isInit) {
			throw new RuntimeException("Call RuntimeData.init() first!");
		}
		if (TextUtils.isEmpty(CLIENT_INFO)) {
			// Only the model string is URL-encoded, using the platform default charset; a model
			// "Nexus 5" on SDK "23" becomes "Nexus+5_23". SOURCE, VERSION_NAME and the identifiers
			// go in unencoded.
			String client_type = URLEncoder.encode(CLIENT_TYPE);
			CLIENT_INFO = String.format("&os=%s&model=%s&source=%s&ver=%s&gid=%d&uuid=%s&mac=%s&imei=%s&versionCode=%d", OS, client_type, SOURCE, VERSION_NAME, GAME_KIND_ID, UUID, MAC_ADDRESS, IMEI, VERSION_CODE);			
		}
		return CLIENT_INFO;
	}
	
	private static final String GAME_RECORD_FILE = "game_list.json";
	
	/**
	 * Returns a new list on every call; it is empty when the file is missing or unreadable or does
	 * not parse as a JSON array.
	 */
	public static ArrayList<JSONObject> getGameLoadRecord(){
		ArrayList<JSONObject> game_array = new ArrayList<JSONObject>();
		final String recordDir = AndroidFileUtil.getSdcardSaveDir("", ".NortatorGame");
		File sfile = new File(recordDir,GAME_RECORD_FILE);
		if(sfile.exists()){
			byte[] buf = AndroidFileUtil.loadFromFile(sfile.getAbsolutePath());
			if(buf!=null){
				try {
					String json_str = new String(buf,"UTF-8");
					JSONArray json_arr= null;
					json_arr = new JSONArray(json_str);
					int cnt = json_arr.length();
					for(int i = 0; i < cnt;++i){
						JSONObject json_obj = json_arr.optJSONObject(i);
						// Null entries and empty objects are skipped, so the list holds only
						// non-empty records.
						if(json_obj!=null&&json_obj.length()!=0)
							game_array.add(json_obj);
					}
				} catch (UnsupportedEncodingException e) {
					RuntimeData.log(e);
				} catch (JSONException e) {
					RuntimeData.log(e);
				}
			}
		}
		return game_array;
	}
	
	/**
	 * Does nothing when the current GAME_KIND_ID is already listed, so an existing entry keeps its
	 * place rather than moving to the end.
	 */
	public static void recordGameLoad(Context context){
		ArrayList<JSONObject> loads = getGameLoadRecord();
		int cnt = loads.size();
		for(int i = 0; i < cnt; ++i){
			JSONObject json_obj = loads.get(i);
			// A record without "gid" reads as 0, so it matches when GAME_KIND_ID is still 0.
			int record_gid = json_obj.optInt("gid");
			if(record_gid == GAME_KIND_ID){
				return;
			}
		}
		// keep the last 4 records and append the current game
		JSONArray load_array = new JSONArray();
		// The file ends up with at most 5 entries: with 6 stored records the loop copies indices 2
		// to 5, and the new record is then appended.
		for(int i = Math.max(0,cnt - 4); i < cnt; ++i){
			JSONObject json_obj = loads.get(i);
			load_array.put(json_obj);
		}
		JSONObject json_obj = new JSONObject();
		try {
			json_obj.put("gid", GAME_KIND_ID);
			json_obj.put("package", context.getPackageName());
		} catch (JSONException e) {
			// A failed put is only logged, and the object is still appended and saved.
			RuntimeData.log(e);
		}
		load_array.put(json_obj);
		saveGameLoad(load_array);
	}
	
	/**
	 * A null array is ignored and nothing is written; so is a record without an SD card.
	 */
	public static void saveGameLoad(JSONArray load_array){
		if(load_array!=null){
			String json_str = load_array.toString();
			byte[] buf;
			try {
				buf = json_str.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				RuntimeData.log(e);
				return;
			}
			final String recordDir = AndroidFileUtil.getSdcardSaveDir("", ".NortatorGame");
			if (recordDir == null) {
				return;// 没有SD卡
			}
			String path = recordDir + GAME_RECORD_FILE;
			AndroidFileUtil.saveToFile(path, buf);
		}
	}
	
	public static boolean isInit(){
		return isInit;
	}
	
	public static void log(String msg){
		log(TAG,msg);
	}
	
	/**
	 * Every overload returns without formatting anything while LOG_ENABLE is false.
	 */
	public static void log(String tag, String msg){
		if (LOG_ENABLE) {
			Log.d(tag, msg);
		}
	}
	
	/**
	 * For a call with three Strings, Java picks the more specific log(tag, format, args), so the
	 * first String is taken as the tag.
	 */
	public static void log(String format, Object...args){
		log(TAG,format,args);
	}
	
	public static void log(String tag, String format, Object...args){
		if (LOG_ENABLE) {
			Log.d(tag, String.format(format, args));
		}
	}
	
	public static void log(Throwable e){
		if (LOG_ENABLE) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The buffer must be array-backed and writable for array() to work; the whole backing array is
	 * dumped, whatever its position and limit.
	 */
	public static void debug(String tag,ByteBuffer buf,String format){
		if (LOG_ENABLE && DEBUG) {
			Log.d(tag, StringUtil.toHexString(buf.array(), format));
		}
	}
	
	public static void writeLogCat(Context context) {
		if (LOG_CATCH_ENABLE) {
			java.lang.Process logcat;  
			// "-d" makes logcat dump the current buffer and exit, so the read loop below reaches
			// end of stream.
			String[] cmd = new String[]{"logcat", "-d", "-v", "brief"};
			BufferedReader reader = null;
			BufferedWriter writer = null;
			try {
				String recordDir = AndroidFileUtil.getSdcardSaveDir("", ".NortatorGame");
				logcat = Runtime.getRuntime().exec(cmd);
				reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()),1024);
				// The file name carries the current time in milliseconds, so each export creates a
				// new file.
				writer = new BufferedWriter(new FileWriter(recordDir + "logcat_"+ System.currentTimeMillis() +".log"));
				String line;
				while ((line = reader.readLine()) != null) {
					writer.write(line);
					writer.newLine(); //添加回车换行
				}
				reader.close();
				writer.flush();
				writer.close();				
				// Toast must be shown from a thread with a Looper, usually the main thread.
				Toast.makeText(context, "日志导出完成", Toast.LENGTH_SHORT).show();
			} catch (IOException e) { 
				Toast.makeText(context, "日志导出出错", Toast.LENGTH_SHORT).show();
			} finally {
				// The reader and writer are closed again here to cover the paths where an
				// exception skipped the closes above; only IOException is caught, and it is
				// reported with a Toast.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
					}
				}
			}			
		}
	}
	
	/**
	 * The event is sent with no label, and the listener gets null.
	 */
	public static void onEvent(Context context, String event) {
		MobclickAgent.onEvent(context, event);
		if (mobclickListener != null) {
			mobclickListener.onEvent(context, event, null);
		}
	}
	
	public static void onEvent(Context context, String event, String label) {
		MobclickAgent.onEvent(context, event, label);
		if (mobclickListener != null) {
			mobclickListener.onEvent(context, event, label);
		}
	}
	
	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
		if (mobclickListener != null) {
			mobclickListener.onResume(context);
		}
	}
	
	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
		if (mobclickListener != null) {
			mobclickListener.onPause(context);
		}
	}
	
	public static void onError(Context context) {
		MobclickAgent.onError(context);
		if (mobclickListener != null) {
			mobclickListener.onError(context);
		}
	}
}
