/*
 * The fixed tag keeps all app output filterable in one place. String.valueOf turns a null message,
 * such as a null getMessage, into the text null.
 */
package com.beldavio.utils;

/** The app's log, onto android.util.Log under one tag. */
public class Log {

	public static final String TAG = "school";

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}
}
