/*
 * Fragment-capable twin of BaseActivity: the same activityList registration from onCreate to
 * onDestroy and the same "config" lookup.
 */
package com.solnono.emarketbuyer.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.litesuits.common.data.DataKeeper;
import com.solnono.emarketbuyer.util.CommonClass;

/**
 * Base of the fragment screens: tracked in CommonClass.activityList while alive, and reads the
 * "config" store through getKeeperVal.
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonClass.activityList.add(this);
	}

	@Override
	protected void onDestroy() {
		CommonClass.activityList.remove(this);
		super.onDestroy();
	}

	/**
	 * The stored value, or "" when there is none.
	 */
	public String getKeeperVal(String key) {
		// Each call opens a new DataKeeper on "config"; nothing is cached in the activity.
		return new DataKeeper(this, "config").get(key, "");
	}
}
