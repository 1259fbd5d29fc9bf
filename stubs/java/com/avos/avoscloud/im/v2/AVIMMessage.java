// Stands in for LeanCloud's AVIMMessage: a message with its conversation, sender, time, id and status.
package com.avos.avoscloud.im.v2;

public class AVIMMessage {
	public enum AVIMMessageStatus {
		AVIMMessageStatusNone, AVIMMessageStatusSending, AVIMMessageStatusSent, AVIMMessageStatusFailed
	}

	String conversationId;
	String messageId;
	String from;
	long timestamp;
	AVIMMessageStatus status = AVIMMessageStatus.AVIMMessageStatusNone;

	public String getConversationId() {
		return conversationId;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getFrom() {
		return from;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public AVIMMessageStatus getMessageStatus() {
		return status;
	}
}
