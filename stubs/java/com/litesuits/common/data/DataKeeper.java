// Stand-in for litesuits' DataKeeper: string values in a private SharedPreferences file.
package com.litesuits.common.data;

import android.content.Context;
import android.content.SharedPreferences;

public class DataKeeper {

	private SharedPreferences sp;

	public DataKeeper(Context context, String fileName) {
		sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public String get(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public void put(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
