/*
 * Network helpers. isOpenNetwork backs NetworkReceiver, and getRequest does a blocking GET for
 * AccessTokenThread. getRequest never throws: a bad URL, an I/O error or a status other than 200
 * is logged and returned as "". Callers must treat "" as failure, and must not call it on the main
 * thread.
 */
package com.beldavio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetUtils {

	/** Whether an active network is there. */
	public static boolean isOpenNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/** The body of a GET, or "" when the request fails. */
	public static String getRequest(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds to connect and ten seconds per read, so a silent server fails within
			// those limits instead of hanging the calling thread.
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("GET " + url + " answered " + connection.getResponseCode());
				return "";
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1, then decodes the whole buffer as
			// UTF-8 in one go, so a multibyte character split across chunks stays intact.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("GET " + url + " failed: " + e);
			return "";
		} finally {
			// Still null when new URL or openConnection threw, so there is nothing to disconnect.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
