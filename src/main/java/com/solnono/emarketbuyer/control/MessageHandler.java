/*
 * Routes each typed message by whether NotificationUtils holds a tag for its conversation: with
 * one, it is wrapped in an ImTypeMessageEvent and posted on the default EventBus; without one, a
 * notification is built whose tap broadcasts the sender id to NotificationBroadcastReceiver.
 */
package com.solnono.emarketbuyer.control;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.solnono.emarketbuyer.util.NotificationUtils;

import de.greenrobot.event.EventBus;

/**
 * Incoming messages: shown in the chat when that conversation's chat is open, else as a
 * notification that opens the chat through NotificationBroadcastReceiver.
 */
public class MessageHandler extends AVIMTypedMessageHandler<AVIMTypedMessage> {
	private Context context;

	public MessageHandler(Context context) {
		this.context = context;
	}

	@Override
	public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
		if (NotificationUtils.hasTag(conversation.getConversationId())) {
			ImTypeMessageEvent event = new ImTypeMessageEvent();
			event.message = message;
			event.conversation = conversation;
			EventBus.getDefault().post(event);
		} else {
			// Non-text messages give an empty notification body.
			String content = message instanceof AVIMTextMessage ? ((AVIMTextMessage) message).getText() : "";
			Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
			intent.putExtra("member_id", message.getFrom());
			// The sender's hashCode serves as both request code and notification id, so one sender
			// maps to one PendingIntent, whose member_id extra FLAG_UPDATE_CURRENT refreshes.
			int id = message.getFrom().hashCode();
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationUtils.showNotification(context, id, "新消息", content, pendingIntent);
		}
	}
}
