/*
 * Converts IPv4 addresses between dotted strings, 4-byte arrays and a packed int. Each direction
 * passes its byte array through ArrayTool.reverse, so the int's byte order follows that step.
 */
package com.nortator.core.util;

import com.nortator.core.tools.ArrayTool;
import com.nortator.core.tools.StringTool;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressUtil {
	public static int convertString2Ipaddr(String ipaddr) {
		// -1 is returned for a blank input or an unresolvable host. InetAddress.getByName may do a
		// DNS lookup when given a hostname.
		int result = -1;

		if (StringTool.isBlank(ipaddr)) {
			// ipaddr is blank
			return result;
		}

		InetAddress inet = null;
		try {
			inet = InetAddress.getByName(ipaddr);
		} catch (UnknownHostException e) {
			e.printStackTrace();

			return result;
		}
		byte[] address = inet.getAddress();

		result = convertBytes2Int(address);

		return result;
	}

	public static int convertBytes2Int(byte[] ipaddr) {
		int result = 0;

		if (ipaddr == null) {
			// ipaddr is null
			return result;
		} else {
			// This acts on the caller's array in place, before the length check.
			ArrayTool.reverse(ipaddr);

			// Only 4-byte addresses are packed; any other length, such as a 16-byte IPv6 address,
			// yields 0.
			if (ipaddr.length == 4) {
				// 各字节移位后互不重叠，或运算的先后顺序无关
				result |= ipaddr[3] & 0x000000FF;
				// The masks undo sign extension: byte 0xC0 is -64 as a Java byte, so -64 << 8 is
				// 0xFFFFC000, and the mask keeps only 0x0000C000.
				result |= ipaddr[2] << 8 & 0x0000FF00;
				result |= ipaddr[1] << 16 & 0x00FF0000;
				result |= ipaddr[0] << 24 & 0xFF000000;
			}
		}

		return result;
	}

	public static String convertIpaddr2String(int ipaddr) {
		byte[] address = convertInt2Bytes(ipaddr);
		InetAddress inet = null;
		try {
			inet = InetAddress.getByAddress(address);
		} catch (UnknownHostException e) {
			e.printStackTrace();

			return null;
		}

		return inet.getHostAddress();
	}

	public static byte[] convertInt2Bytes(int ipaddr) {
		byte[] result = { 0, 0, 0, 0 };
		// 用&0xFF取出单个字节
		result[0] = (byte) (ipaddr >>> 24 & 0xFF);
		result[1] = (byte) (ipaddr >>> 16 & 0xFF);
		result[2] = (byte) (ipaddr >>> 8 & 0xFF);
		result[3] = (byte) (ipaddr & 0xFF);

		ArrayTool.reverse(result);

		return result;
	}
}
