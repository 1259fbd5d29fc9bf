/*
 * Each onDraw turns the drawable into a bitmap, maps it through mMatrix into a BitmapShader, and
 * paints a single circle with that shader inside the padded area.
 */
package com.solnono.emarketbuyer.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image cropped to a centred circle.
 */
public class CircleImageView extends ImageView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = getBitmap(getDrawable());
		// Content box inside the padding; with no image or no room, onDraw returns before drawing
		// anything.
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (bitmap == null || w <= 0 || h <= 0) {
			return;
		}
		// Scale so the bitmap covers the view (centre crop), then clip to the circle.
		float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		// Example: a 100x50 content box and a 200x200 bitmap give scale max(0.5, 0.25) = 0.5, so
		// the bitmap becomes 100x100 with dx 0 and dy -25, and the circle of radius 25 sits at its
		// centre.
		float dx = getPaddingLeft() + (w - bitmap.getWidth() * scale) / 2f;
		float dy = getPaddingTop() + (h - bitmap.getHeight() * scale) / 2f;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(dx, dy);
		// CLAMP repeats edge pixels, which would only show past the scaled bitmap; the centre crop
		// keeps the circle covered.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		// The radius is half the shorter side, so a non-square view gets a circle, not an oval.
		canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f,
				Math.min(w, h) / 2f, mPaint);
	}

	private Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size, e.g. a ColorDrawable reporting -1, are rendered at
		// the view's size; this rasterising happens on every draw.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
