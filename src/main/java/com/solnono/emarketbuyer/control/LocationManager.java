/*
 * getInstance hands out one lazily created instance. init must run once with a Context before
 * start, stop or any fix can happen, and the listener it registers then stores each non-null fix
 * in mLocation for getBDLocation.
 */
package com.solnono.emarketbuyer.control;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * Process-wide holder of the Baidu location client. It keeps the last fix the client reported.
 */
public class LocationManager {

	private static LocationManager instance;

	private LocationClient mLocationClient;

	/**
	 * volatile so a fix written by the listener is visible to readers on other threads.
	 */
	private volatile BDLocation mLocation;

	public static synchronized LocationManager getInstance() {
		if (instance == null) {
			instance = new LocationManager();
		}
		return instance;
	}

	private LocationManager() {
	}

	/**
	 * Creates the client and starts it.
	 */
	public void init(Context context) {
		mLocationClient = new LocationClient(context);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Null reports are dropped, so an earlier fix is kept.
				if (location != null) {
					mLocation = location;
				}
			}
		});
		start();
	}

	/**
	 * Starts the client unless it is already running.
	 */
	public void start() {
		// Does nothing before init, when there is no client yet.
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}

	public void stop() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}

	/**
	 * The last fix, or null while there has been none.
	 */
	public BDLocation getBDLocation() {
		return mLocation;
	}
}
