package com.nortator.core.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTool {

	/**
	 * The current local time in the given pattern, with ASCII digits.
	 */
	public static String getCurrentDateString(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
}
