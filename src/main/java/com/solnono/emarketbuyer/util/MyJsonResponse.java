package com.solnono.emarketbuyer.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's reply envelope. data holds the text of the reply's data value (JSON text of an
 * array or object, or the string itself).
 */
public class MyJsonResponse {
	public int result;
	public String message;
	public String data;
	public String accesstoken;
	public String agreement_content;
	public int is_next;

	public static MyJsonResponse parse(String text) throws JSONException {
		JSONObject o = new JSONObject(text);
		MyJsonResponse r = new MyJsonResponse();
		r.result = o.getInt("result");
		String message = text(o, "message");
		r.message = message == null ? "" : message;
		r.data = text(o, "data");
		r.accesstoken = text(o, "accesstoken");
		r.agreement_content = text(o, "agreement_content");
		r.is_next = o.optInt("is_next");
		return r;
	}

	// null when the name is absent or JSON null; otherwise the value's text
	private static String text(JSONObject o, String name) {
		Object v = o.opt(name);
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		return v.toString();
	}
}
