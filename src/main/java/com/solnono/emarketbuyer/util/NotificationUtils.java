package com.solnono.emarketbuyer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.solnono.emarketbuyer.R;

import java.util.HashSet;
import java.util.Set;

public class NotificationUtils {
	private static final String CHANNEL_ID = "im_message";
	/** Ids of the conversations whose chat is showing. */
	private static Set<String> tagSet = new HashSet<String>();

	public static synchronized void addTag(String tag) {
		tagSet.add(tag);
	}

	public static synchronized void removeTag(String tag) {
		tagSet.remove(tag);
	}

	public static synchronized boolean hasTag(String tag) {
		return tagSet.contains(tag);
	}

	/** A notification with the given id replaces the earlier one with that id. */
	public static void showNotification(Context context, int id, String title, String content,
			PendingIntent intent) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
				.setContentText(content).setContentIntent(intent)
				.setAutoCancel(true);
		manager.notify(id, builder.build());
	}
}
