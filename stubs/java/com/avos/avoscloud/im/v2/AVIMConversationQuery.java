// Stands in for LeanCloud's AVIMConversationQuery: finds conversations by members and attributes on the backend stand-in.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AVIMConversationQuery {
	private final AVIMClient client;
	private final JsonArray members = new JsonArray();
	private final JsonObject attributes = new JsonObject();

	AVIMConversationQuery(AVIMClient client) {
		this.client = client;
	}

	public AVIMConversationQuery withMembers(List<String> peerIds, boolean includeSelf) {
		for (String id : peerIds) {
			members.add(id);
		}
		if (includeSelf) {
			members.add(client.clientId);
		}
		return this;
	}

	public AVIMConversationQuery whereEqualTo(String key, Object value) {
		attributes.add(key, new Gson().toJsonTree(value));
		return this;
	}

	public void findInBackground(final AVIMConversationQueryCallback callback) {
		JsonObject body = client.body();
		body.add("members", members);
		body.add("attributes", attributes);
		AVIMClient.post("im/conversations/find", body, new AVIMClient.Reply() {
			@Override
			public void done(JsonObject data, AVIMException e) {
				List<AVIMConversation> list = null;
				if (e == null) {
					list = new ArrayList<AVIMConversation>();
					for (JsonElement item : data.getAsJsonArray("conversations")) {
						list.add(new AVIMConversation(client, item.getAsJsonObject().get("id").getAsString()));
					}
				}
				callback.done(list, e);
			}
		});
	}
}
