/*
 * Thin wrappers over android.util.Log.d and printStackTrace, each gated by the mutable static
 * LOG_ENABLE flag. Overloads without a tag use "Log".
 */
package cn.pelletia.nanive.crossplatform;

import android.util.Log;

public class LogUtil {
    private final static String TAG = "Log";
	public static boolean DEBUG = true;
	public static boolean LOG_ENABLE = true;
	public static boolean LOG_CATCH_ENABLE = true;
    
    public static void log(String format, Object... args) {
    	log(TAG, format, args);
    }
	
    public static void log(String tag, String format, Object... args) {
    	if (LOG_ENABLE) {
    		// Formatting runs only when logging is enabled, so disabled calls skip the
    		// String.format work.
    		Log.d(tag, String.format(format, args));
    	}
	}
    
    public static void log(String msg) {
		log(TAG, msg);
	}
    
    public static void log(String tag, String msg) {
    	if (LOG_ENABLE) {
    		Log.d(tag, msg);
    	}
    }

    public static void log(Throwable e) {
    	if (LOG_ENABLE) {
    		// Stack traces go to standard error through printStackTrace, not through Log with a
    		// tag.
    		e.printStackTrace();
    	}
	}
}
