package com.solnono.emarketbuyer.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solnono.emarketbuyer.R;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form-encoded params to baseUrl + action off the main thread and hands the parsed reply
 * envelope to the listener on the main thread.
 */
public class CommonHttp {
	static final int TIMEOUT = 15000;
	static final String NETWORK_ERROR = "网络连接失败";
	static final String PARSE_ERROR = "数据解析失败";

	public interface CommonHttpListener {
		void commonHttpSuccess(MyJsonResponse response);
		void commonHttpFailure(String errorMsg);
	}

	private final String url;
	private final CommonHttpListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CommonHttp(Context context, String action, CommonHttpListener listener) {
		this.url = context.getString(R.string.baseUrl) + action;
		this.listener = listener;
	}

	public void executeCall(HashMap<String, String> params) {
		// the caller may change its map for the next call
		final HashMap<String, String> copy = new HashMap<String, String>(params);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String failure;
				try {
					deliver(MyJsonResponse.parse(post(copy)));
					return;
				} catch (IOException e) {
					failure = NETWORK_ERROR;
				} catch (JSONException e) {
					failure = PARSE_ERROR;
				}
				final String msg = failure;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.commonHttpFailure(msg);
					}
				});
			}
		}).start();
	}

	private void deliver(final MyJsonResponse response) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.commonHttpSuccess(response);
			}
		});
	}

	private String post(Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			String value = e.getValue() == null ? "" : e.getValue();
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			return readText(conn);
		} finally {
			conn.disconnect();
		}
	}

	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	/** The reply body as UTF-8 text; an HTTP error status is an IOException. */
	static String readText(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			throw new IOException("HTTP " + code);
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			return new String(buf.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
