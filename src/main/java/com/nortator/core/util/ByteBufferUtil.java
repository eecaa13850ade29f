/*
 * Writes a string into a ByteBuffer as a fixed-width field of exactly len bytes. The string is
 * encoded with the platform default charset or a named one. It is cut or zero-padded to len: for
 * example, "abc" with len 5 in an ASCII-compatible charset becomes 61 62 63 00 00, and a null
 * value becomes len zero bytes.
 */
package com.nortator.core.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ByteBufferUtil {
	
	public static boolean putStringToByteBuffer(ByteBuffer buffer, String value, int len) {
		return putStringToByteBuffer(buffer, value, len, null);
	}
	
	public static boolean putStringToByteBuffer(ByteBuffer buffer, String value, int len, String charsetName) {
		byte[] b;

		b = new byte[len];
		if( null == value ){
			buffer.put(b);
		} else {
			byte[] v;
			
			if(null == charsetName) {
				v = value.getBytes();
			} else {
				try {
					v = value.getBytes(charsetName);
				} catch (UnsupportedEncodingException e) {
					// An unknown charset returns false before anything is written, so the buffer
					// position is unchanged.
					return false;
				}
			}
			
			System.arraycopy(v, 0, b, 0, Math.min(v.length, b.length));
			
			// put throws BufferOverflowException if fewer than len bytes remain in the buffer.
			buffer.put(b);
		}
		
		return true;
	}
}
