/*
 * Stand-in for the Alipay demo's result checker (com.alipay.android.appDemo4.ResultChecker). The stand-in
 * plugin's answers carry no signature, so there is nothing to check: checkSign answers "not signed".
 */
package com.alipay.android.appDemo4;

public class ResultChecker {
	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	public ResultChecker(String result) {
	}

	public int checkSign() {
		return RESULT_INVALID_PARAM;
	}
}
