/*
 * Time drives the frame: onDraw maps the uptime elapsed since mMovieStart onto the movie's
 * duration, draws that frame scaled to fit, and schedules the next draw while running and visible.
 * setPaused shifts mMovieStart so that resuming continues from mCurrentTime.
 */
package com.solnono.emarketbuyer.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.solnono.emarketbuyer.R;

import java.io.InputStream;

/**
 * Loading indicator: plays the GIF R.raw.loading with android.graphics.Movie. setPaused(true)
 * freezes the current frame and stops redrawing. Where the GIF cannot be decoded it draws nothing.
 */
public class GifMovieView extends View {

	private Movie mMovie;
	private long mMovieStart = 0;
	private int mCurrentTime = 0;
	private boolean mPaused = false;

	public GifMovieView(Context context) {
		this(context, null);
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Movie draws through a software canvas.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		InputStream in = getResources().openRawResource(R.raw.loading);
		// mMovie stays null if decoding fails; onMeasure then defers to View and onDraw returns at
		// once.
		mMovie = Movie.decodeStream(in);
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Example: paused at mCurrentTime 300 and resumed at uptime 10000, mMovieStart becomes 9700,
	 * so the next frame works out to 300 again.
	 */
	public void setPaused(boolean paused) {
		mPaused = paused;
		if (!paused) {
			// Resume from the frame where it stopped.
			mMovieStart = SystemClock.uptimeMillis() - mCurrentTime;
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie != null) {
			// resolveSize takes the GIF's own size unless the parent's spec is exact or smaller.
			setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
					resolveSize(mMovie.height(), heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			return;
		}
		if (!mPaused) {
			long now = SystemClock.uptimeMillis();
			// 0 marks a start not yet taken; the first running draw sets it to now.
			if (mMovieStart == 0) {
				mMovieStart = now;
			}
			int dur = mMovie.duration();
			if (dur <= 0) {
				// A zero duration would break the modulo below; 1000 ms is used instead, which
				// keeps the computed time in range.
				dur = 1000;
			}
			// Example: duration 800 and 2100 ms since start give frame time 500.
			mCurrentTime = (int) ((now - mMovieStart) % dur);
		}
		mMovie.setTime(mCurrentTime);
		canvas.save();
		// Scaled to fit and centred in the view.
		float scale = Math.min((float) getWidth() / mMovie.width(),
				(float) getHeight() / mMovie.height());
		canvas.translate((getWidth() - mMovie.width() * scale) / 2f,
				(getHeight() - mMovie.height() * scale) / 2f);
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		// The redraw loop ends once paused or no longer visible; setPaused(false) invalidates to
		// start it again.
		if (!mPaused && getVisibility() == View.VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
