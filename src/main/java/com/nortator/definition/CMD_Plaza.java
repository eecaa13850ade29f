/*
 * Defines the hall-side protocol: the packed version word, main and sub command codes, logon error
 * codes, and one class per message. Most classes are plain field holders; a few carry their own
 * codec, where create, createFromBuf and read decode an incoming ByteBuffer field by field from
 * its current position and serialize writes an outgoing message into a buffer supplied by the
 * caller. The decoders advance the position by exactly the bytes they consume, so records can be
 * decoded back to back from one buffer. Strings travel as fixed-width byte fields, decoded through
 * StringUtil and written through ByteBufferUtil.
 */
package com.nortator.definition;

import android.util.Log;

import com.nortator.core.util.ByteBufferUtil;
import com.nortator.core.util.SizeOfC;
import cn.pelletia.nanive.crossplatform.StringUtil;
import com.nortator.game.client.RuntimeData;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CMD_Plaza implements SizeOfC
{
	/**
	 * Tag for the debug lines written by the print helpers, which only log when
	 * RuntimeData.LOG_ENABLE is set.
	 */
	private static final String TAG = "CommonTag";
	// 低16位为l, 高16位为h
	public static final int MAKELONG(int l, int h){
		// Both halves are masked to 16 bits before combining, which drops sign extension and
		// overflow: MAKELONG(-1, 0) gives 0x0000FFFF = 65535, not -1.
		return (0xFFFF & l)|((0xFFFF & h) << 16);

	}
	public static final int  MAX_INFORDAT = 256;

	public static final short	VER_PLAZA_HIGH					=12;
	public static final short	VER_PLAZA_LOW					=12;
	/**
	 * With both halves 12 this is 12 | (12 << 16) = 0x000C000C = 786444; changing either half
	 * changes the packed word.
	 */
	public static final int	VER_PLAZA_FRAME					=MAKELONG(VER_PLAZA_LOW,VER_PLAZA_HIGH);

	//////////////////////////////////////////////////////////////////////////////////
	//命令码定义

	public static final int MDM_GP_LOGON					=1;									//广场登录

	//登录模式
	public static final int SUB_GP_LOGON_ACCOUNTS			=1;									//帐号登录
	public static final int SUB_GP_LOGON_USERID				=2;									//I D 登录
	public static final int SUB_GP_REGISTER_ACCOUNTS		=3;									//注册用户

	//登录结果
	public static final int SUB_GP_LOGON_SUCCESS			=100;								//登录成功
	public static final int SUB_GP_LOGON_ERROR				=101;								//登录失败
	public static final int SUB_GP_LOGON_FINISH				=102;								//登录完成
	public static final int SUB_GP_BOX_LOGON_SUCESS        =210;	//保险箱登陆
	/**
	 * Sub codes are unique only within one main command: 100 is logon success under MDM_GP_LOGON,
	 * the type list under this command and the version notice under MDM_GP_SYSTEM, so a dispatcher
	 * must match the main code before the sub code.
	 */
	public static final int MDM_GP_SERVER_LIST				=2;									//列表信息

	//列表信息
	public static final int SUB_GP_LIST_TYPE				=100;								//类型列表
	public static final int SUB_GP_LIST_KIND				=101;								//种类列表
	public static final int SUB_GP_LIST_STATION				=102;								//站点列表
	public static final int SUB_GP_LIST_SERVER				=103;								//房间列表
	public static final int SUB_GP_LIST_FINISH				=104;								//发送完成
	public static final int SUB_GP_LIST_CONFIG				=105;								//列表配置
	public static final int SUB_GP_LIST_PROCESS				=106;								//列表进程
	public static final int SUB_GP_LIST_UPDATE				=107;								//列表更新
	public static final int SUB_GP_LIST_SERVERINFO			=108;								//房间信息
	public static final int SUB_GP_LIST_SERVERINFOEX		=109;								//房间信息
	public static final int SUB_GP_LIST_DOMAIN				=110;								//域名列表
	public static final int SUB_GP_LIST_SERVERINFO2			=111;								//房间信息

	/**
	 * The match lists continue this command's numbering at 120 to 125, as station and server
	 * pairs.
	 */
	public static final int SUB_GP_LIST_MATCH_STATION 		= 120;							    // 嘉奖赛站点列表
	public static final int SUB_GP_LIST_MATCH_SERVER  		= 121;							    // 嘉奖赛房间列表
	public static final int SUB_GP_LIST_CHALLENGE_STATION 	= 122;							    // 挑战赛站点列表
	public static final int SUB_GP_LIST_CHALLENGE_SERVER	= 123;								// 挑战赛房间列表
	public static final int SUB_GP_LIST_WEEKMATCH_STATION	= 124;								// 周末赛站点列表
	public static final int SUB_GP_LIST_WEEKMATCH_SERVER	= 125;								// 周末赛房间列表

	//系统信息
	public static final int MDM_GP_SYSTEM					=3;									//系统命令
	public static final int SUB_GP_VERSION					=100;								//版本通知
	public static final int SUB_GP_SYS_MESSAGE				=102;								//系统消息	
	public static final int SUB_GP_AUTOUPDATE				=104;								//自动升级
	/**
	 * Declared out of numeric order; the sub codes under MDM_GP_SYSTEM are 100, 102, 103 and 104.
	 */
	public static final int SUB_GP_MESSAGEBOX				=103;								//消息提示
	//辅助信息
	public static final int MDM_GP_AUXI						=4;									//辅助信息
	/**
	 * Under the auxiliary command the request codes fall in 100 to 120, while the names ending in
	 * _R use 208 to 216 and pair by name with a request, e.g. SUB_GP_TRAN_GOLD 109 with
	 * SUB_GP_TRAN_GOLD_R 211.
	 */
	public static final int SUB_GP_PLAYER_INFOR				=100;									
	public static final int SUB_GP_LOCK_LOCAL				=103;									
	public static final int SUB_GP_LOCKLOCAL_R              =208;									
	public static final int SUB_GP_INTRODUCER_R				=209;									
	public static final int SUB_GP_TRAN_GOLD				=109;									
	public static final int SUB_GP_TRAN_GOLD_R				=211;									
	public static final int SUB_GP_BOX_LOGON				=107;									
	public static final int SUB_GP_CHANGEUSERINFO			=108;									
	public static final int SUB_GP_TRAN_RECORD				=110;									
	public static final int SUB_GP_TRAN_RECORD_R			=212;									
	public static final int SUB_GP_INCOME					=111;									
	public static final int SUB_GP_INCOME_R					=213;									
	public static final int SUB_GP_szTRAN_GOLD				=112;									
	public static final int SUB_GP_SET_GET_PWD				=105;									
	public static final int SUB_GP_CHANGE_PWD				=101;									
	public static final int SUB_GP_GET_PWD					=104;									
	public static final int SUB_GP_REQUEST_INTRUDCER		=106;									
	public static final int SUB_GP_szINCOME					=113;									
	public static final int SUB_GP_MEMBER					=114;									
	public static final int SUB_GP_MEMBER_R					=214;									
	public static final int SUB_GP_ASK_NAME					=115;									
	public static final int SUB_GP_ASK_GOLD					=116;									
	public static final int SUB_GP_ASK_SCORE				=118;									
	public static final int SUB_GP_TRAN_GAMEGOLD			=117;									
	public static final int SUB_GP_GOLD_TO_SCORE			=119;									
	public static final int SUB_GP_GOLD_TO_SCORE_R			=215;									
	public static final int SUB_GP_SCORE_TO_GOLD			=120;									
	public static final int SUB_GP_SCORE_TO_GOLD_R			=216;									

	public static final int SUB_GP_ASK_UPDATE				=202;									
	
	public static final int SUB_SP_SYSTEM_MSG				=101;									
	//////////////////////////////////////////////////////////////////////////////////
	//错误代码

	public static final int ERC_GP_LOGON_SUCCESS=0;					//登录成功
	public static final int ERC_GP_ACCOUNTS_NOT_EXIST=1;	//帐号不存在
	public static final int ERC_GP_LONG_NULLITY=2;					//帐号被冻结
	public static final int ERC_GP_PASSWORD_ERCOR=3;				//密码错误

	//////////////////////////////////////////////////////////////////////////////////
	//登录信息

	//登录失败
	public static class CMD_GP_LogonError
	{
		//变量定义
		public static final int SIZE=4+128;
		public int lErrorCode; //错误代码
		public String szErrorDescribe; //错误消息

		/**
		 * Reads a 4-byte error code, then a fixed 128-byte text field decoded as GB2312, 132 bytes
		 * in all, which equals SIZE. With fewer than 128 bytes left after the code, get(byte[])
		 * throws BufferUnderflowException, and by then the code has already been consumed.
		 */
		public static CMD_GP_LogonError create(ByteBuffer message, int size) {
			CMD_GP_LogonError error = new CMD_GP_LogonError();
			error.lErrorCode=message.getInt();
			byte[] buf = new byte[128];
			message.get(buf);
			error.szErrorDescribe=StringUtil.getString_ENCODING_GB2312(buf);
			return error;
		}
	};


	
	public static class IMServerInfo
	{
		/**
		 * SIZE 16 matches the layout decoded in CMD_GP_LogonSuccess.createFromBuf: a 2-byte ID,
		 * three 4-byte ints and a 2-byte port.
		 */
		public static final int SIZE=16;
		//结构体定义
		public int	   wServerID;		                                //索引值
		public int	   dwOnLineCount;                                   //房间人数
		public int     dwMaxOnLineCount;								    // 人数上限
		public int     dwIMServerIP;									//IM服务器IP
		public int     wIMPort;											// IM服务器端口
	};
	
	//登录成功
	public static class CMD_GP_LogonSuccess
	{
		//变量定义
		public static final int SIZE=55;
		public int dwUserID; //用户 I D
		public int iBeauty;		//  靓号
		public long iGold;
		public int islocklocal ;	//	1：以锁帐号	
		public short cbGender; //用户性别
		public int wFaceID ; //头像索引

		public int dwGroupID ; //社团索引
		public int dwUserRight; //用户权限
		public int dwMasterRight; //管理权限
		public int dwExperience ;

		public short cbMember ;	//	是否是vip
		/**
		 * Read with getLong, so its 8 bytes are taken as an integer, not a floating-point value.
		 */
		public long dbMemberOverTime ;
		public int gametime ;
		public short cbFaceEnable;   //0标示 只可用小头像    1标示可用大头像
		/**
		 * Always two slots; a bare instance holds two nulls until createFromBuf fills both.
		 */
		public IMServerInfo serverinfo[] = new IMServerInfo[2];  // IM服务的信息

		public int dwUserFaceServerAddr ;            // 大头像服务器地址
		public int wUserFaceServerPort  ;            // 大头像服务器端口号

		/**
		 * Decodes in wire order, which differs from declaration order: gender and member bytes,
		 * face ID, user ID, group, experience, both rights, face-server address and port, lock
		 * flag, gold, beauty number, game time, face flag and member expiry, then two IM server
		 * entries. The user block takes 1+1+2+4+16+4+2+4+8+4+4+1+8 = 59 bytes and each server
		 * entry 16, so 91 bytes are consumed.
		 */
		public static CMD_GP_LogonSuccess createFromBuf(ByteBuffer buf, int stype)
		{
			CMD_GP_LogonSuccess ls = new CMD_GP_LogonSuccess();
			// get() returns a signed byte, so a wire value above 127 arrives negative, e.g. 0xFF
			// becomes -1.
			ls.cbGender = buf.get();
			ls.cbMember = buf.get();
			ls.wFaceID = buf.getShort();
			ls.dwUserID = buf.getInt();

			ls.dwGroupID = buf.getInt();
			ls.dwExperience = buf.getInt();
			ls.dwUserRight = buf.getInt();
			ls.dwMasterRight = buf.getInt();
			
			ls.dwUserFaceServerAddr = buf.getInt();
			// getShort is sign-extended into the int field, so a port of 50000 arrives as -15536;
			// 0xFFFF & the field recovers 50000.
			ls.wUserFaceServerPort = buf.getShort();

			ls.islocklocal = buf.getInt();
			ls.iGold = buf.getLong();
			ls.iBeauty = buf.getInt();
			ls.gametime = buf.getInt();
			ls.cbFaceEnable = buf.get();
			ls.dbMemberOverTime = buf.getLong();
			
			IMServerInfo serverInfo = new IMServerInfo();
			serverInfo.wServerID = buf.getShort();
			serverInfo.dwOnLineCount = buf.getInt();
			serverInfo.dwMaxOnLineCount = buf.getInt();
			serverInfo.dwIMServerIP = buf.getInt();
			serverInfo.wIMPort = buf.getShort();			
			ls.serverinfo[0] = serverInfo;
						
			IMServerInfo serverInfo1 = new IMServerInfo();
			serverInfo1.wServerID = buf.getShort();
			serverInfo1.dwOnLineCount = buf.getInt();
			serverInfo1.dwMaxOnLineCount = buf.getInt();
			serverInfo1.dwIMServerIP = buf.getInt();
			serverInfo1.wIMPort = buf.getShort();			
			ls.serverinfo[1] = serverInfo1;
			
			return ls;
		}
	};

	//升级提示
	public static class CMD_GP_Version
	{
		//变量定义
		
		public short bNewVersion; 	//新版本标志
		public short bAllowConnect; 	//运行连接标志
	};

	//域名映射
	public static class CMD_GP_ServerInfo2
	{
		//变量定义
		
		public int wKindID; 	//种类索引
		public int wServerID; 	//房间索引
		public int wDomainID; 	//域名索引
		public static final int SIZE=3*2;
		/**
		 * Reads three 2-byte IDs, 6 bytes as in SIZE, in the order kind, server, domain, then logs
		 * them if logging is on; the log line prints DomainID before ServerID.
		 */
		public static CMD_GP_ServerInfo2 read(ByteBuffer buffer) {
			CMD_GP_ServerInfo2 result=new CMD_GP_ServerInfo2();
			result.wKindID=buffer.getShort();
			result.wServerID=buffer.getShort();
			result.wDomainID=buffer.getShort();
			result.print();
			return result;
		}
		private void print(){
			if(RuntimeData.LOG_ENABLE){
				Log.d(TAG, String.format("域名映射:KindID=%d,DomainID=%d,ServerID=%d", wKindID,wDomainID,wServerID));
			}
		}
	};

	//域名命令
	public static class CMD_GP_Domain
	{
		//变量定义
		
		public int wDomainID; 	//域名索引
		public int wDomainLen; 	//域名长度
		public String szDomain; 	//域名名称
		public static final int DOMAIN_LEN=256;
		public static final int SIZE=4+DOMAIN_LEN;
		/**
		 * Always consumes 2+2+256 = 260 bytes (SIZE) whatever wDomainLen holds, and decodes the
		 * name from the whole 256-byte field.
		 */
		public static CMD_GP_Domain read(ByteBuffer buffer) {
			CMD_GP_Domain result=new CMD_GP_Domain();
			result.wDomainID=buffer.getShort();
			result.wDomainLen=buffer.getShort();
			byte[] temp=new byte[DOMAIN_LEN];
			buffer.get(temp);
			result.szDomain=StringUtil.getString(temp);
			result.print();
			return result;
		}
		private void print(){
			if(RuntimeData.LOG_ENABLE){
				Log.d(TAG, String.format("域名名称 %s DomainID=%d", szDomain,wDomainID));
			}
		}
	};

	//房间域名
	public static class CMD_GP_ServerInfoEx
	{
		//变量定义
		
		public int wServerID; 	//房间索引
		public String szDomain; 	//域名名称
		public static final int DOMAIN_LEN=51;
		public static CMD_GP_ServerInfoEx read(ByteBuffer buffer,int size) {
			// Each record takes a 2-byte server ID plus a 51-byte name field, 53 bytes in all.
			CMD_GP_ServerInfoEx result=new CMD_GP_ServerInfoEx();
			result.wServerID=buffer.getShort();
			byte temp[] = new byte[DOMAIN_LEN];
			buffer.get(temp);
			result.szDomain=StringUtil.getString(temp);
			return result;
		}
	};

	//列表配置
	public static class CMD_GP_ListConfig
	{
		/**
		 * SIZE counts the flag as one byte even though it is held in a short.
		 */
		public static final int SIZE=1;
		//变量定义
		
		public short bShowOnLineCount; 	//显示人数
	};

	//列表更新
	public static class CMD_GP_UpdateList
	{
		//变量定义
		
		public int wKindID; 						//类型索引
		public int wStationID; 					//站点索引
		public static final int SIZE=4;
		/**
		 * Writes 4 bytes, as in SIZE; each int is cast to short, keeping only its low 16 bits, so
		 * a value of 70000 goes out as 4464.
		 */
		public void serialize(ByteBuffer buf) {
			buf.putShort((short) wKindID);
			buf.putShort((short) wStationID);
		}
	};

	//更新提示
	public static class CMD_GP_AutoUpdate
	{
		//变量定义
		public int dwAutoUpdateIP[] = new int[10];	//升级地址
		
		
	};

	//注册帐号
	public static class CMD_GP_RegisterAccounts
	{
		public int dwPlazaVersion;
		public short byRequestAutoUpdate;
		public String szMD5;
		public String szAccounts;
		public String szPassWord;
		public String TuiJieRen;
		public String WenTi; //问题
		public String DaAn; // 答案
		public String NianLing; //年龄
		public String ShengGao;
		public String XueLi;
		public String XingZuo ; //星座
		public String XueXing; //血型
		public String ZiYe ; //职业
		public String QQ;
		public String ShuoMing ; //说明
		public short cbGender;		//用户性别
		public String NickName ; // 昵称
		public String Mobile ;
		public String szLocalMac ;
		public String Chenshi;
		public String Sheng ;
		public String DiQu ;
		public String E_MAIL ;
		
		/**
		 * Writes in a fixed sequence that differs from declaration order: the version int and
		 * update byte, then the strings with the byte counts passed as the helper's third
		 * argument, with Chenshi, Sheng and DiQu placed before E_MAIL and QQ. Gender goes out as
		 * one byte after ShuoMing, then NickName through the overload that names GB2312, while the
		 * other strings use the overload without a charset, and Mobile and the local MAC come
		 * last.
		 */
		public void serialize(ByteBuffer cbBuffer) {
			cbBuffer.putInt(dwPlazaVersion);
			// The cast keeps only the low 8 bits of the short; the same holds for cbGender below.
			cbBuffer.put((byte) byRequestAutoUpdate);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, szMD5, 33);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, szAccounts, 33);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, szPassWord, 34);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, TuiJieRen, 33);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, WenTi, 21);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, DaAn, 21);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, NianLing, 4);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, ShengGao, 4);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, XueLi, 7);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, XingZuo, 9);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, XueXing, 7);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, ZiYe, 31);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, Chenshi, 21);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, Sheng, 21);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, DiQu, 21);			
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, E_MAIL, 31);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, QQ, 14);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, ShuoMing, 201);
			cbBuffer.put((byte) cbGender);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, NickName, 33,"GB2312");
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, Mobile, 12);
			ByteBufferUtil.putStringToByteBuffer(cbBuffer, szLocalMac, 20);
		};
	};
	public static class CMD_GP_LogonByAccounts
	{
		//变量定义
		public static final int SIZE=156;
		public int dwPlazaVersion;							//广场版本
		public short byRequestAutoUpdate;                         //自动更新客户端广场游戏图标
		public String szMD5;
		//用户密码
		public byte[] szPassWord;
		public String szRealityPass;
		public String szAccounts; //登录帐号
		public String szLocalMac;
		
		public void serialize(ByteBuffer buffer) {
				// The start position is kept so the password slot can be placed relative to it.
				int oldposition=buffer.position(); 
				buffer.putInt(dwPlazaVersion);
				buffer.put((byte) byRequestAutoUpdate);
				// 33 zero bytes fill the slot between the update byte and the account name.
				buffer.put(new byte[33]);
				ByteBufferUtil.putStringToByteBuffer(buffer, szAccounts, 32,"GB2312");				
				((Buffer) buffer).position(oldposition+4+1+33+32);
				// The position was just reset to start+4+1+33+32 = start+70, so the password
				// begins at that fixed offset however many bytes the account helper wrote;
				// szPassWord goes in as raw bytes, unchanged.
				buffer.put(szPassWord);	
				// getBytes() uses the platform default charset and adds no padding, so the next
				// field's start comes from the absolute seek that follows, not from this write's
				// length; a null szRealityPass throws NullPointerException.
				buffer.put(szRealityPass.getBytes());
				((Buffer) buffer).position(136);
				// The MAC is written at absolute position 136 and the position then jumps to
				// absolute 156 (SIZE), leaving it the 20 bytes between them; these offsets match
				// the struct only when serialize starts at position 0. The seeks go through
				// Buffer, so they bind to Buffer.position(int) rather than the ByteBuffer override
				// that newer Java versions declare.
				buffer.put(szLocalMac.getBytes());				
				((Buffer) buffer).position(156);
		}

	};

	//ID登录
	public static class CMD_GP_LogonByUserID
	{
		//变量定义
		
		public int dwPlazaVersion;		//广场版本
		
		//登录信息
		public int dwUserID;			//用户 I D
		public String szPassWord; //登录密码
	};

	//修改密码
	public static class CMD_GP_ChangePWD
	{
		//变量定义
		
		public int dwUserID; //用户 I D
		char szOldPassword;   //原来密码
		char szNewPassword;   //新密码
	};
	public static class CMD_SP_ChangePWD
	{
		//变量定义
		
		public int dwUserID; //用户 I D
		public short flag;   //成功或失败
	};

	//个人信息
	public static class CMD_SP_MyInfor
	{
		//变量定义		
		public int dwUserID; //用户 I D
		public String szMobileTel; //手机
		public String szQQ;	//QQ
		public int iStature;//身高
		public int iAge;//	年龄
		public String szBloodType;//	血型
		public String szConstellation;// 星座
		public String szProvince; // 省份
		public String szCity ;		//	城市
		public String szArea ;		//地区
		public String szReadme ;  //说明
		public String szE_Mail ;
		public String szDiploma ;			//学历
		public String szEmployment ;	//职业

	};
	//用户信息1
	public static class UserInfomation
	{
		/**
		 * Pairs a user record with that user's profile; neither is set here, so both start null.
		 */
		public GlobalDef.tagUserData userdata;
		public  CMD_SP_PlayerInfor userInfor;
		
	};
	//用户信息
	public static class CMD_SP_PlayerInfor
	{
		//变量定义
		
		public int dwUserID; //用户 I D
		public int iStature;//	身高
		public int iAge;//	年龄
		public String szBloodType;//	血型
		public String szConstellation;// 星座

		public String szProvince; // 省份
		public String szCity ;		//	城市
		public String szArea ;		//地区
		public String szReadme ;  //说明
		public String szE_Mail ;
		public String szDiploma ;			//学历
		public String szEmployment ;	//职业
		public String szQQ;	//QQ
	};


	//查看用户
	public static class CMD_GP_PlayerInfor
	{
		public int dwUserID; 								//用户 I D
	};


	public static class CMD_GP_ChangeUserInfo
	{
		// 用户 I D 
		public int dwUserID;
		// 密码 
		public String szPassWord;
		// 昵称  
		public String szNickName;
		// 身高 
		int iStature;
		// 年龄  
		int iAge;
		// 血型  
		public String szBloodType;
		// 星座  
		public String szConstellation;
		// 省份  
		public String szProvince;
		// 城市  
		public String szCity;
		// 地区  
		public String szArea;
		// 说明  
		public String szReadMe;

		// eMail
		public String szeMail;
		// 学历  
		public String szDiploma;
		// 职业   
		public String szEmployment;
		// 性别  
		public short cbGender;
		// 手机  
		char szMobileTel;
		// qq  
		public String szQQ;		
	};

	public static class CMD_GP_Introducers
	{
		public int startFlag;  //	0表示没有推荐人, 1表示有
		public short num;   //对应onetuijianren的记录数
		/**
		 * Ten slots, each null until a record is stored.
		 */
		public oneTuijianrenRecord onetuijianren[]= new oneTuijianrenRecord[10];
	};
	public static class oneTuijianrenRecord
	{
		public int jiesuan; //结算系数
		public String szAccounts;		//被推荐人
		public int UserID;  //被推荐人ID
		public int gametime;  //游戏局数
		public short jiesuaned;  //是否已经结算
		public String  regData;  //注册日期
	};
	public static class CMD_GP_RequestIntroducer
	{
		
		public int dwUserID;
		int FLAG;//无效内容
	};

	public static class CMD_GP_TranGoldRecord
	{
		
		public int dwUserID;
		public String szPassWord;
	};
	public static class CMD_GP_TranGoldRecordR
	{
		public short num;   //对应oneTranRecord 
		/**
		 * Ten slots, each null until a record is stored.
		 */
		public oneTranRecord onetranrecord[]= new oneTranRecord[10];
	};
	public static class oneTranRecord
	{
		public long trangold; //转账金额
		public String szAccounts;		//转过来的	
		public String szToAccounts; //自己
		public String tranData;
	};

	public static class CMD_GP_InCome
	{
		public int dwUserID;
		public String szPassWord;
		public String szCardNo;
	};
	public static class CMD_GP_szInCome
	{
		public String szAccounts;
		public String szPassWord;
		public String szCardNo;
	};
	public static class CMD_GP_InCome_R
	{
		public long gold; //转账金额
	};
	public static class CMD_GP_BuyMember
	{
		public int dwUserID;
		public String szPassWord;
	};
	public static class CMD_GP_BuyMember_R
	{
		public long memberdata;
		public long gold;
	};
	public static class CMD_GP_TranGold
	{	public int dwUserID;
		public String szPassWord;
		public String szLocalMac;
		public int dwClientIP;
		public int dwOtherUserID;
		public long gold;
		public String szPassWord2;
	};
	public static class CMD_GP_TranGold_R
	{
		public long gold; //转账金额
	};
	public static class CMD_GP_szTranGold
	{
		public String szAccounts;
		public String szPassWord;
		public String szOtherAccounts;
		public long gold;
	};

	public static class CMD_GP_TranGoldToScore
	{
		public int wKindID;
		public int dwUserID;
		public long lGetScore; //转账金额
		public long lUseGold;
	};
	public static class CMD_GP_TranGoldToScoreR
	{
		public int wKindID;
		public long lScore; //转账金额
		public long lBodyGold;
	};
	public static class CMD_GP_TranScoreToGold
	{
		public int wKindID;
		public int dwUserID;
		public long lGetGold; //转账金额
		public long lUseScore;
	};
	public static class CMD_GP_TranScoreToGoldR
	{
		public int wKindID;
		public long lScore; //转账金额
		public long lBodyGold;
	};
	public static class CMD_GP_AskName
	{
		public int dwUserID;
		public short type;
		public String szAccounts;
	};
	public static class CMD_GP_AskGold
	{
		public int dwUserID;
		public int wKindID;
		public long lGold; //转账金额
	};
	public static class CMD_GP_AskScore
	{
		public int wKindID;
		public int dwUserID;
		public long lScore; //转账金额
	};
	public static class CMD_GP_TranGameGold
	{
		public int dwUserID; 	
		public int wKindID; 	
		public String szPassWord1;
		public String szPassWord2;
		public String szLocalMac;
		public int dwClientIP;
		public int wToKindID;
		public long lGold;
	};
	public static class CMD_GP_TranGameGoldR
	{
		public long lGold1;
		public long lGold2;
		public int wToKindID;
		public int wKindID;
	};

	public static class CMD_GP_Box
	{
		public int dwUserID;
		public String szPassWord;
		public String szBoxPassWord;
		public short enBoxFlag;
		public String szNewBoxPassWord;
		public long gold;
		public short enTranFlag;
	};
	/**
	 * Declaration order gives the ordinals enLogonBox 0, enTranGold 1 and enChangePWD 2;
	 * reordering the constants changes them.
	 */
	enum enBoxFlag {
		enLogonBox,
		enTranGold,
		enChangePWD
	};
	/**
	 * enGoldToBox is ordinal 0 and enBoxToGold is 1.
	 */
	enum enTranFlag{
		enGoldToBox,
		enBoxToGold
	};
	public static class CMD_GP_Box_R
	{
		public long gold;
		public long boxgold;
		public short enTranFlag;
		public short enBoxFlag;
	};
	public static class CMD_GP_SetGetPWD
	{
		public int dwUserID;
		public String szPassWord;
		public String szQuestion;
		public String szAnswer;
	};
	public static class CMD_GP_GetPWD
	{
		public short enGetPWD;
		public String szAccounts;
		public String szQuestion;
		public String szAnswer;
		public String szNewPassWord;
	};
	/**
	 * en_longon_pwd_login is ordinal 0 and en_longon_pwd_box is 1; the trailing comma adds no
	 * constant.
	 */
	enum enGetPWD
	{
		en_longon_pwd_login,
		en_longon_pwd_box,
	};
	public static class CMD_GP_LockLocal
	{
		public short flag;
		public String szAccounts;
		public String szPassWord;
		public String szLocalMac;
		public String szPassWord2;
	};

	public static class CMD_GP_SysMessage
	{
		public int inforlen;
		public int urllen;
		public short needlogon;
		public short showweb;
		public String msgdat;
	};
};
