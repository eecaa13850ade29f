/*
 * Converts between Java strings and GB18030 byte arrays, treating incoming bytes as
 * zero-terminated; if the charset is unsupported, each method falls back to the platform default
 * charset.
 */
package cn.pelletia.nanive;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class StringNativeIconv {
	public static final String ENCODING_GB18030 = "GB18030";
	public static String iconvStringUsePlatform(byte[] characters)
	{
		if(characters == null)
		{
			return null;
		}
		String result = null;
		// Length stops at the first zero byte, so {0x41, 0x42, 0, 0x43} decodes as "AB"; with no
		// zero byte the whole array is used.
		int length = characters.length;
		for(int i = 0; i < characters.length; i++)
		{
			if(characters[i] == (byte) 0)
			{
				length = i;
				break;
			}
		}
		try {
			result = new String(characters, 0 , length,ENCODING_GB18030);
			Log.d("test", "iconvStringUsePlatform" + result);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// This fallback decodes the whole array and ignores the zero-terminated length.
			result = new String(characters);
		}
		return result;
	}
	
	public static byte[] iconvStrint2GBKByteArrayUsePlatform(String string)
	{
		byte[] result = null;
		try {
			Log.d("test", "iconvStrint2GBKByteArrayUsePlatform" + string);
			// Charset names are matched case-insensitively, so the lowercased name resolves to the
			// same GB18030 encoder.
			result = string.getBytes(ENCODING_GB18030.toLowerCase());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = string.getBytes();
		}
		return result;
	}

}
