// Stands in for LeanCloud's AVIMClient: an IM client that talks HTTP to the backend stand-in's im/ paths and polls for its messages.
package com.avos.avoscloud.im.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AVIMClient {
	private static final Map<String, AVIMClient> clients = new HashMap<String, AVIMClient>();
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "im-request");
			t.setDaemon(true);
			return t;
		}
	});
	private static AVIMClientEventHandler eventHandler;

	final String clientId;
	private final String tag;
	private boolean polling;
	private volatile String pollUrl;

	interface Reply {
		void done(JsonObject data, AVIMException e);
	}

	private AVIMClient(String clientId, String tag) {
		this.clientId = clientId;
		this.tag = tag;
	}

	public static synchronized AVIMClient getInstance(String clientId, String tag) {
		AVIMClient client = clients.get(clientId);
		if (client == null) {
			client = new AVIMClient(clientId, tag);
			clients.put(clientId, client);
		}
		return client;
	}

	/**
	 * The handler is only stored and no connection event ever reaches it here. LeanCloud calls it
	 * when the connection pauses, resumes or the client goes offline.
	 */
	public static void setClientEventHandler(AVIMClientEventHandler handler) {
		eventHandler = handler;
	}

	public void open(final AVIMClientCallback callback) {
		JsonObject body = body();
		body.addProperty("tag", tag);
		post("im/open", body, new Reply() {
			@Override
			public void done(JsonObject data, AVIMException e) {
				if (e == null) {
					startPolling(baseUrl() + "im/messages/poll");
				}
				if (callback != null) {
					callback.done(AVIMClient.this, e);
				}
			}
		});
	}

	public AVIMConversationQuery getQuery() {
		return new AVIMConversationQuery(this);
	}

	public void createConversation(List<String> members, String name, Map<String, Object> attributes,
			boolean isTransient, boolean isUnique, final AVIMConversationCreatedCallback callback) {
		JsonObject body = body();
		Gson gson = new Gson();
		body.add("members", gson.toJsonTree(members));
		body.addProperty("name", name);
		body.add("attributes", attributes == null ? new JsonObject() : gson.toJsonTree(attributes));
		// isTransient is never sent, so the conversation is never transient, unlike LeanCloud's
		// createConversation.
		body.addProperty("unique", isUnique);
		post("im/conversations/create", body, new Reply() {
			@Override
			public void done(JsonObject data, AVIMException e) {
				String id = e == null ? data.getAsJsonObject("conversation").get("id").getAsString() : null;
				callback.done(new AVIMConversation(AVIMClient.this, id), e);
			}
		});
	}

	JsonObject body() {
		JsonObject body = new JsonObject();
		body.addProperty("client_id", clientId);
		return body;
	}

	/**
	 * Messages arrive by polling im/messages/poll over HTTP once a second, and a failed poll is
	 * dropped without any report. LeanCloud instead pushes messages over an open connection.
	 */
	private synchronized void startPolling(String url) {
		pollUrl = url;
		if (polling) {
			return;
		}
		polling = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					poll();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "im-poll-" + clientId);
		t.setDaemon(true);
		t.start();
	}

	private void poll() {
		final JsonArray messages;
		try {
			messages = request(pollUrl, body()).getAsJsonArray("messages");
		} catch (AVIMException e) {
			return;
		}
		if (messages == null || messages.size() == 0) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (JsonElement item : messages) {
					AVIMMessage message = toMessage(item.getAsJsonObject());
					AVIMMessageManager.dispatch(message,
							new AVIMConversation(AVIMClient.this, message.conversationId), AVIMClient.this);
				}
			}
		});
	}

	static AVIMMessage toMessage(JsonObject o) {
		AVIMTextMessage text = new AVIMTextMessage();
		text.setText(o.get("text").getAsString());
		AVIMMessage message = text;
		message.messageId = o.get("id").getAsString();
		message.conversationId = o.get("conversation_id").getAsString();
		message.from = o.get("from").getAsString();
		message.timestamp = o.get("timestamp").getAsLong();
		message.status = AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent;
		return message;
	}

	/** The app's baseUrl setting, read on the calling (main) thread. */
	static String baseUrl() {
		Context context = AVOSCloud.applicationContext;
		if (context == null) {
			return null;
		}
		return context.getString(context.getResources().getIdentifier("baseUrl", "string",
				context.getPackageName()));
	}

	/** Runs the request off the main thread and answers on the main thread. */
	static void post(String path, final JsonObject body, final Reply reply) {
		final String baseUrl = baseUrl();
		final String url = baseUrl + path;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				JsonObject data = null;
				AVIMException error = null;
				try {
					if (baseUrl == null) {
						throw new AVIMException("AVOSCloud 未初始化");
					}
					data = request(url, body);
				} catch (AVIMException e) {
					error = e;
				}
				final JsonObject d = data;
				final AVIMException err = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						reply.done(d, err);
					}
				});
			}
		});
	}

	static JsonObject request(String url, JsonObject body) throws AVIMException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) > 0) {
					buf.write(b, 0, n);
				}
				in.close();
			}
			String text = buf.toString("UTF-8");
			JsonObject reply = text.length() == 0 ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
			if (code >= 400) {
				throw new AVIMException(reply.has("error") ? reply.get("error").getAsString() : "服务器错误 " + code);
			}
			return reply;
		} catch (IOException e) {
			throw new AVIMException("网络连接失败", e);
		} catch (RuntimeException e) {
			throw new AVIMException("服务器返回数据错误", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
