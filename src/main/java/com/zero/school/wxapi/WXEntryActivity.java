/*
 * Hosts a WebView whose start address comes from native tag 2, and drives a WeChat login for it.
 * handleAuthConfig takes a Base64 payload holding an IV and ciphertext. It decrypts the payload
 * with the native tag 3 key, stores appId, appSecret and requiredParams, and sends an auth request
 * that carries a random state. When wxApi delivers the response, onResp checks the state and
 * starts AccessTokenThread with handler. sendWechatInfo later encrypts the chosen user fields with
 * the same key and passes them to the page's getWechatInfo.
 */
package com.zero.school.wxapi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valvavo.so.ValvaVoSo;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zero.school.R;
import com.beldavio.util.AccessTokenThread;
import com.beldavio.util.CryptoUtil;
import com.beldavio.util.Logger;
import com.beldavio.activity.BaseActivity;

import java.security.SecureRandom;

import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler
{
	private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	static final String networkErrorMessage = "无网络连接，请检查并连接网络";
	public static final int REQUEST_CODE_FILE_CHOOSER = 5173;

	static final int MSG_TIMEOUT = 99;
	static final int MSG_RETRY = 100;
	static final int MSG_FINISH = 101;

	boolean isReady = true;

	private long lastBackPressTime = 0;
	long startTime = 0;

	WebView webView = null;
	RelativeLayout webContainer;

	ValueCallback uploadCallback;
	private Button flushButton;
	ProgressBar progressBar;
	String[] clearHistoryItems;
	Handler handler = null;

	IWXAPI wxApi;
	private NetworkReceiver networkReceiver = null;

	/**
	 * Regenerated for each auth request; onResp only acts on a response whose state equals it.
	 */
	private String randomState = null;
	private String appId = null;
	private String appSecret = null;
	/**
	 * Field names from need_param; sendWechatInfo copies exactly these keys, so handleAuthConfig
	 * must have run first.
	 */
	private String[] requiredParams = null;

	private void initWxApi() {
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	@Override
	public void onReq(BaseReq baseReq) {
		// Requests from WeChat are accepted and ignored.
		switch (baseReq.getType()) {
		default:
			break;
		}
	}

	final void handleAuthConfig(String encodeString) {
		try {
			// payload layout: 16-byte IV followed by the ciphertext
			byte[] data = Base64.decode(encodeString.getBytes(), Base64.DEFAULT);
			// For 48 decoded bytes, bytes 0 to 15 become the IV and 16 to 47 the 32-byte
			// ciphertext. Fewer than 16 bytes makes this size negative, and that exception is
			// caught below.
			byte[] cipher = new byte[data.length - 16];
			byte[] ivb = new byte[16];
			for (int i = 0; i < 16; ++i) {
				ivb[i] = data[i];
			}
			for (int i = 0; i < data.length - 16; ++i) {
				cipher[i] = data[i + 16];
			}

			// Tag 3 gives the key, which is the same one sendWechatInfo encrypts with.
			String decData = CryptoUtil
					.decrypt(ValvaVoSo.getInstance().obtainNeedValue(this, 3), cipher, ivb);
			JSONObject jObject = new JSONObject(decData);
			appId = jObject.getString("appid");
			appSecret = jObject.getString("appsecret");
			String param = jObject.getString("need_param");
			requiredParams = param.split(",");

			SendAuth.Req req = new SendAuth.Req();
			// A decimal string from a value in [0, 1) serves as the unguessable state echoed back
			// by WeChat.
			randomState = String.valueOf(new SecureRandom().nextDouble());
			Logger.debug("reandomState:" + randomState);
			req.scope = "snsapi_userinfo";
			req.state = randomState;
			wxApi.sendReq(req);
		} catch (Exception e) {
			// Bad Base64, a short payload, failed decryption or a missing JSON key are only
			// logged, and no auth request is sent.
			Logger.debug("解密失败");
		}
	}

	@Override
	public void onResp(BaseResp baseResp) {
		// Only a successful auth response continues; cancels, denials and other error codes are
		// dropped silently.
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if (baseResp instanceof SendAuth.Resp) {
				SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
				String code = authResp.code;
				if (authResp.state.compareTo(randomState) == 0) {
					// Starts AccessTokenThread on its own thread with the handler, the decrypted
					// credentials and the one-time code.
					new AccessTokenThread(handler, appId, appSecret, code)
							.start();
				}
			}
			break;
		default:
			break;
		}
	}

	private void initHandler() {
		// Must exist before onResp runs, because the thread it starts receives this handler.
		handler = new Handler(new MessageCallback(this));
	}

	private void initViews() {
		setContentView(R.layout.activity_main);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		webView = (WebView) findViewById(R.id.webView1);
		webContainer = (RelativeLayout) findViewById(R.id.web_layout);
		flushButton = (Button) findViewById(R.id.flush_btn);
		flushButton.setOnClickListener(new FlushClickListener(this));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView.setFadingEdgeLength(0);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setUserAgentString(webSettings.getUserAgentString()
				+ " lingdianxiaoyuan");
		webView.setVerticalFadingEdgeEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webSettings.setDefaultTextEncodingName("UTF-8");
		// disable system zoom
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(true);

		// Long presses go to LongClickListener.
		webView.setOnLongClickListener(new LongClickListener(this));

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.setWebChromeClient(new ChromeClient(this));
		webView.setWebViewClient(new WebClient(this));
		JsBridge bridge = new JsBridge(this, this);
		webView.addJavascriptInterface(bridge, "valvavo");

		// The first page address is native tag 2.
		webView.loadUrl(ValvaVoSo.getInstance().obtainNeedValue(this, 2));
	}

	private void registerNetworkReceiver() {
		// The null check stops a second registration of the same receiver.
		if (networkReceiver == null) {
			networkReceiver = new NetworkReceiver(this);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_CONNECTIVITY_CHANGE);
			registerReceiver(networkReceiver, intentFilter);
		}
	}

	private void unregisterNetworkReceiver() {
		// Clearing the field lets the receiver be registered again later, and stops a second
		// unregister.
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
	}

	final void sendWechatInfo(String resp) {
		try {
			JSONObject wechatInfoJson = new JSONObject(resp);
			JSONObject passInfoJson = new JSONObject();
			// getString throws on any listed key the response lacks, which aborts the whole send
			// into the failure toast.
			for (int i = 0; i < requiredParams.length; i++) {
				String value = wechatInfoJson.getString(requiredParams[i]);
				passInfoJson.put(requiredParams[i], value);
			}
			Logger.debug("passInfoJson:" + passInfoJson.toString());
			String key = ValvaVoSo.getInstance().obtainNeedValue(this, 3);
			String iv = CryptoUtil.randomString(16);
			byte[] ivb = iv.getBytes();
			String content = passInfoJson.toString();
			byte[] encryptData = CryptoUtil.encrypt(key, content, ivb);

			// prepend the IV to the ciphertext
			byte[] bsend = new byte[ivb.length + encryptData.length];
			for (int i = 0; i < ivb.length; i++) {
				bsend[i] = ivb[i];
			}
			for (int i = ivb.length; i < ivb.length + encryptData.length; i++) {
				bsend[i] = encryptData[i - ivb.length];
			}
			// NO_WRAP keeps the result on one line so it fits inside the quoted javascript: call.
			String sendString = Base64.encodeToString(bsend, Base64.NO_WRAP);
			webView.loadUrl(String.format("javascript:getWechatInfo(\"%s\")",
					sendString));
		} catch (Exception e) {
			Toast.makeText(WXEntryActivity.this, "微信登录失败", Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Hands over the picked Uri, or null on cancel or missing data. The callback is then
		// cleared so it is answered once.
		if (requestCode == REQUEST_CODE_FILE_CHOOSER && uploadCallback != null) {
			Uri uri = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			uploadCallback.onReceiveValue(uri);
			uploadCallback = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setupExceptionHandler() {
		UncaughtExceptionHandler crashHandler = new UncaughtExceptionHandler(
				this);
		// Installs the handler for every thread in the process, not just this activity.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate; the resource lookup does not depend on the base class setup.
		clearHistoryItems = getResources().getStringArray(R.array.clear_history);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setupExceptionHandler();
		// initViews must come before initWebView, which uses the webView it finds.
		initViews();
		initWebView();
		initHandler();
		registerNetworkReceiver();
		initWxApi();
	}

	@Override
	protected void onDestroy() {
		Logger.debug("on destroy");
		// The WebView is detached before destroy, and pending messages are removed so none runs
		// against torn-down views.
		webContainer.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
		handler.removeCallbacksAndMessages(null);

		unregisterNetworkReceiver();

		handler = null;

		super.onDestroy();

		android.os.Process.killProcess(android.os.Process.myPid());
		Logger.debug("on destroy over");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// While the page is visible, Back first steps back through WebView history.
			if(webContainer.getVisibility() == View.VISIBLE && webView.canGoBack()){
				webView.goBack();
				return true;
			}
			long currentTime = System.currentTimeMillis();
			// Presses at 0 ms and 1500 ms exit. Presses at 0 ms and 2500 ms show the toast again
			// and restart the window.
			if (currentTime - lastBackPressTime > 2000) {
				Toast.makeText(this.getApplicationContext(),
						"再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
				return true;
			} else {
				Logger.debug("quit");
				// After finishing, control falls through to super.onKeyDown.
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newest intent. handleIntent then passes any WeChat
		// result to onReq or onResp.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}
}
