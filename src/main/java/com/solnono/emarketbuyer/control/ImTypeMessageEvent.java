/*
 * Pairs a typed IM message with its conversation; it holds no logic.
 */
package com.solnono.emarketbuyer.control;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

public class ImTypeMessageEvent {
    public AVIMTypedMessage message;
    public AVIMConversation conversation;
}
