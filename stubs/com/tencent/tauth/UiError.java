/*
 * Stand-in for Tencent's QQ Open SDK error (com.tencent.tauth.UiError). The stand-in sign-in never fails,
 * so nothing makes one; it is here for the listeners' signatures.
 */
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
