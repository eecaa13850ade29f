/*
 * Turns a JSON account record into a user object; decode is the only way to build one, since the
 * constructor is private. Missing keys fall back to null, false or 0. The guest flag comes from
 * one bit of the "Status" number. The password is kept as the encrypted text from the record and
 * is decrypted through EvpUtil each time getPassword is called.
 */
package cn.syrerel.platform;

import android.text.TextUtils;

import cn.syrerel.platform.util.EvpUtil;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class UserInfo {
	private int userId;
	private String userIdString;
	private String userName;
	private String nickName;
	private String avatar;
	private boolean isBindMobile;
	private String bindPhoneNumber;
	private boolean isGuestAccount;
	private String lastLoginServer;
	/**
	 * Raw "Password" value as received, still encrypted; package-visible, unlike the other fields.
	 */
	String encryptPassword;
	private JSONObject extData;
	private int appID;
	private int serverID;
	String channel;

	/**
	 * Bit in "Status" that marks a guest account.
	 */
	private static final int ACCOUNT_STATUS_DEVICE_NATIVE = 0x1;

	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric id such as "abc", and decode
	 * does not catch it, so such input fails the whole decode.
	 */
	private UserInfo(String userId) {
		this.userIdString = userId;
		this.userId = Integer.parseInt(this.userIdString);
	}

	/**
	 * True only if every bit of check is set: status 3 with check 1 gives 3 & 1 = 1, so true;
	 * status 2 gives 0, so false.
	 */
	private static final boolean isStatus(int status, int check) {
		return (status & check) == check;
	}

	/**
	 * Returns null for a null or empty object, or when "UserID" is missing or empty.
	 */
	static UserInfo decode(JSONObject json) {
		UserInfo user = null;
		if (json != null && json.length() != 0) {
			String userId = json.optString("UserID", null);
			if (!TextUtils.isEmpty(userId)) {
				user = new UserInfo(userId);
				user.userName = json.optString("UserName", null);
				user.nickName = json.optString("NickName", null);
				user.avatar = json.optString("Avatar", null);
				user.isBindMobile = json.optBoolean("IsBindMobile", false);
				user.bindPhoneNumber = json.optString("Tel", null);
				user.extData = json.optJSONObject("ext");
				user.appID = json.optInt("AppID", 0);
				user.serverID = json.optInt("ServerID", 0);
				user.lastLoginServer = json.optString("LastLoginServer", null);
				user.encryptPassword = json.optString("Password", null);
				// For example, Status 5 (binary 101) has bit 1 set, so the account counts as a
				// guest.
				int status = json.optInt("Status", 0);
				user.isGuestAccount = isStatus(status,
						ACCOUNT_STATUS_DEVICE_NATIVE);
				user.channel = json.optString("Channel", null);
			}
		}
		return user;
	}

	public int getUserID() {
		return this.userId;
	}

	public String getStringUserID() {
		return this.userIdString;
	}

	public String getUserName() {
		return this.userName;
	}

	public String getNickName() {
		return this.nickName;
	}

	public String getAvatar() {
		return this.avatar;
	}

	public boolean isBindMobile() {
		return this.isBindMobile;
	}

	public String getBindPhoneNumber() {
		return this.bindPhoneNumber;
	}

	public boolean isGuestAccount() {
		return this.isGuestAccount;
	}

	public String getLastLoginServer() {
		return this.lastLoginServer;
	}

	public JSONObject getExtData() {
		return this.extData;
	}

	public int getAppID() {
		return this.appID;
	}

	public int getServerID() {
		return this.serverID;
	}

	/**
	 * Decrypts again on every call; returns null when the record had no password.
	 */
	public String getPassword() {
		return (this.encryptPassword != null) ? EvpUtil.decrypt(
				Cipher.DECRYPT_MODE, this.encryptPassword) : null;
	}

}
