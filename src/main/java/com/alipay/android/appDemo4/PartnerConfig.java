/*
 * Static merchant settings read by AlixDemo: PARTNER and SELLER go into order strings and must be
 * non-empty for pay to proceed, and RSA_PRIVATE is passed to Rsa.sign.
 */
package com.alipay.android.appDemo4;

public class PartnerConfig {
	//合作伙伴ID
	public static final String PARTNER = "YOUR_PARTNER_ID";
	public static final String SELLER = "YOUR_PARTNER_ID";
	public static final String RSA_PRIVATE = "";
	public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCyloLAJZoO0C6GuZqqMRYL45KZ3k4YZ5s3CAlRXEGwHuoA8HrlvMnA6OJUa6Ivg0Ow/mnBADofcMt6o2Xk60aSfxPSUfRFY493BERpp4EaaSbPXQbZfwJpSjinMOcIjAa82Bc198KqP3rhn1fgaRQXGmDqFH6TNhZcVk08fE+wJQIDAQAB";
	/**
	 * 支付宝安全支付服务apk的名称
	 */
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin.apk";
}
