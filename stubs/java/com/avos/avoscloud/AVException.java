// Stand-in for LeanCloud's AVException: the error a push callback may get (the stand-in passes null).
package com.avos.avoscloud;

public class AVException extends Exception {

	public AVException(String message) {
		super(message);
	}
}
