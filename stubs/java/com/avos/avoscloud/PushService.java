// Stand-in for LeanCloud's PushService: remembers subscribed channels and their activities; delivers nothing.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PushService {

	private static final Map<String, Class<? extends Activity>> sChannels = new HashMap<String, Class<? extends Activity>>();
	private static Class<? extends Activity> sDefaultCallback;

	public static synchronized void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		AVInstallation.setContext(context);
		sDefaultCallback = cls;
	}

	/**
	 * The channel is only recorded in this map, so no push ever arrives, unlike LeanCloud.
	 */
	public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		AVInstallation.setContext(context);
		sChannels.put(channel, cls);
	}

	public static synchronized void unsubscribe(Context context, String channel) {
		sChannels.remove(channel);
	}

	/** The activity a push on this channel would open, or null when not subscribed. */
	public static synchronized Class<? extends Activity> getSubscribedActivity(String channel) {
		return sChannels.get(channel);
	}
}
