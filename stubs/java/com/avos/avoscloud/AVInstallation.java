// Stand-in for LeanCloud's AVInstallation: an id made once per install; saves answer done(null).
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class AVInstallation {

	private static final String PREFS = "avoscloud_installation";
	private static AVInstallation sCurrent;
	private static Context sContext;

	private String installationId;

	/** Given by PushService, so the id can be kept in the app's preferences. */
	static void setContext(Context context) {
		if (sContext == null && context != null) {
			Context app = context.getApplicationContext();
			sContext = app != null ? app : context;
		}
	}

	public static synchronized AVInstallation getCurrentInstallation() {
		if (sCurrent == null) {
			sCurrent = new AVInstallation();
		}
		return sCurrent;
	}

	public static AVQuery<AVInstallation> getQuery() {
		return new AVQuery<AVInstallation>("_Installation");
	}

	public synchronized String getInstallationId() {
		if (installationId == null) {
			SharedPreferences sp = sContext == null ? null : sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			installationId = sp == null ? null : sp.getString("installationId", null);
			if (installationId == null) {
				installationId = UUID.randomUUID().toString().replace("-", "");
				if (sp != null) {
					sp.edit().putString("installationId", installationId).commit();
				}
			}
		}
		return installationId;
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	/**
	 * Nothing is saved remotely, and a callback always gets done(null) on the main thread.
	 * LeanCloud instead saves the installation to its cloud and passes any error.
	 */
	public void saveInBackground(final SaveCallback callback) {
		getInstallationId();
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
