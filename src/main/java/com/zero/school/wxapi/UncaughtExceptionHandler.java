/*
 * Installed by WXEntryActivity as the default handler for uncaught exceptions. It logs the thread
 * name and stack trace, then kills its own process without passing the exception to any other
 * handler.
 */
package com.zero.school.wxapi;

import android.util.Log;

import com.beldavio.util.Logger;

/** Logs a crash and ends the process, as onDestroy does. */
class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final WXEntryActivity activity;

	UncaughtExceptionHandler(WXEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logger.debug("crash in " + thread.getName() + ": " + Log.getStackTraceString(ex));
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
