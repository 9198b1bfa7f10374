/*
 * Sends debug text on to the app's Log wrapper, under its one tag.
 */
package com.beldavio.util;

import com.beldavio.utils.Log;

public class Logger {

	public static void debug(String msg) {
		Log.d(msg);
	}
}
