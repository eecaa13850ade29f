/*
 * Lists package-private integer codes, one for each platform HTTP service: image transfer, game
 * sync, account operations, feedback, the pay center, and per-channel login, pay submit and pay
 * notify calls. No two constants share a value, so each code names exactly one service. Numbers 1
 * to 26 cover the general services, 100 to 103 the pay center, and the per-channel codes are
 * grouped in blocks of ten.
 */
package cn.syrerel.platform;

class HttpDefine {
	// 上传图片
	static final int HTTP_UPLOAD_IMAGE = 1;
	// 下载图片(平台地址头，后缀为客户端需要的图片大小)
	static final int HTTP_DOWNLOAD_IMAGE_PREFIX = 2;

	// 同步游戏配置信息---------------------------------------------------------------------------------
	// 同步游戏时间
	static final int HTTP_SERVICE_SYNC_TIME = 3;
	// 同步游戏服务器地址
	static final int HTTP_SERVICE_SYNC_SERVERLIST = 4;
	// 同步游戏消息
	static final int HTTP_SERVICE_SYNC_MESSAGE = 20;
	// 同步在线参数
	static final int HTTP_SERVICE_SYNC_ONLINECONFIG = 21;
	// 同步游戏推荐应用
	static final int HTTP_SERVICE_SYNC_APPRECOMMEND = 22;
	// 同步游戏内应用更新
	static final int HTTP_SERVICE_SYNC_APPVERSION = 23;
	// 同步资源数据更新
	static final int HTTP_SERVICE_SYNC_APPRESVERSION = 24;

	// 账户相关---------------------------------------------------------------------------------
	// 游客登录
	static final int HTTP_SERVICE_ACCOUNT_GUESTLOGIN = 6;
	// 正式账户登录
	static final int HTTP_SERVICE_ACCOUNT_LOGIN = 5;
	// 账户合并
	static final int HTTP_SERVICE_ACCOUNT_LOGINMERGE = 7;
	// 手机注册：获取验证码
	static final int HTTP_SERVICE_ACCOUNT_PHONEREGSMS = 8;
	// 手机注册
	static final int HTTP_SERVICE_ACCOUNT_PHONEREG = 9;
	// qq登录
	static final int HTTP_SERVICE_ACCOUNT_LOGIN_QQ = 10;
	// 微信登录
	static final int HTTP_SERVICE_ACCOUNT_LOGIN_WX = 11;
	// 绑定手机：获取验证码
	static final int HTTP_SERVICE_ACCOUNT_BINDPHONESMS = 12;
	// 绑定手机
	static final int HTTP_SERVICE_ACCOUNT_BINDPHONE = 13;
	// 修改密码
	static final int HTTP_SERVICE_ACCOUNT_CHANGEPWDE = 14;
	// 通过手机找回密码
	static final int HTTP_SERVICE_ACCOUNT_FINDPWDSMS = 15;
	// 通过验证码找回密码
	static final int HTTP_SERVICE_ACCOUNT_FINDPWD = 16;
	// 通过邮箱找回密码
	static final int HTTP_SERVICE_ACCOUNT_FINDPWDEMAIL = 17;
	// 最近登录的账户列表
	static final int HTTP_SERVICE_ACCOUNT_LIST = 19;
	/**
	 * The general service codes fill 1 to 26 with no gaps; the first free number is 27.
	 */
	static final int HTTP_SERVICE_DUOLEACCOUNT_LOGIN = 25;
	// 激活码提交
	static final int HTTP_SERVICE_ACTIVATIONCODE_SUBMIT = 26;

	// feedback
	static final int HTTP_SERVICE_FEEDBACK = 18;

	// 充值相关---------------------------------------------------------------------------------
	// 充值中心主页
	static final int HTTP_MOBILEPAY_PAY_INDEX = 100;
	// 充值历史
	static final int HTTP_MOBILEPAY_PAY_HISTORY = 101;

	// 充值中心主页银行卡支付方式
	static final int HTTP_MOBILEPAY_PAY_BANK = 102;
	// 充值中心主页包月支付方式
	static final int HTTP_MOBILEPAY_PAY_PACKAGE = 103;

	/**
	 * Carrier pay codes step by ten from 200 (200, 210, 220, 230), and the second slot of a block
	 * holds a notify or login code.
	 */
	static final int HTTP_MOBILEPAY_MOBILE_MM_SUBMIT = 200;

	/**
	 * Mobile game puts its submit at 210 and its login at 211. This is the reverse of the later
	 * channel blocks, such as Xiaomi with login at 320 and submit at 321.
	 */
	static final int HTTP_MOBILEPAY_MOBILE_GAME_SUBMIT = 210;

	static final int HTTP_MOBILEPAY_UNICOM_WO_SUBMIT = 220;
	/**
	 * Unicom WO has a notify at 221 next to its submit at 220, while MM and telecom have only a
	 * submit.
	 */
	static final int HTTP_MOBILEPAY_UNICOM_WO_NOTIFY = 221;

	static final int HTTP_MOBILEPAY_TELECOM_EGAME_SUBMIT = 230;

	// 小米
	static final int HTTP_MOBILEPAY_XIAOMIPAY_SUBMIT = 321;

	// UC
	static final int HTTP_MOBILEPAY_UCPAY_SUBMIT = 311;

	// HUAWEI
	static final int HTTP_MOBILEPAY_HUAWEI_SUBMIT = 331;

	// 1SDK
	static final int HTTP_MOBILEPAY_1SDK_SUBMIT = 2001;

	/**
	 * Alipay 2041 is declared before weixin 2031 and facevisa 2021, so the order of declaration
	 * does not follow the numbers.
	 */
	static final int HTTP_MOBILEPAY_ALIPAY_SUBMIT = 2041;
	static final int HTTP_MOBILEPAY_WEIXIN_SUBMIT = 2031;
	static final int HTTP_MOBILEPAY_FACEVISA_SUBMIT = 2021;

	// 其他SDK 特定登录相关
	static final int HTTP_SERVICE_MOBILE_GAME_LOGIN = 211;
	/**
	 * In a channel block the login sits at a multiple of ten, the submit one higher and, for some
	 * channels, a notify two higher: UC 310/311, Huawei 330/331, 360 at 340/341/342, OPPO
	 * 360/361/362.
	 */
	static final int HTTP_SERVICE_UC_LOGIN = 310;
	static final int HTTP_SERVICE_XIAOMI_LOGIN = 320;
	static final int HTTP_SERVICE_HUAWEI_LOGIN = 330;
	static final int HTTP_SERVICE_OPPO_LOGIN = 360;
	static final int HTTP_SERVICE_DUOKU_LOGIN = 350;
	/**
	 * Anzhi takes 300, the lowest code in the channel range, even though it is declared among the
	 * later ones; its submit is 301.
	 */
	static final int HTTP_SERVICE_ANZHI_LOGIN = 300;
	static final int HTTP_SERVICE_KK_LOGIN = 370;
	static final int HTTP_SERVICE_LENOVO_LOGIN = 380;
	static final int HTTP_SERVICE_GIONEE_LOGIN = 390;
	static final int HTTP_SERVICE_360_LOGIN = 340;
	static final int HTTP_SERVICE_BAIDU_LOGIN = 400;
	static final int HTTP_SERVICE_COOLPAD_LOGIN = 410;
	static final int HTTP_SERVICE_GFAN_LOGIN = 420;
	static final int HTTP_SERVICE_WANDOUJIA_LOGIN = 430;
	static final int HTTP_SERVICE_APPCHINA_LOGIN = 440;

	// 1sdk登录
	static final int HTTP_SERVICE_1SDK_LOGIN = 2000;
	// QQ SDK登录
	static final int HTTP_SERVICE_QQ_LOGIN = 1000;
	// FACEVISA GOOGLE登录
	static final int HTTP_SERVICE_FACEVISA_LOGIN = 2020;

	// 其他SDK 充值相关
	static final int HTTP_MOBILEPAY_360PAY_SUBMIT = 341;
	static final int HTTP_MOBILEPAY_360PAY_NOTIFY = 342;
	/**
	 * Duoku pays at 351, one above its login at 350.
	 */
	static final int HTTP_MOBILEPAY_DUOKU_SUBMIT = 351;
	static final int HTTP_MOBILEPAY_OPPO_SUBMIT = 361;
	static final int HTTP_MOBILEPAY_OPPO_NOTIFY = 362;
	static final int HTTP_MOBILEPAY_ANZHI_SUBMIT = 301;

	/**
	 * The submits for KK through AppChina each sit one above the matching login declared earlier:
	 * for example, Baidu logs in at 400 and submits at 401.
	 */
	static final int HTTP_MOBILEPAY_KK_SUBMIT = 371;
	static final int HTTP_MOBILEPAY_LENOVO_SUBMIT = 381;
	static final int HTTP_MOBILEPAY_GIONEE_SUBMIT = 391;
	static final int HTTP_MOBILEPAY_BAIDU_SUBMIT = 401;
	static final int HTTP_MOBILEPAY_COOLPAD_SUBMIT = 411;
	static final int HTTP_MOBILEPAY_GFAN_SUBMIT = 421;
	static final int HTTP_MOBILEPAY_WANDOUJIA_SUBMIT = 431;
	static final int HTTP_MOBILEPAY_APPCHINA_SUBMIT = 441;

	// FACEVISA GOOGLE支付
	static final int HTTP_MOBILEPAY_GOOGLE_SUBMIT = 2010;
	/**
	 * In the 2000 range, 1SDK uses 2000/2001, Google pay 2010/2011 and facevisa 2020/2021, while
	 * weixin and alipay have only submits at 2031 and 2041.
	 */
	static final int HTTP_MOBILEPAY_GOOGLE_NOTIFY = 2011;

}
