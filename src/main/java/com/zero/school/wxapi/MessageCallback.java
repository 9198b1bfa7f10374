/*
 * Handler callback that applies the load messages on the activity's looper. WebClient posts
 * MSG_TIMEOUT with a delay and MSG_FINISH, NetworkReceiver posts MSG_RETRY, and AccessTokenThread
 * posts MSG_USER_INFO with its JSON. Unknown codes return false, so the Handler's own
 * handleMessage still gets them.
 */
package com.zero.school.wxapi;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import com.beldavio.util.AccessTokenThread;
import com.beldavio.util.Logger;

/** The activity's handler: the load watchdog, retries, finished loads and the WeChat user info. */
class MessageCallback implements Handler.Callback {

	private final WXEntryActivity activity;

	MessageCallback(WXEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Each page start queues another watchdog without removing the older ones, and the
		// elapsed-time test stops a stale one from hiding a newer page. Example: a page starts at
		// 0 s and restarts at 20 s. The first watchdog fires at 30 s, only 10 s after startTime,
		// so it is ignored.
		case WXEntryActivity.MSG_TIMEOUT:
			// Only the watchdog of the latest page start, and only while that page is not ready.
			if (!activity.isReady
					&& SystemClock.uptimeMillis() - activity.startTime >= WebClient.LOAD_TIMEOUT) {
				Logger.debug("load timeout");
				activity.webContainer.setVisibility(View.GONE);
			}
			return true;
		case WXEntryActivity.MSG_RETRY:
			activity.webView.reload();
			activity.webContainer.setVisibility(View.VISIBLE);
			return true;
		case WXEntryActivity.MSG_FINISH:
			activity.isReady = true;
			activity.progressBar.setVisibility(View.GONE);
			activity.webContainer.setVisibility(View.VISIBLE);
			return true;
		case AccessTokenThread.MSG_USER_INFO:
			activity.sendWechatInfo((String) msg.obj);
			return true;
		default:
			return false;
		}
	}
}
