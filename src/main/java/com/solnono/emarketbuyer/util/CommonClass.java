/*
 * Static helpers: a shared list of live activities, a version name lookup that falls back to "",
 * and an exit dialog that finishes every tracked activity.
 */
package com.solnono.emarketbuyer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class CommonClass {
	/** Live activities; the base activities add and remove themselves. */
	public static List<Activity> activityList = new ArrayList<Activity>();

	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			// Any lookup failure or a null versionName gives "" instead of throwing.
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	public static void ShowExitConfirm(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage("确定退出吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Iterates over a copy, so activities removing themselves from
						// activityList cannot disturb the loop; ones already finishing are
						// skipped.
						for (Activity ac : new ArrayList<Activity>(activityList)) {
							if (!ac.isFinishing()) {
								ac.finish();
							}
						}
						// Also finishes the caller, which need not be in activityList.
						activity.finish();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
