/*
 * Stand-in for the WeChat API server, on this machine at a free port (address()), for one app
 * (appid, secret). GET /sns/oauth2/access_token turns a code given to addUser into the token
 * "token-<code>" and openid "openid-<code>"; GET /sns/userinfo answers that user's fields for
 * them. An unknown app, code, token or openid gets an errcode answer.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class WeChatApiServer {

	private final HttpServer server;
	private final Map<String, String> nicknames = new ConcurrentHashMap<>();
	private final AtomicInteger tokenRequests = new AtomicInteger();

	public WeChatApiServer(String appId, String appSecret) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/sns/oauth2/access_token", exchange -> {
			tokenRequests.incrementAndGet();
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			String code = q.get("code");
			String json;
			if (!appId.equals(q.get("appid")) || !appSecret.equals(q.get("secret"))) {
				json = "{\"errcode\":40125,\"errmsg\":\"invalid appsecret\"}";
			} else if (!"authorization_code".equals(q.get("grant_type")) || code == null
					|| !nicknames.containsKey(code)) {
				json = "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
			} else {
				// A code here can be exchanged any number of times and never lapses, while WeChat
				// codes work once and expire shortly; this answer also leaves out the
				// refresh_token that WeChat returns.
				json = "{\"access_token\":\"token-" + code + "\",\"expires_in\":7200,\"openid\":\"openid-"
						+ code + "\",\"scope\":\"snsapi_userinfo\"}";
			}
			UpdateServer.answer(exchange, json);
		});
		server.createContext("/sns/userinfo", exchange -> {
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			String token = q.getOrDefault("access_token", "");
			String code = token.startsWith("token-") ? token.substring(6) : "";
			String json;
			if (!nicknames.containsKey(code) || !("openid-" + code).equals(q.get("openid"))) {
				json = "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}";
			} else {
				try {
					json = new JSONObject().put("openid", "openid-" + code)
							.put("nickname", nicknames.get(code)).put("sex", 0)
							.put("headimgurl", "").put("unionid", "union-" + code).toString();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			UpdateServer.answer(exchange, json);
		});
		server.start();
	}

	/** A user who signed in on the WeChat app, which hands the app this code. */
	public void addUser(String code, String nickname) {
		nicknames.put(code, nickname);
	}

	public String address() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public int tokenRequests() {
		return tokenRequests.get();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}
}
