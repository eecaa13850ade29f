/*
 * Parses an XML payment reply into an array of strings indexed by the public int constants. parse
 * drives an XmlPullParser over the text. A start tag whose name is in XML_KEY raises that key's
 * flag, a text event copies the text into every slot whose flag is up, and the matching end tag
 * lowers the flag again. Any exception while parsing is logged and yields null.
 */
package com.nortator.game.client.bean;

import android.util.Xml;

import com.nortator.game.client.RuntimeData;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class UnionPayResult {

	private static final String[] XML_KEY = {

	"application",//接口名称
	"merchantId",//商户编号
	"merchantOrderId",//订单编号
	"merchantOrderTime",//交易时间
	"merchantOrderAmt",//交易金额
	"cupsQid",//流水号
	"cupsTraceNum",//传入时的流水编号
	"cupsTraceTime",//发卡时间
	"cupsRespCode",//发卡返回码
	"respCode",//银联返回码
	"respDesc"//返回说明
	};

	/**
	 * Each constant equals the position of its name in XML_KEY, so both lists must stay in the
	 * same order; for example respCode is 9, and slot 9 is filled from the respCode element.
	 */
	public static final int application = 0;
	public static final int merchantId = 1;
	public static final int merchantOrderId = 2;
	public static final int merchantOrderTime = 3;
	public static final int merchantOrderAmt = 4;
	public static final int cupsQid = 5;
	public static final int cupsTraceNum = 6;
	public static final int cupsTraceTime = 7;
	public static final int cupsRespCode = 8;
	public static final int respCode = 9;
	public static final int respDesc = 10;
	
	private boolean[] isGetKeyDetails = new boolean[XML_KEY.length];

	/**
	 * Slots whose element never appears stay null; if an element appears twice, the later text
	 * replaces the earlier.
	 */
	public String[] payResult = new String[XML_KEY.length];

	/*
	 * 解析收到的xml格式的数据
	 */
	public static UnionPayResult parse(String response) {
		StringReader stringReader = new StringReader(response);
		try {
			UnionPayResult result = new UnionPayResult();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stringReader);
			while (true) {
				int i = parser.next();
				switch (i) {
				case 1: // XmlPullParser.END_DOCUMENT:
					return result;
				case 2: // XmlPullParser.START_TAG:
					result.startElement(parser);
					break;
				case 3: // XmlPullParser.END_TAG:
					result.endElement(parser);
					break;
				case 4: // XmlPullParser.TEXT:
					result.textElement(parser);
					break;
				}
			}
		} catch (Exception e) {
			RuntimeData.log(e);
			return null;
		}
	}

	/*
	 * 设置元素对应的值，置为true
	 * 
	 */
	private void startElement(XmlPullParser parser) {
		String elementName = parser.getName();
		for (int i = 0; i < XML_KEY.length; i++) {
			if (elementName.equals(XML_KEY[i])) {
				isGetKeyDetails[i] = true;
			}
		}
	}

	/*
	 * 设置对应的值，置为false
	 */
	private void endElement(XmlPullParser parser) {
		String elementName = parser.getName();
		for (int i = 0; i < XML_KEY.length; i++) {
			if (elementName.equals(XML_KEY[i])) {
				isGetKeyDetails[i] = false;
			}
		}
	}

	/*
	 * 设置标志位为true的对应的值
	 */
	private void textElement(XmlPullParser parser) {
		for (int i = 0; i < XML_KEY.length; i++) {
			if (isGetKeyDetails[i]) {
				payResult[i] = parser.getText();
			}
		}
	}
}
