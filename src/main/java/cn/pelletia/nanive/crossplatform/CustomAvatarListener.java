package cn.pelletia.nanive.crossplatform;

/**
 * 
 * 回调头像下载和上传的状态
 *
 */
public interface CustomAvatarListener {
	/**
	 * @param status
	 * 1:正常下载结束
	 * @param uid
	 * 下载下来的头像对应的uid
	 */
	void onAvatarDownloadResult(int status,String uid);
	/**
	 * @param status 
	 * 1:上传成功,2:数据错误
	 * @param uid
	 * 头像上传成功后的uid
	 * @param md5
	 * 用于文件存储
	 */
	void onAvatarUploadResult(int status,String uid,String md5);
}
