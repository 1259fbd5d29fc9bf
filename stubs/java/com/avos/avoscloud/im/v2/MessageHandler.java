// Stands in for LeanCloud's MessageHandler: receives the messages of the registered type.
package com.avos.avoscloud.im.v2;

public abstract class MessageHandler<T extends AVIMMessage> {
	public abstract void onMessage(T message, AVIMConversation conversation, AVIMClient client);

	public abstract void onMessageReceipt(T message, AVIMConversation conversation, AVIMClient client);
}
