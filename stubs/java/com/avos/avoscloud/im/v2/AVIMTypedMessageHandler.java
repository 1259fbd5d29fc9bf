// Stands in for LeanCloud's AVIMTypedMessageHandler: a MessageHandler for typed messages that ignores them by default.
package com.avos.avoscloud.im.v2;

public class AVIMTypedMessageHandler<T extends AVIMTypedMessage> extends MessageHandler<T> {
	@Override
	public void onMessage(T message, AVIMConversation conversation, AVIMClient client) {
	}

	@Override
	public void onMessageReceipt(T message, AVIMConversation conversation, AVIMClient client) {
	}
}
