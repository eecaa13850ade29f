/*
 * Captures a screenshot and saves it as a JPEG on external storage. shoot plays a camera sound
 * unless muted and builds "<external>/ScreenShot/<millis>.jpg". It then captures either the whole
 * window or one view through the view drawing cache and writes the file with savePic. The file's
 * existence afterwards decides success. The capture methods crop the status bar off root-view
 * bitmaps through creatBitmap, which turns any failure into null.
 */
package com.nortator.core.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.nortator.R;
import com.nortator.game.client.SoundManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShot {

	private static final String FILE_TYPE = ".jpg";
	
	private static final String DIR = "ScreenShot";
	
	/**
	 * Created on the first unmuted shot and reused for later ones.
	 */
	private static MediaPlayer backgroundMusicPlayer;

	/**
	 * 截取当前Activity图片
	 * 
	 * @param activity
	 *            当前Activity
	 * @return 当前屏幕的截图
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		Bitmap bitmap ;
		Rect frame;
		View view;
		int statusBarHeight;
		int width;
		int height;

		// View是你需要截图的View
		view = activity.getWindow().getDecorView();

		view.setDrawingCacheEnabled(true);

		view.buildDrawingCache(true);

		bitmap = view.getDrawingCache(true);

		// 获取状态栏高度
		frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		// The top of the visible display frame is taken as the status bar height.
		statusBarHeight = frame.top;

		width = activity.getWindowManager().getDefaultDisplay().getWidth();

		height = activity.getWindowManager().getDefaultDisplay().getHeight();

		// 去掉状态栏
		bitmap = creatBitmap(bitmap, 0, statusBarHeight, width, height - statusBarHeight);

		view.destroyDrawingCache();

		// The drawing cache is disabled again so the view returns to its normal drawing state.
		view.setDrawingCacheEnabled(false);
		
		return bitmap;
	}

	/**
	 * 截取当前Activity中的指定View的区域截图
	 * 
	 * @param view
	 *            指定View
	 * @return 当前区域的截图
	 */
	public static Bitmap takeScreenShot(View view) {
		Bitmap bitmap;
		int width;
		int height;
		Rect frame;
		int statusBarHeight;

		width = view.getWidth();
		height = view.getHeight();

		view.setDrawingCacheEnabled(true);

		view.buildDrawingCache(true);

		// This can be null, for example for a view not yet laid out; the check below then skips
		// cropping and returns null.
		bitmap = view.getDrawingCache();

		// 获取状态栏高度
		frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);

		statusBarHeight = frame.top;

		if (null != bitmap) {
			// 只有根View的缓存含状态栏,其他View直接截取整个View
			int top = view == view.getRootView() ? statusBarHeight : 0;
			// Example: a 300x200 child view is copied whole from top 0; the root view is cut by
			// the status bar height.
			bitmap = creatBitmap(bitmap, 0, top, width, height - top);
		}
		
		view.destroyDrawingCache();

		return bitmap;
	}

	private static Bitmap creatBitmap(Bitmap bitmap, int x, int y, int width, int height) {
		Bitmap result;

		try {
			// Any Throwable, such as an out-of-bounds region or an out-of-memory error, is caught
			// and gives null.
			result = Bitmap.createBitmap(bitmap, x, y, width, height);
		} catch (Throwable t) {
			t.printStackTrace();

			result = null;
		}
		
		return result;
	}

	private static void savePic(Bitmap b, String strFileName) {
		FileOutputStream fos;
		
		fos = null;

		try {

			fos = new FileOutputStream(strFileName);

			if (null != fos) {
				// JPEG quality 50 on the 0–100 scale. On error the file is removed, so the
				// caller can check whether it exists.
				if (!b.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
					throw new IOException("compress failed");
				}
				fos.flush();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// The partial file is deleted so that shoot's existence check reports the failure.
			new File(strFileName).delete();
		} catch (Throwable t) {
			t.printStackTrace();
			new File(strFileName).delete();
		} finally {
			if (null != fos) {

				try {
					fos.close();
				} catch (IOException e) {

					e.printStackTrace();
					new File(strFileName).delete();
				}
			}
		}
	}

	/**
	 * 将当前Activity绘制成图片文件并保存到SDCard中
	 * 
	 * @param a
	 *            当前Activity
	 * @param view
	 *            指定View,如果是null说明是绘制整个Activity,反之则绘制指定的View区域
	 * @return
	 */
	public static String shoot(Activity a, View view) {
		// Returns the saved path, "<external>/ScreenShot/<millis>.jpg". Returns null when the
		// card is not mounted or capture or saving failed.
		String fileName;

		fileName = null;
		
		// The sound plays before the mount check, so it is heard even when nothing can be saved.
		if(!SoundManager.getInstance().isMute()) {
			if(null == backgroundMusicPlayer) {
				backgroundMusicPlayer = MediaPlayer.create(a, R.raw.camera);
			}
			
			if(null != backgroundMusicPlayer) {
				backgroundMusicPlayer.setLooping(false);
				
				backgroundMusicPlayer.start();
			}
		}

		if (AndroidFileUtil.isSDCardMounted()) {
			// sd卡挂在
			StringBuilder sb = new StringBuilder();
			String sdcardPath = Environment.getExternalStorageDirectory().getPath();
			sb.append(sdcardPath).append(File.separator).append(DIR).append(File.separator);

			// dir is taken before the filename is appended, so only the directory is created
			// below.
			String dir = sb.toString();

			sb.append(System.currentTimeMillis()).append(FILE_TYPE);

			fileName = sb.toString();

			AndroidFileUtil.createDirectoryIfNotExists(dir);

			Bitmap bitmap = null;

			if (null != view) {
				bitmap = takeScreenShot(view);
			} else {
				bitmap = takeScreenShot(a);
			}

			// The saved toast is shown only when savePic wrote the file.
			if (null != bitmap) {
				savePic(bitmap, fileName);
			}

			if (null != bitmap && new File(fileName).exists()) {
				String tipFormat;
				String tip;

				tipFormat = a.getString(R.string.shootSave);
				tip = String.format(tipFormat, DIR);

				Toast.makeText(a, tip, Toast.LENGTH_LONG).show();
			} else {
				// null tells the caller that capture or saving failed.
				fileName = null;
			}
		} else {
			Toast.makeText(a, R.string.sdcardUnmounted, Toast.LENGTH_LONG).show();
		}

		return fileName;
	}
}
