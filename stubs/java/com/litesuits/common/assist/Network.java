// Stand-in for litesuits' Network helper: the active connection's type from ConnectivityManager.
package com.litesuits.common.assist;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {

	public enum NetType {
		None, Mobile, Wifi, Other
	}

	public static NetType getConnectedType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				return NetType.None;
			}
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return NetType.Wifi;
			case ConnectivityManager.TYPE_MOBILE:
				return NetType.Mobile;
			default:
				return NetType.Other;
			}
		} catch (SecurityException e) {
			return NetType.None;
		}
	}
}
