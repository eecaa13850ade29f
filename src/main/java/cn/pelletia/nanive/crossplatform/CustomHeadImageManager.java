/*
 * Manages avatar images cached under "/.cyPlatform/headimage/" on external storage, each stored as
 * "<uid>_<md5>". A lookup returns the cached path at once or queues a download on a two-thread
 * executor. An upload runs on a new thread, posts a multipart request and, on success, copies the
 * uploaded file into the same cache. Both paths remove the user's older cached image through
 * deletePlatformAvatarpic before writing, and both report through the single shared
 * avatarListener, which each lookup or upload call replaces. Download freshness relies on
 * Last-Modified values kept per uid in a private SharedPreferences file.
 */
package cn.pelletia.nanive.crossplatform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class CustomHeadImageManager {
	/**
	 * Base URL to which getRequestURLWithUID appends a zero-padded, slash-split uid path.
	 */
	private static final String CY_HTTP_DOWNLOAD_IMAGE_PREFIX = "http://icon.avatarhost.example/avatar/";
	private static final String HEAD_IMAGE_Storage_PATH = "/.cyPlatform/headimage/";
	/**
	 * SharedPreferences file that maps uid strings to the last Last-Modified header received.
	 */
	private static final String LASTMODIFIE_PREFERENCE_NAME = "lastModifiedDate_preference";
	/**
	 * Lazily created singleton; getInstance builds it on the first call.
	 */
	private static CustomHeadImageManager instance;
	
	private CustomAvatarListener avatarListener;
	/**
	 * Two worker threads run the downloads queued by ImagePathWithUidAndMd5.
	 */
	private ScheduledExecutorService executor;
	
	public void setAvatarListener(CustomAvatarListener avatarListener) {
		this.avatarListener = avatarListener;
	}
	private CustomHeadImageManager() {
		executor = new ScheduledThreadPoolExecutor(2);
	}
	protected static CustomHeadImageManager getInstance(){
		if (instance == null) {
			instance = new CustomHeadImageManager();
		}
		return instance;
	}
	/**
	 * 通过uid和md5获得头像方法
	 * @param userId
	 * <1:获取失败,仅仅返回空字符串
	 * 不存在:使用用户uid开启异步下载
	 * 存在:返回头像地址
	 * @param md5Str
	 * 为服务器存储时的key,即服务器重新更新头像后的uid_md5不会对应存在
	 * @return
	 */
	public String ImagePathWithUidAndMd5(final int userId,final String md5Str,CustomAvatarListener lisitener){
		// Replaces the shared listener, so the latest caller receives callbacks from every later
		// download, including ones queued earlier.
		avatarListener = lisitener;
		String resultPath = "" ;
		// Non-positive uids get "" and no download.
		if (userId < 1) {
			return resultPath;
		}
		// md5Str is part of the file name, so a new md5 for the same uid misses the cache and
		// triggers a fresh download.
		String file_name = new StringBuilder().append(userId).append("_").append(md5Str).toString();
		//默认为需要下载
		boolean needGetFileWithUid = true;
		File path = Environment.getExternalStorageDirectory();
        String filePath = new StringBuilder().append(path.getAbsolutePath()).append(HEAD_IMAGE_Storage_PATH).toString();
		File imagePath = new File(filePath);
		if (imagePath.exists()) {			
			File file_save = new File(filePath,file_name);
			if (file_save.exists()) {
				needGetFileWithUid = false;
				resultPath = file_save.getAbsolutePath();
			}
		}
		// The empty path is returned immediately; the caller learns of the finished file only
		// through onAvatarDownloadResult with status 1.
		if (needGetFileWithUid) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					downloadImageWithUID(String.valueOf(userId),md5Str);
				}
			});
		}
		return resultPath;
	}
	
	/**
	 * 通用异步下载方法,通过--用户uid命名下载--本地记录的Last-Modified随请求发送
	 * @param userID
	 * @param md5Str
	 */
	private void downloadImageWithUID(final String userID,final String md5Str) {
		// Last-Modified is stored per uid and sent back as If-Modified-Since while the cached file
		// exists. A 304 reply is not 200, so nothing is written and no callback fires.
		String lastModifiedDate = null;
		// The context comes from RuntimeData; without one, no stored date is read and no new one
		// is saved, but the download still proceeds.
		Context context = RuntimeData.getInstance().getAppContext();
		if (context != null) {
			SharedPreferences preference = context.getSharedPreferences(LASTMODIFIE_PREFERENCE_NAME, Context.MODE_PRIVATE);
			if (preference != null) {
				lastModifiedDate = preference.getString(userID, null);
			}
		}
		InputStream in = null;
		FileOutputStream fdos = null;
		File partialFile = null;
		try {
			String requestURLStr = getRequestURLWithUID(userID);
			URL realUrl = new URL(requestURLStr);
			// 打开连接
			HttpURLConnection conn = (HttpURLConnection) realUrl
					.openConnection();
			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			File cachedFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + HEAD_IMAGE_Storage_PATH, userID + "_" + md5Str);
			// Sent only when the matching cached file exists, so a missing file forces a full 200
			// response.
			if (lastModifiedDate != null && cachedFile.exists()) {
				conn.setRequestProperty("If-Modified-Since", lastModifiedDate);
			}
			// 建立实际的连接
			conn.connect();
			int res = conn.getResponseCode();
			if (res == 200) {
				Map<String, List<String>> map = conn.getHeaderFields();
				Set<String> keys = map.keySet();
				// Header names are compared exactly, so only the "Last-Modified" spelling is
				// stored; the loop stops after the first successful save.
				for (String key:keys) {
					if ("Last-Modified".equals(key)) {
						if (context != null) {
							SharedPreferences preference = context.getSharedPreferences(LASTMODIFIE_PREFERENCE_NAME, Context.MODE_PRIVATE);
							if (preference != null) {
								Editor editor = preference.edit();
								editor.putString(userID, map.get(key).get(0));
								editor.commit();
								break;
							}
						}
					}					
				}
			}
			if (res == 200) {
				in = conn.getInputStream();
				File path = Environment.getExternalStorageDirectory();
		        String filePath = new StringBuilder().append(path.getAbsolutePath()).append(HEAD_IMAGE_Storage_PATH).toString();
				File imagePath = new File(filePath);
				if (!imagePath.exists()) {
					imagePath.mkdirs();
				}
				
				String fileName = new StringBuilder().append(userID).append("_").append(md5Str).toString();
				File file_save = new File(filePath,fileName);
				// The canonical-path check keeps the written file inside the avatar folder and
				// runs before anything is deleted.
				if (!isInsideDirectory(imagePath, file_save)) {
					throw new IOException("Invalid avatar file name: " + fileName);
				}
				
				// Removes one existing image for this uid so the folder holds a single file per
				// user after the new write.
				deletePlatformAvatarpic(userID);
				
				byte[] bytes = new byte[1024];
				// Marks the file as incomplete; it is cleared only after a full write and close,
				// so the finally block deletes a file left half-written by an exception.
				partialFile = file_save;
				fdos = new FileOutputStream(file_save);
				int len;
				while ((len = in.read(bytes)) != -1) {
					fdos.write(bytes,0,len);
				}
				fdos.flush();
				fdos.close();
				partialFile = null;
				if (avatarListener != null) {
					avatarListener.onAvatarDownloadResult(1, userID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fdos != null) {
				try {
					fdos.close();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			// Set only when the copy loop did not finish.
			if (partialFile != null) {
				partialFile.delete();
			}
			if (in != null) {
				try {
					in.close();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
    private String getRequestURLWithUID(String userid) {
    	// Left-pads the uid with zeros to 11 digits and inserts slashes. For example, "12345"
    	// becomes "00000012345", then "000/000/123/45_avatar_large" after the three inserts and
    	// the suffix.
    	int idNumberCount = userid.length();
    	int zeroCount = 11 - idNumberCount;
    	StringBuffer prePart = new StringBuffer("");
    	for (int i = 0; i < zeroCount;i++) {
    		prePart.append("0");
    	}
    	prePart.append(userid);
    	prePart.insert(3, "/");
    	prePart.insert(7, "/");
    	prePart.insert(11, "/");
    	prePart.append("_avatar_large");
    	return CY_HTTP_DOWNLOAD_IMAGE_PREFIX + prePart.toString();
	}
    /**
     * 上传头像方法
     * @param filePath 待上传头像文件路径
     * @param fileKey sessionId
     * @param RequestURL 上传地址
     * @param param 请求参数
     */
    protected void uploadFile(String filePath,String fileKey,String RequestURL,Map<String,String> param,CustomAvatarListener lisitener){
    	// Sets the shared listener before the upload thread starts; the catch here only covers
    	// starting the thread.
    	avatarListener = lisitener;
    	try {
    		uploadFile(filePath, fileKey, RequestURL, param);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    protected void uploadFile(final String filePath,final String fileKey,final String RequestURL,final  Map<String,String> param){
    	// Each upload gets its own thread instead of using the shared executor.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					toUploadFile(filePath, fileKey, RequestURL, param);
				}catch(Exception e){
		    		e.printStackTrace();
		    	}
			}
		}).start();
    }
	private void toUploadFile(String filePath,String sesseinID,String RequestURL,Map<String,String> param) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(RequestURL);
		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// Form fields "sessionid" and "avatarpic" carry the session key and the image, which
			// is sent as JPEG.
			entity.addPart("sessionid", new StringBody(sesseinID));
			entity.addPart("avatarpic", new FileBody(new File(filePath), "image/jpeg"));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity != null) {
				System.out.println(httpEntity.getContentEncoding());
				System.out.println(httpEntity.getContentType());
				
				InputStream instream = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						instream, "UTF-8"));
				// Only the first line of the response body is parsed as JSON.
				String result = reader.readLine();
				Log.d("KOP", "result:" + result);
				JSONObject jsObject = new JSONObject(result);
				String codeString = jsObject.getString("code");
				// Code "1000" means success: the server's userid and avatar_md5 name the cache
				// entry, and the local source file is copied in so the next lookup with that md5
				// hits the cache.
				if ("1000".equals(codeString)) {
					String avatar_md5 = jsObject.getString("avatar_md5");
					String userid = jsObject.getString("userid");
					
					String fileName = new StringBuilder().append(userid).append("_").append(avatar_md5).toString();
					File path = Environment.getExternalStorageDirectory();
			        String saveDirPath = new StringBuilder().append(path.getAbsolutePath()).append(HEAD_IMAGE_Storage_PATH).toString();
					File imagePath = new File(saveDirPath);
					File file_save = new File(saveDirPath,fileName);
					// Checked before the old image is deleted, so a rejected name leaves the cache
					// untouched.
					if (!isInsideDirectory(imagePath, file_save)) {
						throw new IOException("Invalid avatar file name: " + fileName);
					}
					deletePlatformAvatarpic(userid);
					InputStream ins = new FileInputStream(filePath);
					FileOutputStream fdos = null;
					try {
						if (!imagePath.exists()) {
							imagePath.mkdirs();
						}
						byte[] bytes = new byte[1024];
						fdos = new FileOutputStream(file_save);
						int len;
						while ((len = ins.read(bytes)) != -1) {
							fdos.write(bytes,0,len);
						}
						fdos.flush();
					} finally {
						// The nested try closes the source stream even if closing the output
						// stream throws.
						try {
							if (fdos != null) {
								fdos.close();
							}
						} finally {
							ins.close();
						}
					}
					if (avatarListener != null) {
						avatarListener.onAvatarUploadResult(1, userid,avatar_md5);
					}
				}else {
					// Any other code reports status 2 with an empty uid and md5; a missing entity
					// or any exception reports nothing.
					if(avatarListener != null){
						avatarListener.onAvatarUploadResult(2, "","");
					}
				}
			}
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			// Releases the client's connections whether or not the request succeeded.
			httpClient.getConnectionManager().shutdown();
		}
	}
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		// The appended separator stops a sibling such as "headimage2" from passing as inside
		// "headimage"; canonical paths resolve ".." segments before the comparison.
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}
	/**
	 * @param userid
	 * 删除本地存在用户原有头像图片
	 */
	private void deletePlatformAvatarpic(String userid) {
		File path = Environment.getExternalStorageDirectory();
        String filePath = new StringBuilder().append(path.getAbsolutePath()).append(HEAD_IMAGE_Storage_PATH).toString();
		File dir = new File(filePath);
		File []fs = dir.listFiles();
		if (fs != null) {
			for (int i = 0; i < fs.length; i++) {
				File f = fs[i];
				String filename = f.getName();
				// The uid is the text before the first "_". Only the first matching file is
				// deleted, and when the folder is missing, listFiles gives null and nothing is
				// deleted.
				String userid_f = filename.split("_")[0];
				if (userid_f.equals(userid)) {
					f.delete();
					break;
				}
			}
		}
	}
}
