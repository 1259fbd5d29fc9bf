// Stand-in for LeanCloud's SendCallback.
package com.avos.avoscloud;

public abstract class SendCallback {
	public abstract void done(AVException e);
}
