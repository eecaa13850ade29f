/*
 * Static helpers for the game client: number bucketing and compact formatting with unit strings
 * from resources, a network check, APK install through a view intent, URL encoding, and animation
 * and bitmap creation that log failures and return null instead of throwing.
 */
package com.nortator.game.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.nortator.R;
import com.nortator.game.client.RuntimeData;
import com.nortator.game.client.activity.ActivityUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParserException;

public class Utils {
	/**
	 * In plain numbers UNIT_WAN is 10000, UNIT_100WAN 1000000 and UNIT_YI 100000000; formatGold
	 * uses only UNIT_YI, UNIT_100WAN, UNIT_WAN and UNIT_HUNDRED.
	 */
	public static final long UNIT_10YI = 10 * 1000 * 1000 * 100;
	public static final long UNIT_YI = 100 * 1000 * 1000;
	public static final long UNIT_100WAN = 10 * 1000 * 100;
	public static final long UNIT_1000WAN = 10 * 1000 * 1000;
	public static final long UNIT_WAN = 1000 * 10;
	public static final long UNIT_100YI = 100L * 10 * 1000 * 1000;
	public static final long UNIT_10WAN = 10 * 10 * 1000;
	public static final long UNIT_THOUSAND = 1000;
	public static final long UNIT_HUNDRED = 100;
	public static final long UNIT_TEN = 10;

	private Utils() {
	}

	/**
	 * Gives the largest power of ten not above the magnitude for magnitudes under 10000, then
	 * 10000 up to 99999999 and 100000000 beyond, so 345 gives 100, -7 gives 1 and both 56789 and
	 * 5000000 give 10000.
	 */
	public static long getLevel(long num) {
		long absNum = Math.abs(num);

		if (absNum < (100 * 1000 * 1000)) {
			if (absNum < 10000) {
				if (absNum < 1000) {
					if (absNum < 100) {
						if (absNum < 10) {
							return 1;
						} else {
							return 10;
						}
					} else {
						return 100;
					}
				} else {
					return 1000;
				}
			} else {
				return 10000;
			}

		} else {
			return 100 * 1000 * 1000;
		}
	}

	/**
	 * 格式化金豆字符串
	 * <p>
	 * 例如：
	 * </p>
	 * <p>
	 * 例一： 金豆的值是124221，格式化后字符串为“12.42万”
	 * </p>
	 * <p>
	 * 例二： 金豆的值是123851288，格式化后字符串为“1.23亿”
	 * </p>
	 * <p>
	 * 例三：金豆的值是948，格式化后字符串为“948”
	 * </p>
	 * 
	 * @param gold
	 *            金豆的值
	 * @param res
	 *            从哪儿获取的资源
	 * @return 金豆的字符串
	 */
	public static String formatGold(long gold, Resources res) {

		StringBuilder showData = new StringBuilder();
		// The sign is emitted first and the magnitude formatted, so -948 gives "-948".
		if (gold < 0) {
			gold = -gold;
			showData.append('-');
		}
		int resId = 0;

		// Two decimals by truncation: the remainder divided by UNIT_100WAN, e.g. 205000000 gives 2
		// and left 5, padded to "2.05"; a zero remainder prints no decimal point.
		if (gold >= UNIT_YI) {
			resId = R.string.unit_yi;
			long yi = gold / UNIT_YI;

			showData.append(yi);
			// 保留小数部分两位
			long left = (gold - yi * UNIT_YI) / UNIT_100WAN;
			if (left > 0) {
				showData.append('.');
				if (left < 10) {
					showData.append(0);
				}
				showData.append(left);
			}

		} else if (gold >= UNIT_WAN) {
			resId = R.string.unit_wan;
			long wan = gold / UNIT_WAN;

			showData.append(wan);
			// Same truncation in hundreds: 129999 becomes "12.99", never rounded up, and 10050
			// becomes "1" because left is 0.
			long left = (gold - wan * UNIT_WAN) / UNIT_HUNDRED;
			// 保留小数部分两位
			if (left > 0) {
				showData.append('.');
				if (left < 10) {
					showData.append(0);
				}
				showData.append(left);
			}
		} else {
			showData.append(gold);
		}
		// Below UNIT_WAN resId stays 0, so no unit string is looked up and res is not used.
		if (resId > 0) {
			String unity = res.getString(resId);
			showData.append(unity);
		}

		return showData.toString();
	}

	/** 检测网络 */
	public static boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports available; no active network gives
		// false.
		return (network != null) && network.isAvailable();
	}

	// 安装apk
	public static void installApk(Context context, String apkFilePath) {
		if (!TextUtils.isEmpty(apkFilePath)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String URI = "file://" + apkFilePath;
			intent.setDataAndType(Uri.parse(URI),
					"application/vnd.android.package-archive");
			ActivityUtil.startActivity(context, intent);
		}
	}

	public static String getEncodeString(String str) {
		String param = null;

		try {
			param = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 were unsupported, the input would be returned unencoded.
			param = str;
		}

		return param;
	}

	public static AnimationDrawable createAnimationDrawableFromXml(
			Resources res, int id) {
		AnimationDrawable drawable = null;
		try {
			XmlResourceParser parser = res.getXml(id);
			try {
				drawable = (AnimationDrawable) AnimationDrawable.createFromXml(res,
						parser);
			} finally {
				// The parser is closed even when inflation fails; any throwable, including a root
				// that fails the AnimationDrawable cast, is logged and gives null.
				parser.close();
			}
		} catch (XmlPullParserException e) {
			RuntimeData.log(e);
		} catch (IOException e) {
			RuntimeData.log(e);
		} catch (Throwable e) {
			RuntimeData.log(e);
		}
		return drawable;
	}

	public static Bitmap creatBitmap(Bitmap map, int x, int y, int width,
			int height) {
		Bitmap info = null;
		try {
			// Any throwable, such as an out-of-bounds rectangle or an out-of-memory error, is
			// logged and gives null.
			info = Bitmap.createBitmap(map, x, y, width, height);
		} catch (Throwable e) {
			RuntimeData.log(e);
		}
		return info;
	}

	public static Bitmap creatBitmap(String filePath) {
		Bitmap info = null;
		try {
			// Decode failures that throw are logged and give null, so callers must check the
			// result.
			info = BitmapFactory.decodeFile(filePath);
		} catch (Throwable e) {
			RuntimeData.log(e);
		}
		return info;
	}
}
