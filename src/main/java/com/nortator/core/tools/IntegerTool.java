/*
 * Converts a string to int, giving 0 when StringTool.isNotBlank rejects it.
 */
package com.nortator.core.tools;

public class IntegerTool {

	public static int strToInt(String str) {
		return StringTool.isNotBlank(str) ? Integer.valueOf(str).intValue() : 0;
	}
}
