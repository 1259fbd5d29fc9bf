/*
 * Base screen that registers itself in CommonClass.activityList for its lifetime and reads string
 * values from the "config" DataKeeper store.
 */
package com.solnono.emarketbuyer.activity;

import android.app.Activity;
import android.os.Bundle;

import com.litesuits.common.data.DataKeeper;
import com.solnono.emarketbuyer.util.CommonClass;

/**
 * Base of the plain screens. onCreate sets no content, so subclasses may still request window
 * features after calling it.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added after super so the exit dialog in CommonClass can finish this screen with the
		// others.
		CommonClass.activityList.add(this);
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so a destroyed screen is not left in the shared list.
		CommonClass.activityList.remove(this);
		super.onDestroy();
	}

	/**
	 * Opens a new DataKeeper on "config" per call and falls back to "" for a missing key.
	 */
	public String getKeeperVal(String key) {
		return new DataKeeper(this, "config").get(key, "");
	}
}
