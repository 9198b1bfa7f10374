/*
 * Runs off the main thread: construct it with the handler whose looper should get the result, then
 * call start. Both requests go through HttpGetUtils.getRequest, and the second uses the
 * access_token and openid read from the first answer's JSON.
 */
package com.beldavio.util;

import android.os.Handler;

import com.beldavio.utils.HttpGetUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Exchanges a WeChat sign-in code for an access token and openid, fetches the user info with
 * them and sends its JSON to the handler as MSG_USER_INFO ("" when a step fails).
 */
public class AccessTokenThread extends Thread {

	public static final int MSG_USER_INFO = 1;
	/** The API's base address, a setting so that runs can point it at a stand-in. */
	public static final String API_PROPERTY = "wechat.api";
	private static final String DEFAULT_API = "https://api.weixin.qq.com";

	private final Handler handler;
	private final String appId;
	private final String appSecret;
	private final String code;

	public AccessTokenThread(Handler handler, String appId, String appSecret, String code) {
		this.handler = handler;
		this.appId = appId;
		this.appSecret = appSecret;
		this.code = code;
	}

	@Override
	public void run() {
		// Read inside run rather than in the constructor, so a property set after the thread is
		// built still applies.
		String api = System.getProperty(API_PROPERTY, DEFAULT_API);
		String userInfo = "";
		try {
			// getRequest returns "" on failure, and new JSONObject("") throws, so a failed token
			// call lands in the catch with userInfo still "". A JSON answer without access_token
			// or openid also throws there.
			JSONObject token = new JSONObject(HttpGetUtils.getRequest(api
					+ "/sns/oauth2/access_token?appid=" + encode(appId)
					+ "&secret=" + encode(appSecret) + "&code=" + encode(code)
					+ "&grant_type=authorization_code"));
			userInfo = HttpGetUtils.getRequest(api + "/sns/userinfo?access_token="
					+ encode(token.getString("access_token")) + "&openid="
					+ encode(token.getString("openid")));
		} catch (Exception e) {
			Logger.debug("access token failed: " + e);
		}
		// Sent outside the try, so the handler hears back exactly once per run, with either the
		// body or "".
		handler.obtainMessage(MSG_USER_INFO, userInfo).sendToTarget();
	}

	/**
	 * Percent-encodes each query value as UTF-8, so codes or secrets containing &, = or spaces
	 * cannot break the query.
	 */
	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}
}
