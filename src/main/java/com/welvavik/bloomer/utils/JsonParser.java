/*
 * Sends GET, DELETE and POST calls through HttpURLConnection and folds every outcome into a
 * JSONObject. The public methods only pick the method, content type and body; request does the
 * connectivity check, URL escaping, sending and reading. Every failure path ends in error(), so
 * callers test the status field instead of catching exceptions.
 */
package com.welvavik.bloomer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Main-API calls, made on the caller's worker thread. Each returns the reply's JSON object,
 * whatever the HTTP status, and never null: without a network, or when the call or the parsing
 * fails, it returns {"status":"fail","error":{"code":402,"msg":...}}.
 */
public class JsonParser {
	/**
	 * Punctuation that encodeUrl keeps as it is, besides letters and digits. '#' is absent, so a
	 * '#' inside a value is sent escaped rather than cutting the URL.
	 */
	private static final String ALLOWED = "-._~!$&'()*+,;=:@/?";
	private final Context context;

	/** context is used for the connectivity check; null skips it. */
	public JsonParser(Context context) {
		this.context = context;
	}

	public JSONObject getJSONFromUrl(String url) {
		return request("GET", url, null, null);
	}

	public JSONObject getDeleteJSONFromUrl(String url) {
		return request("DELETE", url, null, null);
	}

	public JSONObject getPostJSONFromUrl(String url, JSONObject body) {
		// The object is sent as its compact JSON text, encoded as UTF-8.
		return request("POST", url, "application/json; charset=utf-8", body.toString());
	}

	public JSONObject getPostJSONFromUrl(String url, List<NameValuePair> params) {
		StringBuilder body = new StringBuilder();
		try {
			for (NameValuePair pair : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				// URLEncoder writes a space as '+', so name "a b" with value "x&y" becomes
				// a+b=x%26y.
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			return error(e.getMessage());
		}
		return request("POST", url, "application/x-www-form-urlencoded", body.toString());
	}

	private JSONObject request(String method, String url, String contentType, String body) {
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = manager.getActiveNetworkInfo();
			if (network == null || !network.isConnected()) {
				return error("Internet connection failed");
			}
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
			// 15 s to connect and 30 s to read, so a silent server ends in the error reply instead
			// of holding the worker thread.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// From status 400 up, the error stream is read, so the server's own JSON error is
			// returned. A missing stream leaves an empty body, which fails parsing and becomes the
			// "Cannot reach the server" reply.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
					: connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, n);
			}
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			return error("Cannot reach the server: " + e.getMessage());
		} finally {
			// Runs on every path, including when sending or parsing throws.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Callers append query values raw: characters not legal in a URL are percent-encoded as
	 * UTF-8, while the separators and existing %XX escapes stay.
	 */
	static String encodeUrl(String url) throws java.io.UnsupportedEncodingException {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// A '%' counts as an escape only with two hex digits after it; "a%4" at the end of the
			// URL becomes "a%254".
			boolean escape = c == '%' && i + 2 < url.length()
					&& Character.digit(url.charAt(i + 1), 16) >= 0 && Character.digit(url.charAt(i + 2), 16) >= 0;
			if (escape || (c < 128 && (Character.isLetterOrDigit(c) || ALLOWED.indexOf(c) >= 0))) {
				out.append(c);
			} else {
				// A surrogate pair is encoded as one code point; é becomes %C3%A9 and a space
				// becomes %20. i then moves past every character consumed.
				int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
				for (byte b : url.substring(i, end).getBytes("UTF-8")) {
					out.append('%').append(String.format("%02X", b & 0xFF));
				}
				i = end - 1;
			}
		}
		return out.toString();
	}

	/** The reply of a request that failed on its way: {"status":"fail","error":{"code":402,"msg":msg}}. */
	public static JSONObject error(String msg) {
		JSONObject json = new JSONObject();
		try {
			JSONObject error = new JSONObject();
			error.put("code", 402);
			error.put("msg", msg);
			json.put("error", error);
			json.put("status", "fail");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
