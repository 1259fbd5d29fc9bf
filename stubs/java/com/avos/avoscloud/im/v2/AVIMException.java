// Stands in for LeanCloud's AVIMException: an IM request that failed.
package com.avos.avoscloud.im.v2;

public class AVIMException extends Exception {
	public AVIMException(String message) {
		super(message);
	}

	public AVIMException(String message, Throwable cause) {
		super(message, cause);
	}
}
