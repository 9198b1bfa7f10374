/*
 * Receives the connectivity broadcasts registered by WXEntryActivity. The offline flag records a
 * loss, so only the first broadcast with a network after that loss posts MSG_RETRY. Repeated
 * online broadcasts, or an online broadcast with no earlier loss, do nothing.
 */
package com.zero.school.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.beldavio.utils.HttpGetUtils;

/** Connectivity changes: offline shows the network error, online again retries the page. */
class NetworkReceiver extends BroadcastReceiver {

	private final WXEntryActivity activity;
	private boolean offline = false;

	NetworkReceiver(WXEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!HttpGetUtils.isOpenNetwork(context)) {
			offline = true;
			Toast.makeText(context, WXEntryActivity.networkErrorMessage, Toast.LENGTH_LONG).show();
		} else if (offline) {
			offline = false;
			activity.handler.sendEmptyMessage(WXEntryActivity.MSG_RETRY);
		}
	}
}
