// Stand-in for Baidu's geocoding service: a reverse lookup answers NO_ERROR on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

public class GeoCoder {

	private OnGetGeoCoderResultListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	/**
	 * Ignores the point and answers an empty NO_ERROR result, while Baidu's GeoCoder looks up an
	 * address.
	 */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult());
				}
			}
		});
		return true;
	}

	public void destroy() {
		mListener = null;
	}
}
