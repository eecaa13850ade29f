/*
 * Represents one downloadable game built from server JSON by parse, the only way to create an
 * instance. parse sets the install state by comparing the installed package's versionCode with the
 * server version. getIcon and getAdvert load images lazily and keep them in fields, so later calls
 * skip the lookup. getIcon prefers the installed app's icon and falls back to a cached file under
 * the "icon" folder of the ".NortatorGame" storage directory. The save-path methods build the
 * names those cached files are expected to have.
 */
package com.nortator.game.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.nortator.core.util.AndroidFileUtil;
import com.nortator.core.util.JSONGetUtil;
import com.nortator.game.GameListManager;

import java.io.File;

import org.json.JSONObject;

public class GameBean {
	public static final int STATE_UNINSTALL = 1;	//未安装
	public static final int STATE_INSTALLED = 2;	//已安装
	public static final int STATE_CANUPDATE = 3;	//可升级
	public static final int STATE_DOWNLOADING = 4;	//下载中
	public static final int STATE_DOWNLOAD_PAUSE = 5;	//下载暂停
	public static final int STATE_DOWNLOAD_FINISH = 6;	//下载完成，但未安装
	
	public int gid;
	public int index;
	public String name;
	public int version;
	public String packageName;
	public String gameUrl;
	
	public String iconUrl;
	public String advertUrl;
	
	public int state;		//游戏装态，未安装，已安装，可升级等
	public int downloadPercent;		//下载的百分比
	public Drawable iconDrawable;
	public Drawable advertDrawable;
	
	/**
	 * Private so that instances come only from parse, which always fills state.
	 */
	private GameBean(){}

	public String getGameSavePath() {
		String file = AndroidFileUtil.getUrlFileName(gameUrl);
		return GameListManager.getApkPath(gid, file);
	}
	
	public Drawable getIcon(Context context) {
		// Only a non-null result is kept, so a failed load is retried on the next call.
		if (iconDrawable != null) {
			return iconDrawable;
		}
		// The package is queried only when parse found it installed; NameNotFoundException is
		// ignored so the code falls through to the cached file.
		if (state == STATE_INSTALLED || state == STATE_CANUPDATE) {
			PackageManager packageManager = context.getPackageManager();
			try {
				iconDrawable = packageManager.getApplicationIcon(packageName);
			} catch (PackageManager.NameNotFoundException e) {}
		}
		if (iconDrawable == null) {
			iconDrawable = getDrawableFromFile("icon", iconUrl);
		}
		return iconDrawable;
	}
	
	/**
	 * 获取图标下载保存路径
	 */
	public String getIconSavePath() {
		String path = AndroidFileUtil.getSdcardSaveDir("icon", ".NortatorGame");
		String iconSavePath = null;
		// Returns null when the storage directory cannot be obtained; otherwise the URL's file
		// name is appended directly to the directory string.
		if (path != null) {
			String file = AndroidFileUtil.getUrlFileName(iconUrl);
			iconSavePath = path + file;
		}
		return iconSavePath;
	}

	public Drawable getAdvert() {
		if (advertDrawable == null) {
			advertDrawable = getDrawableFromFile("ad", advertUrl);
		}
		return advertDrawable;
	}
	
	/**
	 * 获取广告下载保存路径
	 */
	public String getAdvertSavePath() {
		String path = AndroidFileUtil.getSdcardSaveDir("ad", ".NortatorGame");
		String advertSavePath = null;
		if (path != null) {
			String file = AndroidFileUtil.getUrlFileName(advertUrl);
			advertSavePath = path + file;
		}
		return advertSavePath;
	}

	/**
	 * 从本地缓存文件加载图片，文件不存在时返回null
	 */
	private Drawable getDrawableFromFile(String downloadDir, String url) {
		String file = AndroidFileUtil.getUrlFileName(url);
		// An empty file name from the URL means there is nothing to look up, so null is returned.
		if (!TextUtils.isEmpty(file)) {
			String dir = AndroidFileUtil.getSdcardSaveDir(downloadDir, ".NortatorGame");
			File iconFile = new File(dir, file);		//如果文件存在，就从本地加载
			if (iconFile.exists()) {
				return Drawable.createFromPath(iconFile.getAbsolutePath());
			}
		}
		return null;
	}
	
	/**
	 * 将json数据解析成对象，拥有游戏的一些基本信息
	 */
	public static GameBean parse(JSONObject gameObj, PackageManager packageManager) {
		GameBean info = new GameBean();
		info.gid = JSONGetUtil.getIntValue(gameObj, "gid");
		info.name = JSONGetUtil.getStringValue(gameObj, "name");
		info.version = JSONGetUtil.getIntValue(gameObj, "version");
		info.packageName = JSONGetUtil.getStringValue(gameObj, "package");
		info.iconUrl = JSONGetUtil.getStringValue(gameObj, "icon_url");
		info.advertUrl = JSONGetUtil.getStringValue(gameObj, "advert_url");
		info.gameUrl = JSONGetUtil.getStringValue(gameObj, "game_url");
		
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName, 0);
			// Example: installed versionCode 5 with server version 6 gives STATE_CANUPDATE, while
			// 6 or 7 installed gives STATE_INSTALLED.
			if (packageInfo.versionCode < info.version) {
				info.state = GameBean.STATE_CANUPDATE;
			} else {
				info.state = GameBean.STATE_INSTALLED;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// parse only ever sets states 1 to 3.
			info.state = GameBean.STATE_UNINSTALL;
		}
		
		return info;
	}
}
