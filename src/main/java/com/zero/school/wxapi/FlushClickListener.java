/*
 * Click handler for the refresh button, holding WXEntryActivity and reloading its webView on every
 * click.
 */
package com.zero.school.wxapi;

import android.view.View;

/** flush_btn: reloads the page. */
class FlushClickListener implements View.OnClickListener {

	private final WXEntryActivity activity;

	FlushClickListener(WXEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.webView.reload();
	}
}
