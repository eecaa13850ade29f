/*
 * Holds one account's ID, user name, nickname, avatar and password as given to the constructor;
 * getters return everything except the password, which is only reported through hasPassword.
 */
package cn.syrerel.platform;

import android.text.TextUtils;

public class AccountBean {
	int userID;
	String userName;
	String nickName;
	String avatar;
	String password;

	public AccountBean(int _userID, String _userName, String _nickName, String _password, String _avatar) {
		userID = _userID;
		userName = _userName;
		nickName = _nickName;
		password = _password;
		avatar = _avatar;
	}

	public int getUserID() {
		return userID;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	/**
	 * Null and the empty string both count as no password.
	 */
	public boolean hasPassword(){
		return !TextUtils.isEmpty(password);
	}
}
