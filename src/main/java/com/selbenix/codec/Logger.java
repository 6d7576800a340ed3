/*
 * Writes debug and error lines to android.util.Log without any debuggable check.
 */
package com.selbenix.codec;

import android.util.Log;

public class Logger {

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
