/*
 * Every call is one HttpURLConnection exchange: the public methods differ only in verb, header,
 * body and read timeout, and all go through execute, which reads the whole reply into memory
 * before parsing it. A status of 400 or more only switches to the error stream, so an error reply
 * with a JSON body still comes back as a non-null object, and callers must read its contents to
 * tell success.
 */
package com.welvavik.bloomer.Class;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Chat-server calls, made on the caller's worker thread. GET parameters are already in the url;
 * the header string goes out as the "Authorization" header. Each returns the parsed reply, or null
 * when the call or the parsing fails.
 */
public class BloomerJson {
	private static final int TIMEOUT = 30000;
	/** The pulls are long polls: the server holds them up to 25 s. */
	private static final int PULL_TIMEOUT = 45000;

	public static JSONObject executeHttpGetJson(String url) {
		return execute("GET", url, null, null, TIMEOUT);
	}

	public static JSONObject executeHttpGetJson(String url, String header) {
		return execute("GET", url, header, null, TIMEOUT);
	}

	public static JSONObject executeHttpPostSendMessage(String url, String header, JSONObject body) {
		return execute("POST", url, header, body, TIMEOUT);
	}

	public static JSONObject executeHttpGetJsonPullMessage(String url, String header) {
		return execute("GET", url, header, null, PULL_TIMEOUT);
	}

	public static JSONObject executeHttpGetJsonPullNotification(String url, String header) {
		return execute("GET", url, header, null, PULL_TIMEOUT);
	}

	private static JSONObject execute(String method, String url, String header, JSONObject body, int readTimeout) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting is capped at 15 s for every call; only the read timeout varies.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(readTimeout);
			connection.setRequestMethod(method);
			if (header != null) {
				connection.setRequestProperty("Authorization", header);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				// Encoded as UTF-8 to match the charset named in the Content-Type header.
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
					: connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			// The reply must be a single JSON object; an empty body or a top-level array throws
			// here and yields null.
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				// Runs on success and failure alike, releasing the connection.
				connection.disconnect();
			}
		}
	}
}
