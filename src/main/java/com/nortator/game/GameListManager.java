/*
 * Keeps one shared catalogue of downloadable games and drives their APK, icon and advert-image
 * downloads. init registers a receiver for package install and removal, parses the cached
 * gamelist.json from private app storage, and then asks WebInterface for a fresh list, sending the
 * cached version. receiveData saves each response and parses it into allList and into ordered top,
 * more and advert sublists. Each download gets an ID made from a per-kind base plus the bean's
 * index. downloadStateNotify subtracts that base to find the bean again, updates it and reports to
 * the registered GameDownloadListener.
 */
package com.nortator.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.nortator.core.util.AndroidFileUtil;
import com.nortator.core.util.JSONGetUtil;
import com.nortator.game.bean.GameBean;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.web.DataHandler;
import com.nortator.game.client.web.DataListener;
import com.nortator.game.client.web.WebInterface;
import com.nortator.game.download.DownloadManager;
import com.nortator.game.download.DownloadManager.DownloadListener;
import com.nortator.game.download.DownloadManager.DownloadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListManager implements DataListener, DownloadListener{
	/**
	 * The bases are checked from largest to smallest in downloadStateNotify. For a bean with index
	 * 3, the advert ID is 13, the icon ID is 10003 and the game ID is 1000003.
	 */
	public static final int DOWNLOAD_ID_ADVERT = 10;
	public static final int DOWNLOAD_ID_ICON = 10000;
	public static final int DOWNLOAD_ID_GAME = 1000000;
	public static final String AD_DIR = "ad";
	public static final String ICON_DIR = "icon";
	private static final String GAME_FILE = "gamelist.json";
	private Context context;
	private static GameListManager instance;
	private boolean released;
	/**
	 * Holds the "ver" value from the last parsed list, whether cached or downloaded.
	 * updateGameList sends it with the request.
	 */
	private int version;
	private ArrayList<GameBean> allList;
	private ArrayList<GameBean> topList;
	private ArrayList<GameBean> moreList;
	private ArrayList<GameBean> advertList;
	private GameDownloadListener downloadListener;
	/**
	 * Set by receiveData on any non-null response, even one that is invalid or unparseable. After
	 * that, updateGameList sends no more requests.
	 */
	private boolean updated;
	/**
	 * Holds every task ever queued here. Nothing in this class removes a task except release, so a
	 * task's ID blocks any new download with the same ID.
	 */
	private Vector<DownloadTask> downloadTaskList;
	
	/**
	 * The downloadID argument is the base constant for the download kind (DOWNLOAD_ID_GAME,
	 * DOWNLOAD_ID_ICON or DOWNLOAD_ID_ADVERT), not the full task ID.
	 */
	public static interface GameDownloadListener{
		public void downloadStateNotify(int downloadID, GameBean bean, int state);
	}
	
	private GameListManager(){
		
	}
	
	/**
	 * Runs only once, guarded by released. Afterwards updateGameList and saveFile do nothing, and
	 * the list getters return null.
	 */
	private void release(){
		if (!released){
			released = true;
			
			context = null;
			if (allList != null){
				allList.clear();
				allList = null;
			}
			if (topList != null){
				topList.clear();
				topList = null;
			}
			if (moreList != null){
				moreList.clear();
				moreList = null;
			}
			if (advertList != null){
				advertList.clear();
				advertList = null;
			}
			if (downloadTaskList != null){
				downloadTaskList.clear();
				downloadTaskList = null;
			}
			
			downloadListener = null;
		}
	}
	
	public static GameListManager getInstance(){
		if (instance == null){
			instance = new GameListManager();
		}
		
		return instance;
	}
	
	/**
	 * Releases the old instance and drops it. The next getInstance builds a new, empty manager
	 * that needs init again.
	 */
	public static void destroyInstance(){
		if (instance != null){
			instance.release();
		}
		instance = null;
	}
	
	/**
	 * Builds the APK save path under the ".NortatorGame" SD-card folder, in the subdirectory
	 * "<gid>/<RuntimeData.SOURCE>". Returns null when no SD-card save dir is available.
	 */
	public static String getApkPath(int gid, String apkName){
		StringBuilder temp = new StringBuilder();
		temp.append(gid).append(File.separator).append(RuntimeData.SOURCE);
		String savePath = null;
		String saveDir = AndroidFileUtil.getSdcardSaveDir(temp.toString(), ".NortatorGame");
		if (saveDir != null){
			temp.setLength(0);
			temp.append(saveDir).append(apkName);
			savePath = temp.toString();
		}
		
		return savePath;
	}
	
	public void init(Context context){
		this.context = context;
		
		// 安装或卸载游戏后更新列表中的状态
		BroadcastReceiver packageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For package broadcasts, the data URI's scheme-specific part is the package name.
				// Any action other than ACTION_PACKAGE_ADDED (here, only removal) is passed as
				// add=false.
				packageChanged(intent.getData().getSchemeSpecificPart(), Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()));
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		context.registerReceiver(packageReceiver, filter);
		
		// The cached list is parsed first so the lists and the version exist before the network
		// request goes out.
		loadConfigFile();
		updateGameList();
	}
	
	public void updateGameList(){
		if (!released && !updated){
			WebInterface.getInstance().requestResource(this, version, "gamelist", 0);
		}
	}
	
	/**
	 * 封包信息变更
	 * @param packageName
	 * @param add
	 */
	public void packageChanged(String packageName, boolean add){
		// An install maps to state 2 and a removal to state 1. Only the first bean with that
		// package name whose state differs is changed.
		if (allList != null && !allList.isEmpty()){
			int state;
			if (add){
				state = 2;
			}else{
				state = 1;
			}
			
			for (GameBean game : allList) {
				if (TextUtils.equals(packageName, game.packageName) && state != game.state){
					game.state = state;
					game.iconDrawable = null;
					break;
				}
			}
		}
	}
	
	/**
	 * Does nothing if no game task was ever queued for this bean.
	 */
	public void pauseDownloadApk(GameBean bean){
		int downloadID = bean.index + DOWNLOAD_ID_GAME;
		DownloadTask task = getDownloadTask(downloadID);
		if (task != null){
			task.pause();
		}
	}
	
	/**
	 * Puts the same paused task object back on the foreground queue; no new task is created.
	 */
	public void contiuneDownloadApk(GameBean bean){
		int downloadID = bean.index + DOWNLOAD_ID_GAME;
		DownloadTask task = getDownloadTask(downloadID);
		if (task != null){
			DownloadManager.getInstance().addDownloadTask(task);
		}
	}
	
	/**
	 * 下载游戏
	 * @param bean
	 */
	public void downloadGameApk(GameBean bean){
		// Does nothing if there is no URL, if a task with this ID is already tracked, or if no
		// save path can be made. Game APKs go to the foreground queue, while icons and adverts go
		// to the background queue.
		String url = bean.gameUrl;
		if (!TextUtils.isEmpty(url)){
			int downloadID = bean.index + DOWNLOAD_ID_GAME;
			if (!containDownloadTask(downloadID)){
				String savePath = bean.getGameSavePath();
				if (savePath != null){
					DownloadTask task = new DownloadTask(url, savePath, this);
					task.downloadID = downloadID;
					addDownloadTask(task, false);
				}
			}
		}
	}
	
	/**
	 * 下载游戏icon
	 * @param bean
	 */
	public void downloadGameIcon(GameBean bean){
		String url = bean.iconUrl;
		if (!TextUtils.isEmpty(url)){
			int downloadID = bean.index + DOWNLOAD_ID_ICON;
			if (!containDownloadTask(downloadID)){
				String savePath = bean.getIconSavePath();
				if (savePath != null){
					DownloadTask task = new DownloadTask(url, savePath, this);
					task.downloadID = downloadID;
					addDownloadTask(task, true);
				}
			}
		}
	}
	
	/**
	 * 下载游戏的广告图
	 * @param bean
	 */
	public void downloadGameAdvert(GameBean bean){
		String url = bean.advertUrl;
		if (!TextUtils.isEmpty(url)){
			int downloadID = bean.index + DOWNLOAD_ID_ADVERT;
			if (!containDownloadTask(downloadID)){
				String savePath = bean.getAdvertSavePath();
				if (savePath != null){
					DownloadTask task = new DownloadTask(url, savePath, this);
					task.downloadID = downloadID;
					addDownloadTask(task, true);
				}
			}
		}
	}
	
	public void setDownloadListener(GameDownloadListener downloadListener){
		this.downloadListener = downloadListener;
	}
	
	public ArrayList<GameBean> getTopList(){
		return topList;
	}
	
	public ArrayList<GameBean> getMoreList(){
		return moreList;
	}
	
	public ArrayList<GameBean> getAdvertList(){
		return advertList;
	}

	@Override
	public void downloadStateNotify(DownloadTask task, int state, int percent) {
		int downloadID = task.downloadID;
		if (downloadID >= DOWNLOAD_ID_GAME){
			// map the download task state to the game state
			int lastState;
			// Maps download states to game states: 3 becomes 5, 4 stays 4, and 5 becomes 6. Any
			// other state returns here, so game downloads report only these three states, both to
			// the bean and to the listener.
			switch (state) {
			case 3:
				lastState = 5;
				break;
			case 4:
				lastState = 4;
				break;
			case 5:
				lastState = 6;
				break;
			default:
				return;
			}
			
			int index = downloadID - DOWNLOAD_ID_GAME;
			if (allList == null || index >= allList.size()){
				return;
			}
			GameBean bean = allList.get(index);
			bean.downloadPercent = percent;
			bean.state = lastState;
		}
		
		// Icon and advert downloads are forwarded only on state 5; offset stays 0 otherwise and
		// nothing is reported. Example: task 10003 with state 5 gives offset 10000, index 3, and
		// the listener receives (10000, allList.get(3), 5).
		int offset = 0;
		if (downloadID >= DOWNLOAD_ID_GAME){
			offset = DOWNLOAD_ID_GAME;
		}else if (downloadID >= DOWNLOAD_ID_ICON){
			if (state == 5){
				offset = DOWNLOAD_ID_ICON;
			}
		}else if (downloadID >= DOWNLOAD_ID_ADVERT){
			if (state == 5){
				offset = DOWNLOAD_ID_ADVERT;
			}
		}
		
		if (offset != 0){
			int index = downloadID - offset;
			if (downloadListener != null && index >= 0 && index < allList.size()){
				GameBean bean = allList.get(index);
				downloadListener.downloadStateNotify(offset, bean, state);
			}
		}
	}

	@Override
	public void receiveData(DataHandler handler) {
		if (handler != null){
			updated = true;
			if (handler.isValid()){
				String json = handler.getMsg();
				if (!TextUtils.isEmpty(json)){
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(json.trim());
					} catch (JSONException e) {
						RuntimeData.log(e);
						return;
					}
					
					// The raw response is saved before parsing, so it becomes the cache even when
					// it has no "content" entries.
					saveFile(jsonObject);
					parse(jsonObject);
				}
			}
		}
	}
	
	/**
	 * Errors are only logged, leaving any existing lists unchanged. A null buffer skips parsing.
	 */
	private void loadConfigFile(){
		try {
			byte[] buffer = AndroidFileUtil.getApplicationFileBuffer(context, GAME_FILE);
			if (buffer != null){
				JSONObject jsonObject = new JSONObject(new String(buffer, "UTF-8"));
				parse(jsonObject);
			}
		} catch (IOException e) {
			RuntimeData.log(e);
		} catch (JSONException e) {
			RuntimeData.log(e);
		}
	}
	
	private void parse(JSONObject jsonObject){
		// The version is updated even when the content array is empty. In that case the old lists
		// stay as they are.
		version = JSONGetUtil.getIntValue(jsonObject, "ver");
		JSONArray contentArray = JSONGetUtil.getJSONArrayValue(jsonObject, "content");
		if (contentArray != null && contentArray.length() != 0){
			ArrayList<Integer> top = getGidList(jsonObject, "top");
			// Existing sublist objects are cleared and refilled rather than replaced, so
			// references returned earlier by the getters stay current. allList, however, is
			// swapped for a new list.
			if (topList != null){
				topList.clear();
			}else{
				topList = new ArrayList<GameBean>(top.size());
			}
			ArrayList<Integer> more = getGidList(jsonObject, "more");
			if (moreList != null){
				moreList.clear();
			}else{
				moreList = new ArrayList<GameBean>(more.size());
			}
			ArrayList<Integer> ad = getGidList(jsonObject, "ad");
			if (advertList != null){
				advertList.clear();
			}else{
				advertList = new ArrayList<GameBean>(ad.size());
			}
			// Uses the context set in init, so parse must not run before init.
			PackageManager pm = context.getPackageManager();
			int count = contentArray.length();
			ArrayList<GameBean> gameList = new ArrayList<GameBean>(count);
			for (int i = 0; i < count; i++) {
				JSONObject gameObj = contentArray.optJSONObject(i);
				// Null or empty entries are skipped, but each bean's index keeps its position in
				// the content array.
				if (gameObj != null && gameObj.length() != 0){
					GameBean bean = GameBean.parse(gameObj, pm);
					bean.index = i;
					gameList.add(bean);
					
					// Boxed so that contains uses Integer equality against the parsed gid lists.
					Integer gid = new Integer(bean.gid);
					if (top.contains(gid)){
						topList.add(bean);
					}
					if (more.contains(gid)){
						moreList.add(bean);
					}
					if (ad.contains(gid)){
						advertList.add(bean);
					}
				}
			}
			allList = gameList;
			
			final ArrayList<Integer> gidTop = top;
			// Orders each sublist by the gid's position in its comma string. With top "5,2,9", the
			// order is gid 5, then 2, then 9. Only beans whose gid appears in the string were
			// added, so indexOf never returns -1 here.
			Collections.sort(topList, new Comparator<GameBean>() {

				@Override
				public int compare(GameBean object1, GameBean object2) {
					int index1 = gidTop.indexOf(object1.gid);
					int index2 = gidTop.indexOf(object2.gid);
					return index1 - index2;
				}
				
			});
			final ArrayList<Integer> gidMore = more;
			Collections.sort(moreList, new Comparator<GameBean>() {

				@Override
				public int compare(GameBean object1, GameBean object2) {
					int index1 = gidMore.indexOf(object1.gid);
					int index2 = gidMore.indexOf(object2.gid);
					
					return index1 - index2;
				}
				
			});
			final ArrayList<Integer> gidAd = ad;
			Collections.sort(advertList, new Comparator<GameBean>() {

				@Override
				public int compare(GameBean object1, GameBean object2) {
					int index1 = gidAd.indexOf(object1.gid);
					int index2 = gidAd.indexOf(object2.gid);
					
					return index1 - index2;
				}
				
			});
		}
	}
	
	/**
	 * 获取gid列表
	 * @param jsonObj
	 * @param key
	 * @return
	 */
	private ArrayList<Integer> getGidList(JSONObject jsonObj, String key){
		// A missing key gives an empty list. Pieces that fail to parse are dropped silently: "1,
		// 2" yields only 1, because " 2" with a leading space throws NumberFormatException.
		ArrayList<Integer> gidList = new ArrayList<Integer>();
		String gidStr = jsonObj.optString(key, null);
		if (gidStr != null){
			String[] gidArray = gidStr.split(",");
			for (int i = 0; i < gidArray.length; i++) {
				try {
					int gid = Integer.parseInt(gidArray[i]);
					gidList.add(gid);
				} catch (NumberFormatException e) {
				}
			}
		}
		
		return gidList;
	}
	
	private void saveFile(JSONObject jsonObject){
		if (jsonObject != null && context != null && !released){
			// An existing file is deleted before the new one is written. Write failures are logged
			// and not retried.
			File file = context.getFileStreamPath(GAME_FILE);
			if (file.exists()){
				file.delete();
			}
			
			try {
				byte[] buffer = jsonObject.toString().getBytes("UTF-8");
				OutputStream outStream = context.openFileOutput(GAME_FILE, Context.MODE_PRIVATE);
				try {
					outStream.write(buffer);
					outStream.flush();
				} finally {
					outStream.close();
				}
			} catch (FileNotFoundException e) {
				RuntimeData.log(e);
			} catch (IOException e) {
				RuntimeData.log(e);
			}
		}
	}
	
	/**
	 * The task is tracked before it is queued, so a repeated request for the same ID is refused by
	 * containDownloadTask.
	 */
	private void addDownloadTask(DownloadTask task, boolean background){
		if (downloadTaskList == null){
			downloadTaskList = new Vector<DownloadTask>();
		}
		downloadTaskList.add(task);
		
		if (background){
			DownloadManager.getInstance().addBackgroundTask(task);
		}else{
			DownloadManager.getInstance().addDownloadTask(task);
		}
	}
	
	/**
	 * Returns the first tracked task with this ID, or null.
	 */
	private DownloadTask getDownloadTask(int downloadID){
		if (downloadTaskList != null){
			for (DownloadTask task : downloadTaskList) {
				if (task.downloadID == downloadID){
					return task;
				}
			}
		}
		
		return null;
	}
	
	private boolean containDownloadTask(int downloadID){
		if (downloadTaskList != null){
			for (DownloadTask task : downloadTaskList) {
				if (task.downloadID == downloadID){
					return true;
				}
			}
		}
		
		return false;
	}
}
