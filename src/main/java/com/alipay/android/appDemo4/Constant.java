/*
 * Holds constants for the payment flow: a server address and the result-status codes that
 * AlixDemo.handleMessage compares, ignoring case, with the parsed resultStatus.
 */
package com.alipay.android.appDemo4;

public class Constant {
	public static final String server_url = "https://msp.alipay.com/x.htm";

	// 支付中心返回的信息
	public static final String RESULT_STATUS_9000 = "{9000}";
	/**
	 * Each code keeps its braces, so a parsed status must include them to match, e.g. {4000}.
	 */
	public static final String RESULT_STATUS_4000 = "{4000}";
	public static final String RESULT_STATUS_4001 = "{4001}";
	public static final String RESULT_STATUS_4003 = "{4003}";
	public static final String RESULT_STATUS_4004 = "{4004}";
	public static final String RESULT_STATUS_4005 = "{4005}";
	public static final String RESULT_STATUS_4006 = "{4006}";
	public static final String RESULT_STATUS_4010 = "{4010}";
	public static final String RESULT_STATUS_6000 = "{6000}";
	public static final String RESULT_STATUS_6001 = "{6001}";
	public static final String RESULT_STATUS_6002 = "{6002}";
}
