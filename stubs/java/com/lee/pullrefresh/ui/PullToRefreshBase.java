// Stand-in for the pull-to-refresh library's base view: plain text header, refreshable view, plain text footer.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pull-down (a drag down while the list is at its top) calls onPullDownToRefresh. Pull-up (a drag
 * up at the end, when pull-load is enabled, which is the default), scrolling to the last item (when
 * scroll-load is enabled) and doPullLoading call onPullUpToRefresh. A drag counts once it is
 * released at least PULL_DISTANCE_DP from where it began.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public static final int PULL_DISTANCE_DP = 50;

	private T mRefreshableView;
	private TextView mHeader;
	private TextView mFooter;
	private OnRefreshListener<T> mListener;
	private boolean mPullLoadEnabled = true;
	private boolean mScrollLoadEnabled = false;
	private boolean mHasMoreData = true;
	private boolean mPullRefreshing;
	private boolean mPullLoading;
	private CharSequence mLastUpdatedLabel = "";
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mTouchSlop;
	private int mPullDistance;
	private float mDownY;
	/** 1 while dragging down, -1 while dragging up, 0 otherwise. */
	private int mDrag;
	private int mLastFirstVisible;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = (int) (PULL_DISTANCE_DP * getResources().getDisplayMetrics().density);
		mHeader = newTextView(context);
		mFooter = newTextView(context);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if (mRefreshableView instanceof AbsListView) {
			((AbsListView) mRefreshableView).setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == SCROLL_STATE_IDLE && isReadyForPullUp()) {
						scrollLoad();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Only a real move counts, not a layout pass that finds the end already on screen.
					boolean moved = firstVisibleItem != mLastFirstVisible;
					mLastFirstVisible = firstVisibleItem;
					if (moved && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
						scrollLoad();
					}
				}
			});
		}
		updateHeader(0);
		updateFooter(0);
	}

	private TextView newTextView(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		return tv;
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> l) {
		mListener = l;
	}

	public void setPullLoadEnabled(boolean enabled) {
		mPullLoadEnabled = enabled;
		updateFooter(0);
	}

	public void setScrollLoadEnabled(boolean enabled) {
		mScrollLoadEnabled = enabled;
		updateFooter(0);
	}

	public void setHasMoreData(boolean hasMoreData) {
		mHasMoreData = hasMoreData;
		updateFooter(0);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mLastUpdatedLabel = label == null ? "" : label;
		updateHeader(0);
		updateFooter(0);
	}

	public void onPullDownRefreshComplete() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			updateHeader(0);
		}
	}

	public void onPullUpRefreshComplete() {
		if (mPullLoading) {
			mPullLoading = false;
			updateFooter(0);
		}
	}

	/** After delayMillis: enters loading and calls onPullUpToRefresh once, whatever the state before. */
	public void doPullLoading(boolean smoothScroll, long delayMillis) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startLoading();
			}
		}, delayMillis);
	}

	private void startRefreshing() {
		mPullRefreshing = true;
		updateHeader(0);
		if (mListener != null) {
			mListener.onPullDownToRefresh(this);
		}
	}

	private void startLoading() {
		mPullLoading = true;
		updateFooter(0);
		if (mListener != null) {
			mListener.onPullUpToRefresh(this);
		}
	}

	private void scrollLoad() {
		if (mScrollLoadEnabled && mHasMoreData && !mPullLoading) {
			startLoading();
		}
	}

	/** dy: how far the finger has been dragged down (0 when not dragging). */
	private void updateHeader(float dy) {
		String text;
		if (mPullRefreshing) {
			text = "正在刷新...";
		} else if (dy > 0) {
			text = dy >= mPullDistance ? "松开刷新" : "下拉刷新";
		} else {
			text = "下拉刷新";
		}
		mHeader.setText(withLabel(text));
		mHeader.setVisibility(mPullRefreshing || dy > 0 ? VISIBLE : GONE);
	}

	/** dy: how far the finger has been dragged up (0 when not dragging). */
	private void updateFooter(float dy) {
		boolean visible = true;
		String text;
		if (mPullLoading) {
			text = withLabel("加载中...");
		} else if (dy > 0) {
			text = withLabel(dy >= mPullDistance ? "松开加载更多" : "上拉加载更多");
		} else if (!mHasMoreData) {
			text = "没有更多数据";
			visible = mPullLoadEnabled || mScrollLoadEnabled;
		} else {
			text = withLabel("上拉加载更多");
			visible = false;
		}
		mFooter.setText(text);
		mFooter.setVisibility(visible ? VISIBLE : GONE);
	}

	private String withLabel(String text) {
		if (mLastUpdatedLabel.length() == 0) {
			return text;
		}
		return text + "\n最后更新：" + mLastUpdatedLabel;
	}

	private boolean isReadyForPullDown() {
		if (!(mRefreshableView instanceof AbsListView)) {
			return mRefreshableView.getScrollY() == 0;
		}
		AbsListView list = (AbsListView) mRefreshableView;
		Adapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (list.getFirstVisiblePosition() > 0) {
			return false;
		}
		return list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	private boolean isReadyForPullUp() {
		if (!(mRefreshableView instanceof AbsListView)) {
			return true;
		}
		AbsListView list = (AbsListView) mRefreshableView;
		Adapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (list.getChildCount() == 0 || list.getLastVisiblePosition() < adapter.getCount() - 1) {
			return false;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	/** Starts a drag once the finger has moved past the touch slop in a direction that can pull. */
	private boolean checkDragStart(float y) {
		if (mDrag == 0) {
			float dy = y - mDownY;
			if (dy > mTouchSlop && !mPullRefreshing && isReadyForPullDown()) {
				mDrag = 1;
			} else if (dy < -mTouchSlop && mPullLoadEnabled && mHasMoreData && !mPullLoading
					&& isReadyForPullUp()) {
				mDrag = -1;
			}
		}
		return mDrag != 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDrag = 0;
			return false;
		case MotionEvent.ACTION_MOVE:
			return checkDragStart(ev.getY());
		default:
			return mDrag != 0;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDrag = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (checkDragStart(ev.getY())) {
				if (mDrag > 0) {
					updateHeader(Math.max(dy, 1));
				} else {
					updateFooter(Math.max(-dy, 1));
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int drag = mDrag;
			mDrag = 0;
			boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (drag > 0 && up && dy >= mPullDistance) {
				startRefreshing();
			} else if (drag < 0 && up && -dy >= mPullDistance) {
				startLoading();
			} else {
				updateHeader(0);
				updateFooter(0);
			}
			return true;
		default:
			return true;
		}
	}
}
