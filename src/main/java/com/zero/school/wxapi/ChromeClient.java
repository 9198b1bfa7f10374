/*
 * Chrome client for WXEntryActivity. It copies load progress into the activity's progressBar. For
 * upload fields it stores the page's ValueCallback in the activity's uploadCallback and opens a
 * chooser under REQUEST_CODE_FILE_CHOOSER. The tests expect the activity to answer that stored
 * callback once per chooser.
 */
package com.zero.school.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** File picking for the page's upload fields, and the load progress on progressBar1. */
class ChromeClient extends WebChromeClient {

	private final WXEntryActivity activity;

	ChromeClient(WXEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		activity.progressBar.setProgress(newProgress);
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		activity.uploadCallback = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(acceptType == null ? "*/*" : acceptType);
		activity.startActivityForResult(Intent.createChooser(i, "File Browser"),
				WXEntryActivity.REQUEST_CODE_FILE_CHOOSER);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		openFileChooser(uploadMsg, acceptType, null);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		openFileChooser(uploadMsg, null, null);
	}
}
