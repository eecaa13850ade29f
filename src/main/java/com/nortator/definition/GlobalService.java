package com.nortator.definition;

/**
 * Service-side limit flags, database names and server configuration structs.
 */
public class GlobalService {

	// 枚举定义

	public final static int GAME_LIMIT_MASK_SCORE_LEAST = 0x0001; // 最少积分限制
	/**
	 * Bits for dwGameLimitMask, each paired with one limit field of tagGameServiceOption in the
	 * same order. For example, 0x0005 selects lScoreLeast and lGoldLeast.
	 */
	public final static int GAME_LIMIT_MASK_SCORE_MOST = 0x0002;// ///< 最多积分限制
	public final static int GAME_LIMIT_MASK_GOLD_LEAST = 0x0004;// ///<
																// 最少金币限制
	public final static int GAME_LIMIT_MASK_GOLD_MOST = 0x0008;// /<
																// 最大金币限制
	public final static int GAME_LIMIT_MASK_BEAUTY_LEAST = 0x0010; // /< 最少魅力限制
	public final static int GAME_LIMIT_MASK_BEAUTY_MOST = 0x0020;// ///<
																// 最大魅力限制

	// 数据库信息

	public static final String szGameUserDB = "QPUserDB"; // 企业数据库
	public static final String szTableAccounts = "UserAccounts"; // 玩家权限信息表
	public static final String szTableScore = "GameScore"; // 游戏积分与游戏币表

	public static final String szTreasureDB = "QPGameDB"; // 游戏服务器库
	public static final String szServerInfoDB = "QPServerInfoDB"; // 大厅服务器信息库

	// 配置类型

	class tagDataBaseInfo {
		// 变量定义
		public String szDataBaseUser; // 用户名称
		public String szDataBasePass; // 用户密码
		public String szDataBaseName; // 数据库名
		public int wDataBasePort; // 连接端口
		/**
		 * The address is held as a 32-bit int, not as text.
		 */
		public int dwDataBaseAddr; // 连接地址
	};

	/**
	 * Not static, so instances need an enclosing GlobalService object.
	 */
	class tagGameServiceAttrib {
		// 内核属性
		public int wKindID; // 挂接类型
		public int wChairCount; // 椅子数目
		public int wSupporType; // 支持类型

		// 版本信息
		public int dwServerVersion; // 游戏版本
		public int dwMaxClientVersion;
		public int dwLessClientVersion;

		// 字符描述
		public String szKindName; // 游戏名字
		public String szDataBaseName; // 库名字
		public String szDescription; // 描述消息
		public String szClientModuleName; // 模块名字
		public String szServerModuleName; // 模块名字
	}

	/**
	 * typedef struct { //游戏属性 WORD wKindID; //类型标识 WORD wTableCount; //桌子数目 WORD
	 * wServerType; //房间类型 DWORD dwVideoServerAddr; //视频服务器地址 WORD wStationID; //站点标识 WORD
	 * wServerID; //房间标识 DWORD dwServerAddr; //房间地址 //房间属性 WORD wSortID; //排序标识
	 * WORD wKindID; //挂接类型 WORD wServerPort; //房间端口 WORD wMaxConnect; //最大连接 WORD
	 * wServerType; //房间类型 char szServerName[SERVER_LEN]; //房间名称 BYTE
	 * cbControlStart; //开始模式 DWORD dwUserRight; //进入权限 DWORD lMatchDraw; //匹配数量
	 * LONG lCellScore; //游戏底分 LONG lGoldMost; //金币封顶 WORD wTableCount; //桌子数目 WORD
	 * wVideoServerPort; //WORD wStationID; //站点标识 WORD wServerID; //房间标识 BYTE
	 * cbServerAttribute; //属性变化 BYTE cbRoomMode; //房间模式 char
	 * szGameRoomRule[64]; char szGameRoomName[32]; tagOptionBuffer
	 * OptionBuffer; //配置信息
	 * 
	 * 游戏j额外配置项 DWORD dwGameLimitMask; // 0x0001 游戏最小积分 LONG lScoreLeast; //
	 * 0x0002 游戏最多积分 LONG lScoreMost; // 0x0004 游戏最小金币 LONG lGoldLeast; //
	 * 0x0008 游戏最多金币 LONG lGoldMost; // 0x0010 游戏最少魅力 LONG lBeautyLeast; //
	 * 0x0020 游戏最多魅力 LONG lBeautyMost; // BYTE LimitContiWin; // 控制连赢局数 int
	 * dwServerAddr; //房间地址
	 * 
	 * } tagGameServiceOption;
	 */
	class tagGameServiceOption {
		public int wKindID; // 类型标识
		public int wTableCount; // 桌子数目
		public int wServerType; // 房间类型
		public int wStationID; // 站点标识
		public int wServerID; // 房间标识
		public int wServerPort; // 房间端口
		public String szGameRoomName;
		public short cbControlStart; // 开始模式
		public int dwUserRight; // 进入权限
		public int lMatchDraw; // 匹配数量
		public int lCellScore; // 游戏底分
		public int wMaxConnect; // 最大连接
		public int dwServerAddr; // 房间地址
		GlobalDef.tagOptionBuffer OptionBuffer; // 配置信息
		/**
		 * Combines GAME_LIMIT_MASK_* bits. The six limit fields below follow bit order from 0x0001
		 * to 0x0020.
		 */
		public int dwGameLimitMask; // 游戏限制掩码
		public int lScoreLeast; // 0x0001 游戏最小积分
		public int lScoreMost; // 0x0002 游戏最多积分
		public int lGoldLeast; // 0x0004 游戏最小金币
		public int lGoldMost; // 0x0008 游戏最多金币
		public int lBeautyLeast; // 0x0010 游戏最少魅力
		public int lBeautyMost; // 0x0020 游戏最多魅力
		public short cbRoomMode;
		public String szGameRoomRule; // 64
		public short cbLimitDraw; // 限制赢局数
		public int wVideoServerPort;
		public int dwVideoServerAddr;
	}

}
