// Stands in for LeanCloud's AVIMMessageManager: keeps the message handlers and hands incoming messages to them.
package com.avos.avoscloud.im.v2;

import java.util.LinkedHashMap;
import java.util.Map;

public class AVIMMessageManager {
	private static final Map<Class<? extends AVIMMessage>, MessageHandler<?>> handlers = new LinkedHashMap<Class<? extends AVIMMessage>, MessageHandler<?>>();

	public static synchronized void registerMessageHandler(Class<? extends AVIMMessage> clazz, MessageHandler<?> handler) {
		handlers.put(clazz, handler);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void dispatch(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
		MessageHandler handler = null;
		synchronized (AVIMMessageManager.class) {
			for (Map.Entry<Class<? extends AVIMMessage>, MessageHandler<?>> entry : handlers.entrySet()) {
				if (entry.getKey().isInstance(message)) {
					handler = entry.getValue();
				}
			}
		}
		if (handler != null) {
			handler.onMessage(message, conversation, client);
		}
	}
}
