package com.solnono.emarketbuyer.util;

import java.security.MessageDigest;

/** Password digest sent to the backend: lowercase MD5 hex of the UTF-8 text. */
public class PwdCrypto {

	public static String Encrypto(String plain) {
		if (plain.length() == 0) {
			// LoginActivity checks for an empty password after this call
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return SimpleCrypto.toHex(md.digest(plain.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
