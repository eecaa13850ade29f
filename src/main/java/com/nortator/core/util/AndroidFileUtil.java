/*
 * File and storage helpers for an Android app that report failure as null or false after logging
 * through RuntimeData.log, instead of throwing. Paths come in three kinds: absolute filenames,
 * directories built on external storage, and names inside the app's private files directory. The
 * byte helpers read or write a whole file at once, and saveToFile is the one writer used by the
 * others. getApplicationFileBuffer reads an app file and, when it is missing, falls back to
 * copyAssertsFileTo, which copies a bundled asset of the same name into the files directory
 * through saveToFile. The path builders share one lazily cached separator from getFileSeparator.
 */
package com.nortator.core.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.nortator.game.client.RuntimeData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AndroidFileUtil {
	
	/**
	 * Cached separator for building directory paths; null means not yet computed, and
	 * getFileSeparator fills it on first use.
	 */
	private static String fileSeparator = null;

	/**
	 * 判断SDCard是否被挂载
	 * 
	 * @return
	 */
	public static boolean isSDCardMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * 创建目录如果不存在就创建
	 * 
	 * @param saveDir
	 */
	public static void createDirectoryIfNotExists(String saveDir) {
		File dir = new File(saveDir);

		if (!dir.exists()) {
			// mkdirs also creates any missing parent directories. Its result is ignored, so a
			// failure shows up only when a later write fails.
			dir.mkdirs();
		}
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param filename
	 * @return
	 */
	public static boolean isFileExists(String filename) {
		File file = new File(filename);

		return file.exists();
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param sdcardSaveDir
	 * @param filename
	 * @return
	 */
	public static boolean isFileExists(String sdcardSaveDir, String filename) {
		// filename is resolved relative to sdcardSaveDir, so callers can pass a bare name and the
		// directory separately.
		File file = new File(sdcardSaveDir, filename);

		return file.exists();
	}

	/**
	 * 复制asserts文件到目录
	 * 
	 * @param context
	 * @param assertsFilename
	 * @param targetFilename
	 * @return
	 */
	public static byte[] copyAssertsFileTo(Context context, String assertsFilename,
			String targetFilename) {
		InputStream is = null;
		OutputStream os = null;
		byte[] buffer = null;

		try {
			is = context.getAssets().open(assertsFilename);

			// The buffer size comes from available() and is filled by a single read call; the same
			// array is both written to the target and returned.
			buffer = new byte[is.available()];

			is.read(buffer);

			// The asset bytes are returned whether or not saveToFile reports success. Only an
			// IOException while opening or reading the asset yields null.
			saveToFile(targetFilename, buffer);
		} catch (IOException e) {
			RuntimeData.log(e);

			buffer = null;
		} finally {

			if (null != is) {

				try {
					is.close();

					is = null;
				} catch (IOException e) {

				}
			}

			if (null != os) {

				try {
					os.close();

					os = null;
				} catch (IOException e) {

				}
			}
		}

		return buffer;
	}

	/**
	 * 把byte数组保存到文件
	 * 
	 * @param filename
	 * @param buffer
	 * @return
	 */
	public static boolean saveToFile(String filename, byte[] buffer) {
		OutputStream fos = null;
		boolean result;

		result = false;

		try {
			File file = new File(filename);

			if (file.exists()) {
				// Any existing file is removed first, so the new bytes fully replace the old
				// content.
				file.delete();
			}

			fos = new FileOutputStream(filename);

			fos.write(buffer);

			fos.flush();

			// true is set only after both write and flush succeed. An error while closing is
			// swallowed and does not change the result.
			result = true;
		} catch (IOException e) {
			RuntimeData.log(e);
		} finally {

			if (null != fos) {

				try {
					fos.close();

					fos = null;
				} catch (IOException e) {

				}
			}
		}

		return result;
	}

	/**
	 * 从文件读取二进制数据
	 * 
	 * @param filename
	 * @return
	 */
	public static byte[] loadFromFile(String filename) {
		byte[] buffer = null;
		InputStream fis = null;

		try {
			File file = new File(filename);

			// A missing file returns null without logging, the same result as a read error, so
			// callers cannot tell the two apart.
			if (!file.exists()) {
				// 文件不存在
				return null;
			}

			// 文件存，读取
			fis = new FileInputStream(filename);

			buffer = new byte[fis.available()];

			fis.read(buffer);
		} catch (IOException e) {
			RuntimeData.log(e);

			buffer = null;
		} finally {

			if (null != fis) {

				try {
					fis.close();

					fis = null;
				} catch (IOException e) {

				}
			}
		}

		return buffer;
	}

	/**
	 * 读取Application files目录下的文件到内存
	 * 
	 * @param context
	 * @param filename
	 * @return
	 */
	public static byte[] getApplicationFileBuffer(Context context, String filename) {
		byte[] buffer = null;
		FileInputStream fis = null;

		try {
			File file = new File(context.getFilesDir(), filename);

			// A missing app file is filled from the asset of the same name and those bytes are
			// returned, so a later call reads the copy. It stays null if the asset is missing too.
			if (!file.exists()) {
				// 看看asserts目录下面有没有
				buffer = copyAssertsFileTo(context, filename, file.getAbsolutePath());

				return buffer;
			}

			// 文件存在，返回content
			fis = new FileInputStream(file);

			buffer = new byte[fis.available()];

			fis.read(buffer);

			fis.close();
		} catch (FileNotFoundException e) {
			RuntimeData.log(e);
		} catch (IOException e) {
			RuntimeData.log(e);
		} finally {

			if (null != fis) {

				try {
					fis.close();

					fis = null;
				} catch (IOException e) {

				}
			}
		}

		return buffer;
	}

	/**
	 * 保存Application files目录下的文件
	 * 
	 * @param context
	 * @param filename
	 * @param content
	 * @return
	 */
	public static boolean saveApplicationFile(Context context, String filename, byte[] content) {
		File file = new File(context.getFilesDir(), filename);

		// Delegates to saveToFile, so an existing file in the files directory is replaced, not
		// appended to.
		return saveToFile(file.getAbsolutePath(), content);
	}

	/**
	 * 获取SDCard保存的root目录
	 * 
	 * @param saveDir
	 * @param rootDir
	 * @return
	 */
	public static String getSdcardSaveDir(String saveDir, String rootDir) {
		String sdcardSaveDir;
		
		sdcardSaveDir = null;

		// Returns null when external storage is not mounted, so callers must handle null.
		if (AndroidFileUtil.isSDCardMounted()) {
			// sdcard挂载
			String fileSeparator = getFileSeparator();
			File file = Environment.getExternalStorageDirectory();
			sdcardSaveDir = file.getPath();
			StringBuilder sb = new StringBuilder(sdcardSaveDir);
			// Example: storage path "<ext>", rootDir "game", saveDir "img" gives
			// "<ext>/game/img/"; an empty saveDir gives "<ext>/game/". The trailing separator lets
			// callers append a filename directly.
			sb.append(fileSeparator).append(rootDir).append(fileSeparator);

			if (!TextUtils.isEmpty(saveDir)) {
				sb.append(saveDir).append(fileSeparator);
			}

			sdcardSaveDir = sb.toString();

			createDirectoryIfNotExists(sdcardSaveDir);
		}

		return sdcardSaveDir;
	}

	/**
	 * 获取Application保存的local目录
	 * 
	 * @param context
	 * @param saveDir
	 * @return
	 */
	public static String getApplicationSaveDir(Context context, String saveDir) {
		String fileSeparator = getFileSeparator();
		File file = context.getFilesDir();
		// Unlike getSdcardSaveDir this never returns null. saveDir "cache" gives "<files>/cache/",
		// and an empty one gives "<files>/".
		String applicationSaveDir = file.getAbsolutePath();
		StringBuilder sb = new StringBuilder(applicationSaveDir);
		sb.append(fileSeparator);

		if (!TextUtils.isEmpty(saveDir)) {
			sb.append(saveDir).append(fileSeparator);
		}

		applicationSaveDir = sb.toString();

		createDirectoryIfNotExists(applicationSaveDir);

		return applicationSaveDir;
	}

	/**
	 * 从url中获取文件名
	 * 
	 * @param url
	 * @return
	 */
	public static String getUrlFileName(String url) {
		String filename = null;
		
		try {
			URL aURL = new URL(url);
			String file = aURL.getFile();
			File f = new File(file);
			
			filename = f.getName();
		} catch (MalformedURLException e) {
			
		}
		
		return filename;
	}
	
	private static String getFileSeparator() {
		
		// Tries File.separator, then File.separatorChar, and finally a literal "/", so the cached
		// value is never null once this returns.
		if (null == fileSeparator) {
			
			try {
				fileSeparator = File.separator;
			} catch (Throwable t) {
				fileSeparator = null;
			}
			
			if (null == fileSeparator) {
				
				try {
					fileSeparator = String.valueOf(File.separatorChar);
				} catch (Throwable t) {
					fileSeparator = null;
				}
			}
			
			if (null == fileSeparator) {
				fileSeparator = "/";
			}
		}
		
		return fileSeparator;
	}
}
