/*
 * Stand-in for Umeng's share SDK configuration (com.umeng.socialize.PlatformConfig): only the members this
 * program calls. It keeps nothing and sends nothing anywhere.
 */
package com.umeng.socialize;

public class PlatformConfig {

	public static void setWeixin(String appId, String appSecret) {
	}

	public static void setQQZone(String appId, String appKey) {
	}
}
