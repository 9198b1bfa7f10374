/*
 * Set as the long-click listener of WXEntryActivity's webView; returning true tells the view the
 * press was handled.
 */
package com.zero.school.wxapi;

import android.view.View;

/** Consumes every long press, so the WebView's own long-press action never starts. */
class LongClickListener implements View.OnLongClickListener {

	LongClickListener(WXEntryActivity activity) {
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}
}
