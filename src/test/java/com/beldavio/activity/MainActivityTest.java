/*
 * Robolectric tests for MainActivity's WebView screen. Each test starts a fresh activity through
 * setup and drives its clients directly through ShadowWebView instead of loading real pages.
 * Messages the activity posts to the paused main looper take effect only after idle, so the
 * visibility checks follow idle.
 */
package com.beldavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.baidu.frontia.api.FrontiaStatistics;
import com.zero.school.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so that tests can drive pause, stop and destroy on the same activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private RelativeLayout webLayout;
	private WebView webView;
	private ShadowWebView shadowWebView;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webLayout = activity.findViewById(R.id.web_layout);
		// MainActivity adds its own WebView last, over the layout's views.
		webView = (WebView) webLayout.getChildAt(webLayout.getChildCount() - 1);
		shadowWebView = shadowOf(webView);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadsIndexWithAppUserAgentAndFlushReloads() {
		// The first load must be the url_index string resource, and the app's suffix must be
		// appended to the default user agent.
		assertEquals(activity.getString(R.string.url_index), shadowWebView.getLastLoadedUrl());
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" 0xiaoApp"));
		activity.findViewById(R.id.flush_btn).performClick();
		assertEquals(1, shadowWebView.getReloadInvocations());
	}

	@Test
	public void routesLinksOutOrIntoTheWebView() {
		WebViewClient client = shadowWebView.getWebViewClient();
		// Each external scheme and the .apk link must be consumed and must start exactly one
		// activity carrying the URL as its data, with ACTION_DIAL only for tel:.
		for (String url : new String[] { "tel:10086", "geo:0,0", "mailto:a@b.cn",
				"market://details?id=x", "http://localhost/app.apk" }) {
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent out = shadowOf(activity).getNextStartedActivity();
			assertEquals(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
					out.getAction());
			assertEquals(url, out.getDataString());
		}
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost/news.html"));
		// A plain web link starts no activity and loads into the same WebView.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("http://localhost/news.html", shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void pageEventsShowHideAndClearHistory() {
		WebViewClient client = shadowWebView.getWebViewClient();
		WebChromeClient chrome = shadowWebView.getWebChromeClient();
		// An error hides web_layout. A finish after the error-page title keeps it hidden, and only
		// a finish after a normal title shows it again.
		client.onReceivedError(webView, -2, "offline", "http://localhost/a.html");
		idle();
		assertEquals(View.GONE, webLayout.getVisibility());
		chrome.onReceivedTitle(webView, "找不到网页");
		client.onPageFinished(webView, "http://localhost/a.html");
		idle();
		assertEquals(View.GONE, webLayout.getVisibility());
		chrome.onReceivedTitle(webView, "News");
		client.onPageFinished(webView, "http://localhost/a.html");
		idle();
		assertEquals(View.VISIBLE, webLayout.getVisibility());
		assertFalse(shadowWebView.wasClearHistoryCalled());
		// This URL differs from the index in case, port and query, yet it must still clear
		// history, so the activity's patterns have to accept those variants.
		client.onPageFinished(webView, "http://localhost:18080/INDEX.html?x=1");
		assertTrue(shadowWebView.wasClearHistoryCalled());
	}

	@Test
	public void watchdogHidesPageStillLoading() {
		// The watchdog's 30 s sleep ends at once: its thread is interrupted.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread.currentThread().interrupt();
			task.run();
		});
		shadowWebView.getWebViewClient().onPageStarted(webView, "http://localhost/a.html", null);
		idle();
		assertEquals(View.GONE, webLayout.getVisibility());
	}

	@Test
	public void backGoesBackThenAsksBeforeExit() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		shadowWebView.setCanGoBack(true);
		// With history, back goes back. Without history, back is still consumed: it shows the
		// press-again toast and does not finish yet.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowWebView.getGoBackInvocations());
		shadowWebView.setCanGoBack(false);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void fileChooserAnswersCallbackOnce() {
		List<Uri> answers = new ArrayList<>();
		ValueCallback<Uri> callback = answers::add;
		WebChromeClient chrome = shadowWebView.getWebChromeClient();
		chrome.openFileChooser(callback, "image/*", null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picked = Uri.parse("content://media/1");
		// The second result for the same chooser must not reach the callback. A new chooser that
		// is cancelled then delivers null, so the list ends as picked, then null.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		chrome.openFileChooser(callback, null, null);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(2, answers.size());
		assertEquals(picked, answers.get(0));
		assertNull(answers.get(1));
	}

	@Test
	public void statisticsTitleAndDestroy() {
		// Page views are observed as log lines under FrontiaStatistics.TAG, named with the
		// canonical class name that BaseActivity passes. The missing action bar comes from
		// BaseActivity's no-title request.
		assertTrue(logged("pageviewStart com.beldavio.activity.MainActivity"));
		assertNull(activity.getActionBar());
		controller.pause();
		assertTrue(logged("pageviewEnd com.beldavio.activity.MainActivity"));
		controller.stop().destroy();
		// Destroy must both destroy the WebView and remove it from web_layout.
		assertTrue(shadowWebView.wasDestroyCalled());
		assertEquals(-1, webLayout.indexOfChild(webView));
	}

	/**
	 * Checks every message under the tag for an exact match and returns on the first hit.
	 */
	static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FrontiaStatistics.TAG)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}
}
