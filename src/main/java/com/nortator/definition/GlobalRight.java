/*
 * Bit flags for a user's right word and a master's right word, plus static predicates that each
 * test one flag in an int. In a user's right word the low flags deny: a set bit forbids the
 * action, so those checks compare the masked value with zero. In a master's right word, and for
 * the high flags (match user, robot, lucky), a set bit grants or marks, so those checks test for
 * non-zero. Several user and master constants share a bit, so the meaning depends on which word is
 * passed in.
 */
package com.nortator.definition;

public class GlobalRight {

	/**
	 * The bit 0x0001 reads as a denial in a user's right word and as a permission in a master's
	 * right word; the pairs below for 0x0002 through 0x0010 follow the same rule.
	 */
	public final static int UR_CANNOT_PLAY = 0x0001; // 不能加入游戏
	public final static int UR_CAN_LIMIT_PLAY = 0x0001; // 可以禁止加入游戏
	public final static int UR_CANNOT_LOOKON = 0x0002; // 不能旁观游戏
	public final static int UR_CAN_LIMIT_LOOKON = 0x0002; // 可以禁止旁观游戏
	public final static int UR_CANNOT_WISPER = 0x0004; // 不能私聊
	public final static int UR_CAN_LIMIT_WISPER = 0x0004; // 可以禁止私聊
	public final static int UR_CANNOT_ROOM_CHAT = 0x0008; // 不能大厅聊天
	public final static int UR_CAN_LIMIT_ROOM_CHAT = 0x0008; // 可以禁止大厅聊天
	public final static int UR_CANNOT_GAME_CHAT = 0x0010; // 不能游戏聊天
	public final static int UR_CAN_LIMIT_GAME_CHAT = 0x0010; // 可以禁止游戏聊天
	public final static int UR_CAN_CUT_USER = 0x0020; // 可以踢人
	public final static int UR_CAN_FORBID_ACCOUNTS = 0x0040; // 可以封号
	public final static int UR_CAN_CONFINE_IP = 0x0080; // 可以限制IP
	public final static int UR_CAN_SEE_USER_IP = 0x0100; // 可以显目标用户IP
	public final static int UR_CAN_SEND_WARNING = 0x0200; // 可以发送警告
	public final static int UR_CAN_ISSUE_MESSAGE = 0x0400;// /< 可以调度信息
	public final static int UR_CAN_BIND_GAME = 0x0800;// /< 可以绑定游戏
	public final static int UR_CAN_BIND_GLOBAL = 0x1000;// /< 可以绑定全局
	public final static int UR_CAN_SERVER_OPTION = 0x2000; // 可以修改会员权限
	/**
	 * 0x20000000 is bit 29, the same bit as UR_LUCKY, so CanLucky and CanSetLucky both test this
	 * one bit.
	 */
	public static final int UR_CAN_LUCKY = 0x20000000;// 能让其他玩家当庄

	public static final int UR_MATCH_USER = (0x1 << 28);// 比赛用户
	public static final int UR_ROBOT = (0x1 << 30);// 机器人用户
	public static final int UR_LUCKY = (0x1 << 29);// 是当庄的资格
	static class CUserRight {

		/**
		 * Returns true only when the deny bit is clear: for lUserRight 0x0003 it gives false, as
		 * does CanLookon, while CanWisper gives true.
		 */
		public static boolean CanPlay(int lUserRight) {
			return (((lUserRight) & UR_CANNOT_PLAY) == 0);
		};

		public static boolean CanLookon(int lUserRight) {
			return (((lUserRight) & UR_CANNOT_LOOKON) == 0);
		};

		public static boolean CanWisper(int lUserRight) {
			return (((lUserRight) & UR_CANNOT_WISPER) == 0);
		};

		public static boolean CanRoomChat(int lUserRight) {
			return (((lUserRight) & UR_CANNOT_ROOM_CHAT) == 0);
		};

		public static boolean CanGameChat(int lUserRight) {
			return (((lUserRight) & UR_CANNOT_GAME_CHAT) == 0);
		};

		// 可以当庄
		public static boolean CanLucky(int lUserRight) {
			return ((lUserRight) & UR_CAN_LUCKY) != 0;
		};

		// 比赛用户
		public static boolean IsMatchUser(int lUserRight) {
			return ((lUserRight) & UR_MATCH_USER) != 0;
		};

		// 机器人
		public static boolean IsRobot(int lUserRight) {
			return ((lUserRight) & UR_ROBOT) != 0;
		};

		/**
		 * Expects a master's right word; with 0x0001 set it returns true, the opposite of what
		 * CanPlay returns for the same value.
		 */
		public static boolean CanLimitPlay(int lMasterRight) {
			return (((lMasterRight) & UR_CAN_LIMIT_PLAY) != 0);
		};

		public static boolean CanLimitLookon(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_LIMIT_LOOKON) != 0;
		};

		public static boolean CanLimitWisper(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_LIMIT_WISPER) != 0;
		};

		public static boolean CanLimitRoomChat(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_LIMIT_ROOM_CHAT) != 0;
		};

		public static boolean CanLimitGameChat(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_LIMIT_GAME_CHAT) != 0;
		};

		public static boolean CanCutUser(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_CUT_USER) != 0;
		};

		public static boolean CanForbidAccounts(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_FORBID_ACCOUNTS) != 0;
		};

		public static boolean CanConfineIP(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_CONFINE_IP) != 0;
		};

		public static boolean CanSeeUserIP(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_SEE_USER_IP) != 0;
		};

		public static boolean CanIssueMessage(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_ISSUE_MESSAGE) != 0;
		};

		public static boolean CanSendWarning(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_SEND_WARNING) != 0;
		};

		public static boolean CanBindGame(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_BIND_GAME) != 0;
		};

		public static boolean CanBindGlobal(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_BIND_GLOBAL) != 0;
		};

		public static boolean CanServerOption(int lMasterRight) {
			return ((lMasterRight) & UR_CAN_SERVER_OPTION) != 0;
		};

		/**
		 * Same bit test as CanLucky, applied to a master's right word.
		 */
		public static boolean CanSetLucky(int lMasterRight) {
			return (((lMasterRight) & UR_CAN_LUCKY) != 0);
		}
	}
}
