/*
 * Holds a single IM message in a public field, with no logic.
 */
package com.solnono.emarketbuyer.control;

import com.avos.avoscloud.im.v2.AVIMMessage;

public class ImTypeMessageResendEvent {
    public AVIMMessage message;
}
