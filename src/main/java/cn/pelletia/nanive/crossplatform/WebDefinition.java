/*
 * String.format templates for the game server's web pages and APIs, where the first %s is the
 * server base address, plus getExtraUrl, which adds the client info query string to a URL.
 */
package cn.pelletia.nanive.crossplatform;

public class WebDefinition {

	/**
	 * Arguments: base address, then user id.
	 */
	public static final String HTTP_WEB_CHARGE = "%s/pay/index.php?uid=%d";
	public static final String HTTP_WEB_ALIPAY = "%s/pay/alipay.php?uid=%d";
	public static final String HTTP_WEB_GIFT = "%s/hall/freeChip.php?uid=%d";
	public static final String HTTP_WEB_ACTIVITY = "%s/hall/activity.php?uid=%d";
	public static final String HTTP_WEB_FEEDBACK = "%s/hall/kf.php?uid=%d";
	/**
	 * Fully formed except for the session id, so only one argument is needed.
	 */
	public static final String HTTP_WEB_GIFT_PLATFORM = "http://activity.portal.example/hall?sessionid=%s";

	public static final String HTTP_GAMELIST = "%s/gameList/gameList.php";
	public static final String HTTP_GAMELIST2 = "%s/gameList2/gameList.php";
	
	
	public static final String HTTP_SEND_RECORD = "%s/pay/history.php?uid=%d";
	
	
	public static final String HTTP_CHANGE_HISTORY = "%s/hall/RecordUserGiftExchange.php?uid=%d";
	public static final String HTTP_ONLINE_CONFIG = "%s/onlineConfig/onlineConfig.php?mm_able=%s";
	public static final String HTTP_ONLINE_CONFIG2 = "%s/onlineConfig2/onlineConfig.php?mm_able=%s";

	public static final String HTTP_APP_UPDATE = "%s/appUpdate/checkUpdate.php";
	public static final String HTTP_APP_UPDATE2 = "%s/appUpdate2/checkUpdate.php";

	/**
	 * Argument order differs between these two: uid then act here, but act, uid, type in the _GET
	 * form.
	 */
	public static final String HTTP_ACTION_SHOECHONG = "%s/api/kd_shouchongapi.php?uid=%d&act=%s";
	public static final String HTTP_ACTION_SHOECHONG_GET = "%s/api/kd_shouchongapi.php?act=%s&uid=%d&type=%d";
	
	public static final String HTTP_ACTION_LEIJI = "%s/api/kd_leijiapi.php?act=%s&uid=%d";
	public static final String HTTP_ACTION_LEIJI_GET = "%s/api/kd_leijiapi.php?act=%s&uid=%d&type=%d";


	public static final String HTTP_ACTION_TUHAO_BAG = "%s/api/kd_tuhaoapi.php?act=%s&uid=%d";
	public static final String HTTP_ACTION_TUHAO_BAG_GET = "%s/api/kd_tuhaoapi.php?act=%s&uid=%d&tid=%d&mid=%d";
	public static final String HTTP_ACTION_TUHAO_BAG_NEXT = "%s/api/kd_tuhaoapi.php?act=%s&uid=%d&tid=%d";
	
	/**
	 * Takes only the base address; the act value is fixed.
	 */
	public static final String HTTP_ACTION_TUHAO_BAG_TIME = "%s/api/kd_tuhaoapi.php?act=gettime";

	
	public static final String HTTP_ACTION_LOAD = "%s/api/kd_loadapi.php?uid=%d";

	// 团购活动
	public static final String HTTP_ACTION_TUANGOU = "%s/api/kd_tuangouapi.php?uid=%d&act=%s";
	/**
	 * Arguments: base, uid, act, tid, type, in that order.
	 */
	public static final String HTTP_ACTION_TUANGOU_BUY = "%s/api/kd_tuangouapi.php?uid=%d&act=%s&tid=%d&type=%d";
	
	/**
	 * Arguments: base, act, uid, page, pagesize.
	 */
	public static final String HTTP_GITF_SCORE_RECORD = "%s/api/userSendRecordApi.php?act=%s&uid=%d&page=%d&pagesize=%d";

	// VIP日常奖励
	public static final String HTTP_VIP_DAY_REWARD = "%s/api/vipawardinfoapi.php?act=%s&uid=%d";
	
	// 领取救济金
	public static final String HTTP_CAN_SAVIOUR = "%s/api/br_caishenrecorduser.php?act=%s";
	public static final String HTTP_SEND_SAVIOUR = "%s/api/br_caishenrecorduser.php?uid=%d";

	/**
	 * A URL ending in ".php" has no query yet and gets "?"; any other gets "&". Example:
	 * ".../gameList.php" becomes ".../gameList.php?" followed by the client info, while
	 * ".../kf.php?uid=5" gets "&".
	 */
	public static String getExtraUrl(String url) {
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		if (url.endsWith(".php")) {
			sb.append("?");
		} else {
			sb.append("&");
		}
		sb.append(GameUtil.getClientInfo());
		return sb.toString();
	}

}
