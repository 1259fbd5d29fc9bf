// Stands in for LeanCloud's AVIMTypedMessage: the base of typed (here: text) messages.
package com.avos.avoscloud.im.v2;

public abstract class AVIMTypedMessage extends AVIMMessage {
}
