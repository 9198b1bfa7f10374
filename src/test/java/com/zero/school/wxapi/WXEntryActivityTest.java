/*
 * Robolectric tests for WXEntryActivity, which loads the page named by valvavo.2 and uses the key
 * in valvavo.3. They drive WebClient, ChromeClient, MessageCallback, NetworkReceiver and JsBridge
 * through the real activity. The sign-in test runs the whole loop: config encrypted with
 * CryptoUtil, a SendAuth request recorded by LocalWXAPI, the answer as a new intent,
 * AccessTokenThread against a local WeChatApiServer, and the encrypted user info back in the page.
 */
package com.zero.school.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import com.beldavio.util.AccessTokenThread;
import com.beldavio.util.CryptoUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.LocalWXAPI;
import com.zero.school.MainLooper;
import com.zero.school.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.WeChatApiServer;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	private static final String PAGE = "http://localhost:18080/wechat.html";
	/**
	 * Sixteen ASCII characters give 16 key bytes, that is AES-128 in CryptoUtil.
	 */
	private static final String KEY = "k3Y-of-16-bytes!";

	private ActivityController<WXEntryActivity> controller;
	private WXEntryActivity activity;
	private ShadowWebView web;

	@Before
	public void start() {
		// Set before setup, since the activity needs the page and key when it is created.
		System.setProperty("valvavo.2", PAGE);
		System.setProperty("valvavo.3", KEY);
		controller = Robolectric.buildActivity(WXEntryActivity.class).setup();
		activity = controller.get();
		web = shadowOf(activity.webView);
	}

	@After
	public void reset() {
		// Both are global to the JVM. Clearing them keeps the activity's crash handler and the
		// local API address out of later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		System.clearProperty(AccessTokenThread.API_PROPERTY);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts receivers registered for CONNECTIVITY_ACTION, to check that the activity adds exactly
	 * one and removes it by the end of its lifecycle.
	 */
	private int connectivityReceivers() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).getReceiversForIntent(
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size();
	}

	@Test
	public void startsAsWeChatStartsIt() {
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" lingdianxiaoyuan"));
		assertTrue(web.getJavascriptInterface("valvavo") instanceof JsBridge);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);
		assertEquals(1, connectivityReceivers());
		activity.findViewById(R.id.flush_btn).performClick();
		assertEquals(1, web.getReloadInvocations());
		assertTrue(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
		// After the full teardown, the connectivity receiver must be gone and the WebView
		// destroyed.
		controller.pause().stop().destroy();
		assertEquals(0, connectivityReceivers());
		assertTrue(web.wasDestroyCalled());
	}

	@Test
	public void pageEventsWatchdogRetryFinishAndLinks() {
		WebViewClient client = web.getWebViewClient();
		client.onPageStarted(activity.webView, PAGE, null);
		// Advancing 30 s fires the watchdog while the page is still not ready, which hides
		// webContainer; the retry then reloads and shows it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(View.GONE, activity.webContainer.getVisibility());
		activity.handler.sendEmptyMessage(WXEntryActivity.MSG_RETRY);
		idle();
		assertEquals(1, web.getReloadInvocations());
		assertEquals(View.VISIBLE, activity.webContainer.getVisibility());

		client.onPageStarted(activity.webView, PAGE, null);
		web.getWebChromeClient().onProgressChanged(activity.webView, 40);
		assertEquals(40, activity.progressBar.getProgress());
		assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
		client.onPageFinished(activity.webView, PAGE);
		// The finish comes before 30 s pass, so isReady is set and the watchdog that fires during
		// this idle leaves the page shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(activity.isReady);
		assertEquals(View.GONE, activity.progressBar.getVisibility());
		assertEquals(View.VISIBLE, activity.webContainer.getVisibility());
		assertFalse(web.wasClearHistoryCalled());

		client.onPageStarted(activity.webView, PAGE, null);
		// An error between start and finish keeps the finish from posting MSG_FINISH, so
		// webContainer stays hidden, while the index URL still clears history.
		client.onReceivedError(activity.webView, -2, "offline", PAGE);
		client.onPageFinished(activity.webView, "http://localhost:18080/index.html");
		idle();
		assertEquals(View.GONE, activity.webContainer.getVisibility());
		assertTrue(web.wasClearHistoryCalled());

		assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:10086"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		client.shouldOverrideUrlLoading(activity.webView, "mailto:a@b.cn");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(activity.webView, "http://localhost/news.html");
		assertEquals("http://localhost/news.html", web.getLastLoadedUrl());
	}

	/**
	 * Builds the format JsBridge expects: a random 16-character IV followed by the ciphertext, all
	 * Base64 without line breaks. A 60-byte JSON pads to 64 bytes of ciphertext, giving 80 bytes
	 * and 108 Base64 characters.
	 */
	private static String encryptForApp(String json) throws Exception {
		byte[] iv = CryptoUtil.randomString(16).getBytes();
		byte[] cipher = CryptoUtil.encrypt(KEY, json, iv);
		byte[] all = Arrays.copyOf(iv, iv.length + cipher.length);
		System.arraycopy(cipher, 0, all, iv.length, cipher.length);
		return Base64.encodeToString(all, Base64.NO_WRAP);
	}

	/**
	 * The intent WeChat sends back: error code 0, the sign-in code, and the state that must match
	 * the request.
	 */
	private static Intent answer(String code, String state) {
		return new Intent().putExtra(LocalWXAPI.EXTRA_ERR_CODE, 0)
				.putExtra(LocalWXAPI.EXTRA_CODE, code).putExtra(LocalWXAPI.EXTRA_STATE, state);
	}

	/**
	 * Sends an encrypted config through the bridge and returns the last recorded request, which is
	 * the SendAuth.Req the activity made for that config.
	 */
	private SendAuth.Req login(JsBridge bridge, String needParam) throws Exception {
		List<?> sent = ((LocalWXAPI) activity.wxApi).sentRequests;
		bridge.wechatLogin(encryptForApp("{\"appid\":\"wxapp\",\"appsecret\":\"s3cret\",\"need_param\":\""
				+ needParam + "\"}"));
		return (SendAuth.Req) sent.get(sent.size() - 1);
	}

	@Test
	public void signsInWithWeChat() throws Exception {
		WeChatApiServer server = new WeChatApiServer("wxapp", "s3cret");
		try {
			server.addUser("code-1", "小明");
			System.setProperty(AccessTokenThread.API_PROPERTY, server.address());
			JsBridge bridge = (JsBridge) web.getJavascriptInterface("valvavo");
			List<?> sent = ((LocalWXAPI) activity.wxApi).sentRequests;

			// Base64 of 64 zero bytes is not a usable config, and the activity must ignore it
			// without sending any request.
			bridge.wechatLogin(Base64.encodeToString(new byte[64], Base64.NO_WRAP));
			assertTrue(sent.isEmpty());

			SendAuth.Req req = login(bridge, "openid,nickname");
			assertEquals("snsapi_userinfo", req.scope);
			// The answer whose state has an extra character must be ignored. Only the matching one
			// starts the token exchange, so the server sees exactly one token request.
			controller.newIntent(answer("code-1", req.state + "0"));
			controller.newIntent(answer("code-1", req.state));
			MainLooper.idleUntil(() -> web.getLastLoadedUrl().startsWith("javascript:"));
			assertEquals(1, server.tokenRequests());
			String url = web.getLastLoadedUrl();
			// The page gets javascript:getWechatInfo("…"). Dropping the 26-character prefix and
			// the closing two characters leaves Base64 of the IV followed by the ciphertext.
			byte[] data = Base64.decode(url.substring("javascript:getWechatInfo(\"".length(),
					url.length() - 2), Base64.DEFAULT);
			JSONObject info = new JSONObject(CryptoUtil.decrypt(KEY,
					Arrays.copyOfRange(data, 16, data.length), Arrays.copyOf(data, 16)));
			// need_param openid,nickname limits the returned object to exactly those two fields.
			assertEquals(2, info.length());
			assertEquals("openid-code-1", info.getString("openid"));
			assertEquals("小明", info.getString("nickname"));

			SendAuth.Req second = login(bridge, "openid,phone");
			// Every sign-in draws a fresh state. Asking for openid,phone must end in the sign-in
			// failure toast instead of a page call.
			assertFalse(second.state.equals(req.state));
			controller.newIntent(answer("code-1", second.state));
			MainLooper.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}

	@Test
	public void fileChooserAnswersCallbackOnce() {
		List<Uri> answers = new ArrayList<>();
		ValueCallback<Uri> callback = answers::add;
		ChromeClient chrome = (ChromeClient) web.getWebChromeClient();
		chrome.openFileChooser(callback);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picked = Uri.parse("content://media/1");
		// Only the first of the two results for one chooser may reach the callback; the cancelled
		// second chooser adds null.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		chrome.openFileChooser(callback, "image/*");
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(picked, null), answers);
	}

	@Test
	public void backGoesBackWhileShownElsePressTwiceToFinish() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		web.setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, web.getGoBackInvocations());
		// Once webContainer is hidden, back stops going back even though canGoBack is still true.
		// It shows the press-again toast, and a second press finishes the activity.
		activity.webContainer.setVisibility(View.GONE);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, web.getGoBackInvocations());
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void networkLossToastsAndReturnRetries() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Losing the network must only show a toast, with no reload. The reload, and webContainer
		// shown again, come only when the network returns after that loss.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(WXEntryActivity.networkErrorMessage, ShadowToast.getTextOfLatestToast());
		assertEquals(0, web.getReloadInvocations());
		activity.webContainer.setVisibility(View.GONE);
		shadowOf(cm).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(1, web.getReloadInvocations());
		assertEquals(View.VISIBLE, activity.webContainer.getVisibility());
	}
}
