/*
 * Gathers the shared codes of the platform layer: login kinds, SDK channel IDs, result codes,
 * three request kinds with their CMD_ and DATA_ sub-codes, request parameter keys, web reply words
 * and a guest data file name. The class is final and its constructor is private, so code only
 * reads its static fields. Codes in different groups reuse the same small numbers, so a value
 * means nothing without knowing which group it came from.
 */
package cn.syrerel.platform;

public final class Constants {

	// 平台登录
	public final static int LOGIN_PLATFORM = 1;
	// 第三方登录，包括qq、微信(sina微博?)等
	public final static int LOGIN_THIRD = 2;
	// SDK
	public final static int SDK_NULL = 0x0000;
	/**
	 * The SDK IDs run from 0x0001 to 0x001b with no gaps, so the first free value after SDK_VIVO
	 * is 0x001c.
	 */
	public final static int SDK_MOBILE_MM = 0x0001;
	public final static int SDK_MOBILE_GAME = 0x0002;
	public final static int SDK_UNICOM_WO = 0x0003;
	public final static int SDK_TELECOM_EGAME = 0x0004;
	public final static int SDK_XIAOMI = 0x0005;
	public final static int SDK_UC = 0x0006;
	public final static int SDK_HUAWEI = 0x0007;
	public final static int SDK_OPPO = 0x0008;
	public final static int SDK_360 = 0x0009;
	public final static int SDK_DUOKU = 0x000a;
	public final static int SDK_91 = 0x000b;
	public final static int SDK_ANZHI = 0x000c;
	public final static int SDK_KY = 0x000d;
	public final static int SDK_KK = 0x000e;
	public final static int SDK_LENOVO = 0x000f;
	public final static int SDK_GIONEE = 0x0010;
	public final static int SDK_BAIDU = 0x0011;
	public final static int SDK_COOLPAD = 0x0012;
	public final static int SDK_GFAN = 0x0013;
	public final static int SDK_WANDOUJIA = 0x0014;
	public final static int SDK_APPCHINA = 0x0015;
	public final static int SDK_WECHAT = 0x0016;
	public final static int SDK_ALIPAY = 0x0017;
	public final static int SDK_UUC = 0x0018;
	public final static int SDK_SIKAI = 0x0019;
	public final static int SDK_BAIDUSINGLE = 0x001a;
	public final static int SDK_VIVO = 0x001b;

	/**
	 * These three sit apart at 0x0064 to 0x0066 (100 to 102). SDK_QQ holds the lowest of them even
	 * though it is declared second.
	 */
	public final static int SDK_1SDK = 0x0065;
	public final static int SDK_QQ = 0x0064;
	public final static int SDK_GOOGLE = 0x0066;
	// 执行结果
	public final static int SUCCESS = 0x0001;
	/**
	 * Result codes start at 0x0001, so 0 is not one of them. SUCCESS shares its number with
	 * SDK_MOBILE_MM, CMD_BIND_PHONE_SMS and DATA_ACCOUNT_LIST.
	 */
	public final static int FAILURE = 0x0002;
	public final static int TIMEOUT = 0x0003;
	public final static int ERROR = 0x0004;

	// 接口
	final static int REQUEST_LOGIN = 0x00000001; // 请求登录
	/**
	 * The request kinds are package-private, unlike the public CMD_ and DATA_ codes below, so only
	 * this package can see them.
	 */
	final static int REQUEST_DATA = 0x00000002; // 数据请求
	final static int REQUEST_CMD = 0x00000003; // 行为请求

	// 平台通信接口行为
	public final static int CMD_BIND_PHONE_SMS = 0x0001; // 绑定手机：获取验证码
	/**
	 * CMD_ codes run 0x0001 to 0x0008 and overlap the DATA_ codes: for example, 0x0002 is both
	 * CMD_BIND_PHONE and DATA_VERSION_UPDATE.
	 */
	public final static int CMD_BIND_PHONE = 0x0002; // 绑定手机：绑定手机
	public final static int CMD_FIND_PWD_SMS = 0x0003; // 通过手机找回密码
	public final static int CMD_FIND_PWD = 0x0004; // 通过验证码找回密码
	public final static int CMD_FIND_PWD_EMAIL = 0x0005; // 通过邮箱找回密码
	public final static int CMD_PHONE_REG_SMS = 0x0006; // 手机注册
	public final static int CMD_CHANGE_PWD = 0x0007; // 修改密码
	public final static int CMD_ACTIVATION_CODE = 0x0008; // 提交激活码

	// 平台通信接口数据
	public final static int DATA_ACCOUNT_LIST = 0x0001; // 最近登录的账户列表
	public final static int DATA_VERSION_UPDATE = 0x0002; // 版本更新
	public final static int DATA_SERVERLIST = 0x0003; // server list
	public final static int DATA_ONLINE_CONFIG = 0x0004; // online config
	public final static int DATA_APP_LIST = 0x0005; // app list
	public final static int DATA_MESSAGE = 0x0006; // message
	public final static int DATA_PAY_ORDERID = 0x0007; // SDK支付返回生成的流水号
	public final static int DATA_RES_VERSION = 0x0008; // 资源版本
	public final static int DATA_GOOGLEPAY_NOTIFY = 0x0009; // GOOGLE支付通知是否返回

	// 参数
	public final static String PARAM_UID = "uid";
	/**
	 * Each key is a fixed lower-case name, except tokenSecret, which is the only mixed-case one.
	 */
	public final static String PARAM_SID = "sid";
	public final static String PARAM_SESSION = "session";
	public final static String PARAM_TYPE = "type";
	public final static String PARAM_PASSWORD = "password";
	public final static String PARAM_TOKEN = "token";
	public final static String PARAM_TOKEN_SECRET = "tokenSecret";
	public final static String PARAM_OPENID = "openid";
	public final static String PARAM_PHONE = "phone";
	public final static String PARAM_CODE = "code";
	public final static String PARAM_ORDERCOUNT = "ordercount";
	public final static String PARAM_EMAIL = "email";
	public final static String PARAM_ISCHILD = "ischild";
	public final static String PARAM_FEE = "fee";
	public final static String PARAM_CHANNELID = "channelid";
	public final static String PARAM_CONSUMECODE = "consumecode";
	public final static String PARAM_PRODUCTID = "productid";
	public final static String PARAM_PACKAGEID = "packageid";

	final static String WEB_SUCCESS = "success";
	final static String WEB_FAILURE = "failure";

	final static String GUEST_DATA_FILE = "gdf.dt";

	/**
	 * It is empty and private, so no instance can be made.
	 */
	private Constants() {
	}
}
