// Stands in for LeanCloud's AVIMConversation: sends to and reads the history of one conversation on the backend stand-in.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AVIMConversation {
	private final AVIMClient client;
	private final String conversationId;

	AVIMConversation(AVIMClient client, String conversationId) {
		this.client = client;
		this.conversationId = conversationId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void sendMessage(final AVIMMessage message, final AVIMConversationCallback callback) {
		message.from = client.clientId;
		message.conversationId = conversationId;
		message.timestamp = System.currentTimeMillis();
		message.status = AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending;
		JsonObject body = client.body();
		body.addProperty("conversation_id", conversationId);
		// Any message that is not an AVIMTextMessage is sent as empty text. LeanCloud sends each
		// message type's own content.
		body.addProperty("text", message instanceof AVIMTextMessage ? ((AVIMTextMessage) message).getText() : "");
		AVIMClient.post("im/messages/send", body, new AVIMClient.Reply() {
			@Override
			public void done(JsonObject data, AVIMException e) {
				if (e == null) {
					JsonObject stored = data.getAsJsonObject("message");
					message.messageId = stored.get("id").getAsString();
					message.timestamp = stored.get("timestamp").getAsLong();
					message.status = AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent;
				} else {
					message.status = AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed;
				}
				if (callback != null) {
					callback.done(e);
				}
			}
		});
	}

	/** The newest limit messages, oldest first. */
	public void queryMessages(int limit, AVIMMessagesQueryCallback callback) {
		JsonObject body = client.body();
		body.addProperty("conversation_id", conversationId);
		body.addProperty("limit", limit);
		query(body, callback);
	}

	/** The limit messages before the given one, oldest first. */
	public void queryMessages(String msgId, long timestamp, int limit, AVIMMessagesQueryCallback callback) {
		JsonObject body = client.body();
		body.addProperty("conversation_id", conversationId);
		body.addProperty("message_id", msgId);
		body.addProperty("timestamp", timestamp);
		body.addProperty("limit", limit);
		query(body, callback);
	}

	private void query(JsonObject body, final AVIMMessagesQueryCallback callback) {
		AVIMClient.post("im/messages/query", body, new AVIMClient.Reply() {
			@Override
			public void done(JsonObject data, AVIMException e) {
				List<AVIMMessage> messages = null;
				if (e == null) {
					messages = new ArrayList<AVIMMessage>();
					for (JsonElement item : data.getAsJsonArray("messages")) {
						messages.add(AVIMClient.toMessage(item.getAsJsonObject()));
					}
				}
				callback.done(messages, e);
			}
		});
	}
}
