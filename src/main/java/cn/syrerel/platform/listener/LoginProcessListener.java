package cn.syrerel.platform.listener;

/**
 * 平台登录结果回调 (result: Constants.SUCCESS, FAILURE, TIMEOUT or ERROR)
 */
public interface LoginProcessListener {
	void onPlatformLoginResult(int result, int times, String error);
}
