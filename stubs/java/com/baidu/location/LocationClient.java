// Stand-in for Baidu's location client: reports the position from Android's android.location.LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStarted;
	private Location mLastReported;

	private final LocationListener mDeviceListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		Context app = context.getApplicationContext();
		mContext = app != null ? app : context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Reports the newest last known fix (posted on the main thread) and, on the first call only,
	 * registers for updates from every provider. Calling it again only reports a last known fix not yet reported.
	 */
	public void start() {
		LocationManager lm = locationManager();
		if (lm == null) {
			mStarted = true;
			return;
		}
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (RuntimeException e) {
				// SecurityException without the location permission
			}
		}
		if (best != null) {
			final Location last = best;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					report(last);
				}
			});
		}
		if (mStarted) {
			return;
		}
		mStarted = true;
		for (String provider : lm.getAllProviders()) {
			try {
				// Updates arrive on every change from every provider for as long as the client
				// runs, whereas Baidu's client with its default options locates only once.
				lm.requestLocationUpdates(provider, 0, 0, mDeviceListener, Looper.getMainLooper());
			} catch (RuntimeException e) {
				// SecurityException or an unusable provider
			}
		}
	}

	public void stop() {
		if (!mStarted) {
			return;
		}
		mStarted = false;
		mLastReported = null;
		mHandler.removeCallbacksAndMessages(null);
		LocationManager lm = locationManager();
		if (lm != null) {
			try {
				lm.removeUpdates(mDeviceListener);
			} catch (RuntimeException e) {
			}
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private void report(Location location) {
		if (!mStarted) {
			return;
		}
		// The passive provider repeats every other provider's fix.
		Location prev = mLastReported;
		if (prev != null && prev.getTime() == location.getTime() && prev.getLatitude() == location.getLatitude()
				&& prev.getLongitude() == location.getLongitude()) {
			return;
		}
		mLastReported = location;
		BDLocation bd = new BDLocation();
		// The coordinates are Android's WGS-84 values passed on unconverted, while Baidu's client
		// by default returns them in the GCJ-02 coordinate system.
		bd.setLatitude(location.getLatitude());
		bd.setLongitude(location.getLongitude());
		bd.setRadius(location.hasAccuracy() ? location.getAccuracy() : 0f);
		for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) {
			l.onReceiveLocation(bd);
		}
	}
}
