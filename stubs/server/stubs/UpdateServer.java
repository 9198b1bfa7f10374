/*
 * Stand-in for the app's update server, on this machine at the port of url_updata: every GET
 * answers {"data":{"versionName":V,"downUrl":U}} for the V and U it is started with.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class UpdateServer {

	private final HttpServer server;

	public UpdateServer(int port, String versionName, String downUrl) throws Exception {
		JSONObject data = new JSONObject().put("versionName", versionName).put("downUrl", downUrl);
		String body = new JSONObject().put("data", data).toString();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> answer(exchange, body));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
