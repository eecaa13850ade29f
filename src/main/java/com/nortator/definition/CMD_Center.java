/*
 * Holds the command codes and message shapes for traffic between the center server and game
 * servers. Main command 1 covers the list request and the list replies (info, type, kind, station,
 * server, finish), and main command 2 covers room registration, unregistration and online counts,
 * with SIZE constants giving each message's byte count.
 */
package com.nortator.definition;

import com.nortator.core.util.SizeOfC;

public class CMD_Center implements SizeOfC
{
	// 房间列表
	public static final int MDM_CS_SERVER_LIST		=1;
	public static final int SUB_CS_GET_SERVER_LIST	=1;							// 获取列表
	public static final int SUB_CS_LIST_INFO		=100;						// 列表信息
	public static final int SUB_CS_LIST_TYPE		=101;						// 种类列表
	public static final int SUB_CS_LIST_KIND		=102;						// 类型列表
	public static final int SUB_CS_LIST_STATION		=103;						// 站点列表
	public static final int SUB_CS_LIST_SERVER		=104;						// 房间列表
	public static final int SUB_CS_LIST_FINISH		=105;						// 完成列表

	class CMD_CS_ListInfo{
		/**
		 * Four 4-byte counts make 16; being a non-static inner class, it can only be created
		 * through a CMD_CS_ListInfo instance's enclosing CMD_Center.
		 */
		public static final int SIZE=16;
		public int dwTypeCount;												// 类型数目
		public int dwKindCount;												// 种类数目
		public int dwStationCount;											// 站点数目
		public int dwServerCount;											// 房间数目
	};

	public static final int MDM_CS_SERVER_MANAGER	=2;
	public static final int SUB_CS_REG_GAME_SERVER	=1;			// 注册房间
	public static final int SUB_CS_UNREG_GAME_SERVER=2;			// 注销房间
	public static final int SUB_CS_SERVER_ONLINE_COUNT=3;			// 在线人数数目

	// 注册房间
	class CMD_CS_RegGameServer{
		GlobalDef.tagGameServer GameServer;									// 房间信息
	};

	// 注销房间
	class CMD_CS_UnRegGameServer{
		/**
		 * Counts each ID as 2 bytes, 2+2=4, even though Java holds both in ints.
		 */
		public static final int SIZE=4;
		public int wKindID;													// 种类信息
		public int wServerID;												// 房间信息
	};

	// 在线人数数目
	class CMD_CS_ServerOnLineCount{
		/**
		 * 2-byte kind ID + 2-byte server ID + 4-byte online count = 8.
		 */
		public static final int SIZE=8;
		public int wKindID;													// 种类信息
		public int wServerID;												// 房间信息
		public int dwOnLineCount;											// 在线人数
	};
};
