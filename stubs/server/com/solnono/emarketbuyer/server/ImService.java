// Stands in for the LeanCloud IM cloud: clients, 1:1 conversations and messages, served under im/ as JSON over HTTP.
package com.solnono.emarketbuyer.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Protocol: POST im/open, im/conversations/find, im/conversations/create, im/messages/send, im/messages/query,
 * im/messages/poll with a JSON body carrying client_id. Replies are JSON; a refusal is HTTP 400 with {"error": text}.
 */
public class ImService implements HttpHandler {
	private static class Conv {
		String id;
		String name;
		Set<String> members;
		JsonObject attributes;
		List<Msg> messages = new ArrayList<Msg>();
		/** client id -> number of messages it has read */
		Map<String, Integer> read = new HashMap<String, Integer>();
	}

	private static class Msg {
		String id;
		String conversationId;
		String from;
		long timestamp;
		String text;
	}

	private final Map<String, String> clients = new HashMap<String, String>();
	private final List<Conv> conversations = new ArrayList<Conv>();
	/**
	 * Messages for the other members wait here until that client calls messages/poll, which hands
	 * them over once and then drops them; the real LeanCloud service instead pushes messages to
	 * connected clients over its realtime connection.
	 */
	private final Map<String, List<Msg>> inbox = new HashMap<String, List<Msg>>();
	private long lastTime;

	public ImService(BackendServer server) {
	}

	/**
	 * All conversations and messages live only in these in-memory collections, so reset or a
	 * restart loses them, whereas the LeanCloud cloud keeps conversations and message history
	 * stored between sessions.
	 */
	public synchronized void reset() {
		clients.clear();
		conversations.clear();
		inbox.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		JsonObject reply;
		try {
			String action = exchange.getRequestURI().getPath().substring("/im/".length());
			String text = new String(readAll(exchange.getRequestBody()), "UTF-8");
			JsonObject body = text.trim().length() == 0 ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
			synchronized (this) {
				reply = answer(action, body);
			}
		} catch (RuntimeException e) {
			code = 400;
			reply = new JsonObject();
			reply.addProperty("error", e instanceof IllegalArgumentException ? e.getMessage() : "请求错误");
		}
		byte[] bytes = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JsonObject answer(String action, JsonObject body) {
		String clientId = string(body, "client_id");
		if (clientId == null || clientId.length() == 0) {
			throw new IllegalArgumentException("缺少用户");
		}
		JsonObject reply = new JsonObject();
		if (action.equals("open")) {
			clients.put(clientId, string(body, "tag"));
			reply.addProperty("client_id", clientId);
		} else if (action.equals("conversations/find")) {
			Set<String> members = members(body);
			JsonObject where = body.has("attributes") ? body.getAsJsonObject("attributes") : new JsonObject();
			JsonArray list = new JsonArray();
			for (int i = conversations.size() - 1; i >= 0; i--) {
				Conv c = conversations.get(i);
				if (c.members.equals(members) && c.members.contains(clientId) && matches(c, where)) {
					list.add(toJson(c));
				}
			}
			reply.add("conversations", list);
		} else if (action.equals("conversations/create")) {
			Set<String> members = members(body);
			members.add(clientId);
			Conv c = body.has("unique") && body.get("unique").getAsBoolean() ? find(members) : null;
			if (c == null) {
				c = create(members, string(body, "name"),
						body.has("attributes") && body.get("attributes").isJsonObject() ? body.getAsJsonObject("attributes") : new JsonObject());
			}
			reply.add("conversation", toJson(c));
		} else if (action.equals("messages/send")) {
			Conv c = memberOf(clientId, string(body, "conversation_id"));
			String text = string(body, "text");
			reply.add("message", toJson(store(c, clientId, text == null ? "" : text)));
		} else if (action.equals("messages/query")) {
			Conv c = memberOf(clientId, string(body, "conversation_id"));
			int limit = body.has("limit") ? body.get("limit").getAsInt() : 20;
			int end = c.messages.size();
			String messageId = string(body, "message_id");
			if (messageId != null || body.has("timestamp")) {
				long timestamp = body.has("timestamp") ? body.get("timestamp").getAsLong() : Long.MAX_VALUE;
				end = 0;
				while (end < c.messages.size() && !c.messages.get(end).id.equals(messageId)
						&& c.messages.get(end).timestamp < timestamp) {
					end++;
				}
			}
			JsonArray list = new JsonArray();
			for (Msg m : c.messages.subList(Math.max(0, end - limit), end)) {
				list.add(toJson(m));
			}
			c.read.put(clientId, c.messages.size());
			reply.add("messages", list);
		} else if (action.equals("messages/poll")) {
			List<Msg> pending = inbox.remove(clientId);
			JsonArray list = new JsonArray();
			if (pending != null) {
				for (Msg m : pending) {
					list.add(toJson(m));
				}
			}
			reply.add("messages", list);
		} else {
			throw new IllegalArgumentException("未知请求");
		}
		return reply;
	}

	/** The client's conversations with messages, newest first: {to, last_msg, unread_MsgCnt}. */
	public synchronized JsonArray conversations(String clientId) {
		List<Conv> list = new ArrayList<Conv>();
		for (Conv c : conversations) {
			if (c.members.contains(clientId) && !c.messages.isEmpty()) {
				list.add(c);
			}
		}
		Collections.sort(list, new Comparator<Conv>() {
			@Override
			public int compare(Conv a, Conv b) {
				return Long.compare(last(b).timestamp, last(a).timestamp);
			}
		});
		JsonArray array = new JsonArray();
		for (Conv c : list) {
			String to = "";
			for (String m : c.members) {
				if (!m.equals(clientId)) {
					to = m;
				}
			}
			int read = c.read.containsKey(clientId) ? c.read.get(clientId) : 0;
			int unread = 0;
			for (Msg m : c.messages.subList(read, c.messages.size())) {
				if (!m.from.equals(clientId)) {
					unread++;
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("to", to);
			o.addProperty("last_msg", last(c).text);
			o.addProperty("unread_MsgCnt", String.valueOf(unread));
			array.add(o);
		}
		return array;
	}

	/** The seller app's part: sends text from seller to buyer in their 1:1 conversation; returns its id. */
	public synchronized String sendAsSeller(String sellerPhone, String buyerPhone, String text) {
		Set<String> members = new HashSet<String>();
		members.add("S" + sellerPhone);
		members.add("B" + buyerPhone);
		Conv c = find(members);
		if (c == null) {
			JsonObject attributes = new JsonObject();
			attributes.addProperty("type", 0);
			c = create(members, null, attributes);
		}
		store(c, "S" + sellerPhone, text);
		return c.id;
	}

	private Conv find(Set<String> members) {
		for (Conv c : conversations) {
			if (c.members.equals(members)) {
				return c;
			}
		}
		return null;
	}

	private Conv create(Set<String> members, String name, JsonObject attributes) {
		Conv c = new Conv();
		c.id = newId();
		c.name = name;
		c.members = members;
		c.attributes = attributes;
		conversations.add(c);
		return c;
	}

	private Conv memberOf(String clientId, String conversationId) {
		for (Conv c : conversations) {
			if (c.id.equals(conversationId) && c.members.contains(clientId)) {
				return c;
			}
		}
		throw new IllegalArgumentException("会话不存在");
	}

	private Msg store(Conv c, String from, String text) {
		Msg m = new Msg();
		m.id = newId();
		m.conversationId = c.id;
		m.from = from;
		m.timestamp = Math.max(System.currentTimeMillis(), lastTime + 1);
		lastTime = m.timestamp;
		m.text = text;
		c.messages.add(m);
		for (String member : c.members) {
			if (!member.equals(from)) {
				List<Msg> pending = inbox.get(member);
				if (pending == null) {
					pending = new ArrayList<Msg>();
					inbox.put(member, pending);
				}
				pending.add(m);
			}
		}
		return m;
	}

	private static boolean matches(Conv c, JsonObject where) {
		for (Map.Entry<String, JsonElement> e : where.entrySet()) {
			if (!e.getValue().equals(c.attributes.get(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	private static Set<String> members(JsonObject body) {
		Set<String> members = new HashSet<String>();
		if (body.has("members") && body.get("members").isJsonArray()) {
			for (JsonElement e : body.getAsJsonArray("members")) {
				members.add(e.getAsString());
			}
		}
		return members;
	}

	private static Msg last(Conv c) {
		return c.messages.get(c.messages.size() - 1);
	}

	private static String string(JsonObject body, String key) {
		JsonElement e = body.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	}

	private static JsonObject toJson(Conv c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", c.id);
		o.addProperty("name", c.name);
		JsonArray members = new JsonArray();
		for (String m : c.members) {
			members.add(m);
		}
		o.add("members", members);
		o.add("attributes", c.attributes);
		return o;
	}

	private static JsonObject toJson(Msg m) {
		JsonObject o = new JsonObject();
		o.addProperty("id", m.id);
		o.addProperty("conversation_id", m.conversationId);
		o.addProperty("from", m.from);
		o.addProperty("timestamp", m.timestamp);
		o.addProperty("text", m.text);
		return o;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}
}
