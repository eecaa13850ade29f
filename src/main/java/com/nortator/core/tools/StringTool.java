/*
 * Null-tolerant checks: blank means null or only whitespace, and equals treats two nulls as equal.
 */
package com.nortator.core.tools;

public class StringTool {

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
