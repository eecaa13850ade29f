/*
 * Static helpers for Android storage that build paths under external storage and the app's private
 * files directory, create directories, and read or write whole files as byte arrays. Reads size
 * the buffer from available() and do one read. Failures are logged through LogUtil and reported as
 * null or false rather than thrown. getApplicationFileBuffer ties the helpers together: it serves
 * a file from internal storage and, when the file is absent, seeds it from the bundled asset of
 * the same name through copyAssertsFileTo and saveToFile.
 */
package cn.pelletia.nanive.crossplatform;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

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
	 * Cached path separator, filled lazily by getFileSeparator and reused afterwards.
	 */
	private static String fileSeparator = null;
	
	/**
	 * 是否安装SD卡
	 * 
	 * @return
	 */
	public static boolean isSDCardMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * 创建文件夹
	 * 
	 * @param pDir
	 * @return
	 */
	public static File createDirectory(String pDir) {
		File fDir = new File(pDir);
		// Returns the existing File when the path already exists, and null only when the path was
		// absent and mkdirs failed.
		if (!fDir.exists() && !fDir.mkdirs())
			fDir = null;
		return fDir;
	}
	
	public static File createExternalDirectory(String pDir){
		// pDir is resolved relative to the external storage root, not used as an absolute path.
		File fDir = new File(Environment.getExternalStorageDirectory(),pDir);
		if (!fDir.exists() && !fDir.mkdirs())
			fDir = null;
		return fDir;
		
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param pFilePath
	 * @return
	 */
	public static boolean isFileExists(String pFilePath) {
		File f = new File(pFilePath);
		return f.exists();
	}
	
	public static boolean isFileExists(String parentDir,String fileName){
		File f  = new File(parentDir,fileName);
		return f.exists();
	}

	/**
	 * Reads the whole asset into memory, writes it to newFilePath and returns the bytes; it
	 * returns null only when opening or reading the asset throws. The result of saveToFile is not
	 * checked, so the bytes come back even when the copy was not written.
	 */
	public static byte[] copyAssertsFileTo(Context context, String assetsPath, String newFilePath) {
		InputStream is = null;
		OutputStream os = null;
		byte[] data = null;
		
		try {
			is = context.getAssets().open(assetsPath);
			data = new byte[is.available()];
			is.read(data);
			saveToFile(newFilePath,data);
		} catch (IOException e) {
			LogUtil.log(e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			
			if (os != null){
				try{
					os.close();
				} catch (IOException e){
				}
			}
		}
		return data;
	}
	
	public static boolean saveToFile(String path,byte[] data){
		OutputStream os = null;
		boolean success = false;
		try{
			File file = new File(path);
			// The existing file is removed first so the new content fully replaces it.
			if (file.exists()){
				file.delete();
			}
			os = new FileOutputStream(path);
			os.write(data);
			os.flush();
			success = true;
		}catch(IOException e){
			LogUtil.log(e);
			success = false;
		}finally{
			if (os != null){
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
		
		return success;
	}
	
	public static byte[] loadFromFile(String path){
		InputStream is = null;
		byte[] data = null;
		
		try{
			File file = new File(path);
			// A missing file returns null without logging; I/O errors also return null but are
			// logged.
			if (!file.exists()){
				return null;
			}
			is = new FileInputStream(path);
			data = new byte[is.available()];
			is.read(data);
		}catch(IOException e){
			LogUtil.log(e);
			return null;
		}finally{
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return data;
	}

	/**
	 * 从assets目录中获取文件的内容
	 *
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static String getAssertsFileContent(Context context, String fileName) {
		InputStream is = null;
		try {
			is = context.getAssets().open(fileName);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			return new String(buffer);
		} catch (IOException e) {
			LogUtil.log(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return null;
	}
	
	public static byte[] getApplicationFileBuffer(Context context,String fileName){
		byte[] buffer = null;
		// Null or empty names return null before storage is touched.
		if (TextUtils.isEmpty(fileName)){
			return buffer;
		}
		FileInputStream is = null;
		File srcFile = null;
		try{
			srcFile = new File(context.getFilesDir(),fileName);
			if (!srcFile.exists()){
				// On first access the asset is copied into the files directory and its bytes are
				// returned, so later calls read the local copy.
				return copyAssertsFileTo(context,fileName,srcFile.getAbsolutePath());
			}
			is = new FileInputStream(srcFile);
			buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
		}catch(FileNotFoundException e){
			LogUtil.log(e);
		}catch(IOException e){
			LogUtil.log(e);
		}finally{
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return buffer;	
	}
	
	public static boolean saveApplicationFile(Context context,String fileName,byte[] buffer){
		File destFile = new File(context.getFilesDir(),fileName);
		return saveToFile(destFile.getAbsolutePath(),buffer);
	}
	
	public static String getSdcardSaveDir(String module,String gameId){
		String resultPath = null;
		
		if (isSDCardMounted()) {
			String fs= getFileSeparator() ;
			// Produces "<external root>/<gameId>/<module>/" with a trailing separator and drops
			// the module segment when it is empty; returns null when external storage is not
			// mounted.
			StringBuilder builder  = new StringBuilder(Environment.getExternalStorageDirectory().getPath()) ;
			builder.append(fs).append(gameId).append(fs);
			if (!TextUtils.isEmpty(module)){
				builder.append(module).append(fs);
			}
			resultPath = builder.toString();
		    // The createDirectory result is ignored, so the path is returned even if the folder
		    // could not be created.
		    createDirectory(resultPath);
		}

		return resultPath;
	}
	
	public static String getApplicationSaveDir(Context context,String module){
		String fs= getFileSeparator();
		StringBuilder builder = new StringBuilder(context.getFilesDir().getAbsolutePath());
		// Same layout as getSdcardSaveDir, but rooted in the app's private files directory and
		// without a game segment.
		builder.append(fs);
		if (!TextUtils.isEmpty(module)){
			builder.append(module).append(fs);
		}
		String resultPath = builder.toString();
		createDirectory(resultPath);
		return resultPath;
		
	}
	
	public static String getUrlFileName(String url){
		String fileName = null ;
		try {
			URL fileUrl = new URL(url) ;
			File file= new File(fileUrl.getFile());
			fileName = file.getName() ;
		} catch (MalformedURLException e) {}
		return fileName ;
	}
	
	private static String getFileSeparator(){
		// Tries File.separator, then File.separatorChar, and finally "/", so a non-null value is
		// always cached.
		if (fileSeparator == null){
			try{
				fileSeparator = File.separator;
			}catch(Throwable e){
				fileSeparator = null;
			}
			if (fileSeparator == null){
				try{
					char chr = File.separatorChar;
					fileSeparator = String.valueOf(chr);
				}catch(Throwable e){
					fileSeparator = null;
				}
			}
			if (fileSeparator == null){
				fileSeparator = "/";
			}
		}
		return fileSeparator;

	}

}
