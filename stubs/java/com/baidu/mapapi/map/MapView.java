// Stand-in for Baidu's MapView: a plain map drawing (child 0) and a scale label (child 1); a drag pans.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {

	private BaiduMap mMap;
	private View mSurface;
	private TextView mScale;
	private int mTouchSlop;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mPanning;

	public MapView(Context context) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMap = new BaiduMap(this);
		mSurface = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				mMap.draw(canvas, getWidth(), getHeight());
			}
		};
		addView(mSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mScale = new TextView(context);
		// The label stays fixed at this text whatever the zoom, while Baidu's scale control
		// follows the zoom level.
		mScale.setText("200米");
		mScale.setTextColor(Color.DKGRAY);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.LEFT);
		int margin = (int) (8 * getResources().getDisplayMetrics().density);
		lp.setMargins(margin, margin, margin, margin);
		addView(mScale, lp);
	}

	void invalidateMap() {
		mSurface.invalidate();
	}

	public BaiduMap getMap() {
		return mMap;
	}

	public void showScaleControl(boolean show) {
		mScale.setVisibility(show ? VISIBLE : GONE);
	}

	/**
	 * Empty here, while Baidu's MapView pauses and resumes its map rendering in onPause and
	 * onResume.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mMap.clear();
	}

	/** A drag pans: start on the first move, change on each move, finish on release. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mPanning = false;
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			boolean start = false;
			if (!mPanning && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
				mPanning = true;
				start = true;
			}
			if (mPanning) {
				boolean finish = ev.getActionMasked() == MotionEvent.ACTION_UP;
				MapStatus status = mMap.panBy(x - mLastX, y - mLastY);
				mLastX = x;
				mLastY = y;
				mMap.fireChange(status, start, finish);
				if (finish) {
					mPanning = false;
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mPanning) {
				mPanning = false;
				mMap.fireChange(mMap.getMapStatus(), false, true);
			}
			return true;
		default:
			return true;
		}
	}
}
