// Stand-in for Baidu's BitmapDescriptor: a marker image, a bitmap or a drawable resource.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

	private Bitmap mBitmap;
	private final int mResId;

	BitmapDescriptor(Bitmap bitmap) {
		mBitmap = bitmap;
		mResId = 0;
	}

	BitmapDescriptor(int resId) {
		mResId = resId;
	}

	/** The image; a resource is loaded on first use. Null if it cannot be loaded. */
	Bitmap getBitmap(Context context) {
		if (mBitmap == null && mResId != 0) {
			try {
				Drawable d = context.getResources().getDrawable(mResId);
				if (d instanceof BitmapDrawable) {
					mBitmap = ((BitmapDrawable) d).getBitmap();
				} else {
					int size = (int) (32 * context.getResources().getDisplayMetrics().density);
					int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : size;
					int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : size;
					mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					d.setBounds(0, 0, w, h);
					d.draw(new Canvas(mBitmap));
				}
			} catch (RuntimeException e) {
				return null;
			}
		}
		return mBitmap;
	}
}
