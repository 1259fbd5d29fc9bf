package com.solnono.emarketbuyer.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solnono.emarketbuyer.R;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Asks the lookup service at R.string.ip_api for this device's address (plain text reply). */
public class IPHelper {

	public interface IPHelperListener {
		void HttpSuccess(String result);
		void HttpFailure(String errorMsg);
	}

	private final String url;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public IPHelper(Context context) {
		this.url = context.getString(R.string.ip_api);
	}

	public void GetIPApi(final IPHelperListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ip = null;
				try {
					HttpURLConnection conn = CommonHttp.open(url);
					try {
						ip = CommonHttp.readText(conn).trim();
					} finally {
						conn.disconnect();
					}
				} catch (IOException e) {
					ip = null;
				}
				final String result = ip;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.HttpSuccess(result);
						} else {
							listener.HttpFailure(CommonHttp.NETWORK_ERROR);
						}
					}
				});
			}
		}).start();
	}
}
