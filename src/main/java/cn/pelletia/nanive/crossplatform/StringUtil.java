/*
 * Static string helpers: hex encoding, decoding of zero-terminated byte buffers, byte-length
 * measurement, an 11-digit mobile number pattern and an uppercase MD5 digest.
 */
package cn.pelletia.nanive.crossplatform;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * 将字节数组转化为16进制的字符串
	 * 
	 * @param b
	 *            字节数组(假设不会为null)
	 * @param separator
	 *            分隔字符(为null的话，则不分隔)
	 * @return 16进制的字符串
	 */
	public static String toHexString(byte[] b, String separator) {
		StringBuilder sb = new StringBuilder();
		for (byte currByte : b) {
			// Example: 0x0A has a zero high nibble, so '0' is added before "a", giving "0A" after
			// upper-casing; -1 gives "ff", since & 0xFF makes it 255.
			if (currByte == 0) {
				sb.append("00");
			} else {
				if ((currByte & 0xF0) == 0) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(currByte & 0xFF));
			}
			// The separator follows every byte, the last one too: {0x0A, 0xFF} with ":" gives
			// "0A:FF:".
			if (!TextUtils.isEmpty(separator)) {
				sb.append(separator);
			}
		}
		String ret = sb.toString();
		return ret.toUpperCase();
	}

	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String ENCODING_GB2312 = "GB2312";
	public static final String ENCODING_GB18030 = "GB18030";

	public static final String SEPARATOR = ":@@@:";

	/**
	 * Decodes only up to the first zero byte: {0x41,0x42,0,0x43} gives "AB". Returns null for a
	 * null buffer or an unsupported charset.
	 */
	public static final String getString_ENCODING_GB2312(byte[] buf) {
		if (buf != null) {
			int len = buf.length;
			for (int i = 0; i < buf.length; i++) {
				if (buf[i] == 0) {
					len = i;
					break;
				}
			}
			String str = null;
			try {
				str = new String(buf, 0, len, ENCODING_GB2312);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return str;
		}
		return null;
	}

	public static final String getString(byte[] buf) {
		if (buf != null) {
			int len = buf.length;
			for (int i = 0; i < buf.length; i++) {
				if (buf[i] == 0) {
					len = i;
					break;
				}
			}

			// Same cut at the first zero byte, decoded with the platform default charset.
			return new String(buf, 0, len);
		}
		return null;
	}

	/**
	 * 获取字符串的长度（根据字符串的字节长度）
	 * 
	 * @param msg
	 *            字符串
	 * @param encode
	 *            字节编码
	 * @return 字节长度
	 */
	public static int getStringLength(String msg, String encode) {
		// Stays 0 for null text or an unknown encoding; a null encoding uses the default charset,
		// so "abc" gives 3.
		int len = 0;
		if (msg != null) {
			byte[] data = null;

			if (encode == null) {
				data = msg.getBytes();
			} else {
				try {
					data = msg.getBytes(encode);
				} catch (UnsupportedEncodingException e) {
					LogUtil.log(e);
				}
			}

			if (data != null) {
				len = data.length;
			}
		}

		return len;
	}

	public static boolean isMobileNO(String mobiles) {
		// matches() checks the whole string: 1, then a digit 3 to 8, then nine digits, 11
		// characters in all.
		String regExp = "^[1][3-8]\\d{9}";

		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(mobiles);

		return m.matches();
	}

	/**
	 * 获取字符串的MD5（字节转换后的最终字符串是十六进制大写表示）
	 * 
	 * @param source
	 *            字符串
	 * @return MD5字符串
	 */
	public static String md5String(String source) {
		// Hashes the default-charset bytes and returns 32 uppercase hex characters, or null if MD5
		// is unavailable.
		String ret = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(source.getBytes());
			byte[] mdBytes = md.digest();
			ret = StringUtil.toHexString(mdBytes, "");
		} catch (NoSuchAlgorithmException e) {
			LogUtil.log(e);
		}
		return ret;
	}
}
