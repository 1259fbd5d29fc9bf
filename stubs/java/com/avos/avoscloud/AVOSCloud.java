// Stands in for LeanCloud's AVOSCloud: accepts the app ids and keeps the application context for the IM stand-in.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
	public static Context applicationContext;

	/**
	 * applicationId and clientKey are ignored here, unlike LeanCloud, which needs them.
	 */
	public static void initialize(Context context, String applicationId, String clientKey) {
		applicationContext = context.getApplicationContext();
	}
}
