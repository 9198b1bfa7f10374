/*
 * Web client for WXEntryActivity that turns load events into activity state. onPageStarted clears
 * the error flag, marks the page not ready, stamps startTime and queues the delayed MSG_TIMEOUT.
 * onPageFinished posts MSG_FINISH only if no error came in between, while onReceivedError hides
 * webContainer at once. Finish and timeout take effect later, when MessageCallback handles them.
 */
package com.zero.school.wxapi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldavio.util.Logger;

/** Link routing and the page's load events, handed to the activity's handler. */
class WebClient extends WebViewClient {

	/**
	 * Thirty seconds in milliseconds; MessageCallback compares the same constant with the uptime
	 * elapsed since startTime.
	 */
	static final long LOAD_TIMEOUT = 30 * 1000;

	private final WXEntryActivity activity;
	/** Set by a load error until the next page start, so that the failed page stays hidden. */
	private boolean failed = false;

	WebClient(WXEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Logger.debug("page started url:" + url);
		super.onPageStarted(view, url, favicon);
		failed = false;
		activity.isReady = false;
		activity.startTime = SystemClock.uptimeMillis();
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.handler.sendEmptyMessageDelayed(WXEntryActivity.MSG_TIMEOUT, LOAD_TIMEOUT);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// These schemes and .apk links leave the WebView with the URL: ACTION_DIAL for tel:,
		// ACTION_VIEW for the rest.
		if (url.startsWith("tel:") || url.startsWith("geo:") || url.startsWith("mailto:")
				|| url.startsWith("market:") || url.endsWith(".apk")) {
			try {
				Intent intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL
						: Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.debug("Error dialing " + url + ": " + e);
			}
		} else {
			view.loadUrl(url);
		}
		// Always true, so the WebView never follows a link on its own. Web links go through
		// loadUrl, which starts a new load and with it onPageStarted.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Logger.debug("page finish url:" + url);
		super.onPageFinished(view, url);
		if (!failed) {
			activity.handler.sendEmptyMessage(WXEntryActivity.MSG_FINISH);
		}
		if (activity.clearHistoryItems != null) {
			for (String item : activity.clearHistoryItems) {
				// Each entry is a regular expression matched against the whole lowercased URL, so
				// entries must be written in lowercase. History is cleared at most once per
				// finish.
				if (url.toLowerCase().matches(item)) {
					view.clearHistory();
					break;
				}
			}
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Logger.debug("receive error url:" + failingUrl);
		failed = true;
		activity.webContainer.setVisibility(View.GONE);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
