/*
 * Stand-in for the Baidu Frontia statistics API (see com.baidu.frontia.Frontia): each call is
 * logged under the tag FrontiaStatistics, nothing is sent.
 */
package com.baidu.frontia.api;

import android.content.Context;
import android.util.Log;

import com.baidu.mobstat.SendStrategyEnum;

public class FrontiaStatistics {

	public static final String TAG = "FrontiaStatistics";

	private final String apiKey;

	public FrontiaStatistics(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setAppDistributionChannel(String channel) {
		Log.i(TAG, "channel " + channel);
	}

	public void setSessionTimeout(int seconds) {
		Log.i(TAG, "session timeout " + seconds);
	}

	public void setReportId(String reportId) {
		Log.i(TAG, "report id " + reportId);
	}

	public void enableExceptionLog() {
		Log.i(TAG, "exception log on");
	}

	public void start(SendStrategyEnum strategy, int delay, int interval, boolean onlyWifi) {
		Log.i(TAG, "start " + apiKey + " " + strategy + " " + delay + " " + interval + " " + onlyWifi);
	}

	public void pageviewStart(Context context, String page) {
		Log.i(TAG, "pageviewStart " + page);
	}

	public void pageviewEnd(Context context, String page) {
		Log.i(TAG, "pageviewEnd " + page);
	}
}
