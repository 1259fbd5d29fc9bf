// Stand-in for LeanCloud's AVQuery: only collects conditions (the push stand-in delivers nothing).
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

public class AVQuery<T> {

	private final String className;
	private final Map<String, Object> conditions = new HashMap<String, Object>();

	public AVQuery(String className) {
		this.className = className;
	}

	public AVQuery<T> whereEqualTo(String key, Object value) {
		conditions.put(key, value);
		return this;
	}
}
