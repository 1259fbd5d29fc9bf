// Stand-in for LeanCloud's AVPush: sending answers done(null); nothing is delivered.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class AVPush {

	private String channel;
	private String message;
	private AVQuery<? extends AVInstallation> query;
	private JSONObject data;
	private boolean pushToAndroid;

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setQuery(AVQuery<? extends AVInstallation> query) {
		this.query = query;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void setPushToAndroid(boolean pushToAndroid) {
		this.pushToAndroid = pushToAndroid;
	}

	/**
	 * Nothing is sent, and a callback always gets done(null), unlike LeanCloud.
	 */
	public void sendInBackground(final SendCallback callback) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.done(null);
			}
		});
	}
}
