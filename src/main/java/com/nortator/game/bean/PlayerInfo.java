/*
 * Keeps one player's header, status and extended data records for the game protocol. All three
 * records start with table and chair set to -1, and resetStatus restores that on the status
 * record. copyFrom shares the other player's objects by reference rather than duplicating them.
 */
package com.nortator.game.bean;

import android.R;

import com.nortator.definition.CMD_Game;
import com.nortator.definition.GlobalDef;

public class PlayerInfo{
	public GlobalDef.tagUserInfoHead _UserInfo = new GlobalDef.tagUserInfoHead();;
	public CMD_Game.CMD_GR_UserStatus _UserStatus = new CMD_Game.CMD_GR_UserStatus();
	
	public GlobalDef.tagUserDataEx _UserData = new GlobalDef.tagUserDataEx();
	public R.bool _active;
	public int[] props;
	
	public PlayerInfo(){
		_UserInfo.wTableID = _UserInfo.wChairID = -1;
		_UserStatus.wTableID = _UserStatus.wChairID = -1;
		_UserData.UserData.wTableID = _UserData.UserData.wChairID = -1;
	}
	public void resetStatus(){
		_UserStatus = new CMD_Game.CMD_GR_UserStatus();
		_UserStatus.wTableID = _UserStatus.wChairID = -1;
		// Also clears the status byte in the extended data so it matches the fresh status record.
		_UserData.UserData.cbUserStatus = 0;
	}
	
	public boolean isLookon() {
		// Status 4 is the value getStatusString names "US_LOOKON".
		return _UserStatus.cbUserStatus == 4;
	}
	
	public void copyFrom(PlayerInfo other) {
		this._UserInfo = other._UserInfo;
		this._UserStatus = other._UserStatus;
		this._UserData = other._UserData;
		this._active = other._active;
		this.props = other.props;
	}
	
	/**
	 * Values outside 0 to 6 return an empty string.
	 */
	public static String getStatusString(int status) {
		String strStatus = "";
		switch (status) {
		case 0:
			strStatus = "US_NULL";
			break;
		case 1:
			strStatus = "US_FREE";
			break;
		case 2:
			strStatus = "US_SIT";
			break;
		case 3:
			strStatus = "US_READY";
			break;
		case 4:
			strStatus = "US_LOOKON";
			break;
		case 5:
			strStatus = "US_PLAY";
			break;
		case 6:
			strStatus = "US_OFFLINE";
			break;
		}
		return strStatus;
	}
}
