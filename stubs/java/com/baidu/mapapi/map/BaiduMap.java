// Stand-in for Baidu's map controller: keeps the map status and overlays and draws them plainly.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduMap {

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private final MapView mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private MapStatus mStatus;
	private OnMapStatusChangeListener mListener;
	private boolean mMyLocationEnabled;
	private MyLocationData mMyLocationData;

	BaiduMap(MapView view) {
		mView = view;
		mStatus = new MapStatus(initialTarget(view.getContext()), 12);
	}

	/** The device's newest last known position from any provider, else the centre of Beijing. */
	private static LatLng initialTarget(Context context) {
		Location best = null;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				for (String provider : lm.getAllProviders()) {
					Location l = lm.getLastKnownLocation(provider);
					if (l != null && (best == null || l.getTime() > best.getTime())) {
						best = l;
					}
				}
			}
		} catch (RuntimeException e) {
			// no permission or no location service
		}
		return best != null ? new LatLng(best.getLatitude(), best.getLongitude()) : new LatLng(39.915, 116.404);
	}

	public MapStatus getMapStatus() {
		return mStatus;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mListener = listener;
	}

	/** Applies the update at once; the listener hears start, change and finish on the main thread. */
	public void animateMapStatus(MapStatusUpdate update) {
		// Jumps straight to the new status, where Baidu's map animates the move over time before
		// reporting the finish.
		mStatus = update.applyTo(mStatus);
		mView.invalidateMap();
		final MapStatus status = mStatus;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				fireChange(status, true, true);
			}
		});
	}

	void fireChange(MapStatus status, boolean start, boolean finish) {
		OnMapStatusChangeListener l = mListener;
		if (l == null) {
			return;
		}
		if (start) {
			l.onMapStatusChangeStart(status);
		}
		l.onMapStatusChange(status);
		if (finish) {
			l.onMapStatusChangeFinish(status);
		}
	}

	/** Degrees of longitude per dp at the current zoom (a 256-dp world at zoom 0). */
	double degreesPerDp() {
		return 360.0 / (256 * Math.pow(2, mStatus.zoom));
	}

	/** Moves the centre as a finger drag of (dx, dy) pixels moves the map. */
	MapStatus panBy(float dxPx, float dyPx) {
		float density = mView.getResources().getDisplayMetrics().density;
		double deg = degreesPerDp();
		LatLng t = mStatus.target;
		double lat = t.latitude + dyPx / density * deg * Math.cos(Math.toRadians(t.latitude));
		double lon = t.longitude - dxPx / density * deg;
		lat = Math.max(-85, Math.min(85, lat));
		lon = ((lon + 540) % 360) - 180;
		mStatus = new MapStatus(new LatLng(lat, lon), mStatus.zoom);
		mView.invalidateMap();
		return mStatus;
	}

	public void clear() {
		mMarkers.clear();
		mView.invalidateMap();
	}

	public void addOverlay(OverlayOptions options) {
		if (options instanceof MarkerOptions && ((MarkerOptions) options).position != null) {
			mMarkers.add((MarkerOptions) options);
			mView.invalidateMap();
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		mView.invalidateMap();
	}

	public void setMyLocationData(MyLocationData data) {
		mMyLocationData = data;
		mView.invalidateMap();
	}

	/** Plain background and grid, the device position as a blue dot, markers by zIndex. */
	void draw(Canvas canvas, int width, int height) {
		float density = mView.getResources().getDisplayMetrics().density;
		double pxPerDeg = density / degreesPerDp();
		double cos = Math.cos(Math.toRadians(mStatus.target.latitude));
		canvas.drawColor(Color.rgb(242, 239, 233));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(220, 216, 208));
		float step = 64 * density;
		float ox = (float) (-(mStatus.target.longitude * pxPerDeg) % step);
		float oy = (float) ((mStatus.target.latitude / cos * pxPerDeg) % step);
		for (float x = ox - step; x < width; x += step) {
			canvas.drawLine(x, 0, x, height, paint);
		}
		for (float y = oy - step; y < height; y += step) {
			canvas.drawLine(0, y, width, y, paint);
		}
		if (mMyLocationEnabled && mMyLocationData != null) {
			float x = (float) (width / 2.0 + (mMyLocationData.longitude - mStatus.target.longitude) * pxPerDeg);
			float y = (float) (height / 2.0 - (mMyLocationData.latitude - mStatus.target.latitude) / cos * pxPerDeg);
			paint.setColor(Color.argb(60, 30, 110, 230));
			// The halo is a fixed 24 dp and the data's accuracy is ignored, while Baidu's map
			// sizes its accuracy circle from it.
			canvas.drawCircle(x, y, 24 * density, paint);
			paint.setColor(Color.rgb(30, 110, 230));
			canvas.drawCircle(x, y, 6 * density, paint);
		}
		List<MarkerOptions> markers = new ArrayList<MarkerOptions>(mMarkers);
		Collections.sort(markers, new Comparator<MarkerOptions>() {
			@Override
			public int compare(MarkerOptions a, MarkerOptions b) {
				return a.zIndex < b.zIndex ? -1 : (a.zIndex == b.zIndex ? 0 : 1);
			}
		});
		for (MarkerOptions m : markers) {
			Bitmap icon = m.icon == null ? null : m.icon.getBitmap(mView.getContext());
			if (icon == null) {
				continue;
			}
			float x = (float) (width / 2.0 + (m.position.longitude - mStatus.target.longitude) * pxPerDeg);
			float y = (float) (height / 2.0 - (m.position.latitude - mStatus.target.latitude) / cos * pxPerDeg);
			// anchored at the bottom centre of the icon
			canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
		}
	}
}
