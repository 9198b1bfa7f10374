/*
 * Stand-in for the Baidu Frontia SDK (statistics service), which no registry serves: only the
 * members the app calls. It sends nothing; each call is logged under the tag FrontiaStatistics.
 */
package com.baidu.frontia;

import android.content.Context;

import com.baidu.frontia.api.FrontiaStatistics;

public class Frontia {

	private static FrontiaStatistics statistics;

	public static boolean init(Context context, String apiKey) {
		statistics = new FrontiaStatistics(apiKey);
		return true;
	}

	public static FrontiaStatistics getStatistics() {
		return statistics;
	}
}
