/*
 * The one @JavascriptInterface method passes the page's string unchanged to handleAuthConfig. Such
 * calls arrive on the WebView's JavaScript thread, not on the main thread.
 */
package com.zero.school.wxapi;

import android.content.Context;
import android.webkit.JavascriptInterface;

/** The object the page reaches as valvavo. */
class JsBridge {

	private final WXEntryActivity activity;

	JsBridge(Context context, WXEntryActivity activity) {
		this.activity = activity;
	}

	/** The page hands its encrypted sign-in config (Base64 of IV and ciphertext) here. */
	@JavascriptInterface
	public void wechatLogin(String authConfig) {
		activity.handleAuthConfig(authConfig);
	}
}
