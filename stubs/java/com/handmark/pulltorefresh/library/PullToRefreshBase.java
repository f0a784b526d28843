/*
 * Stand-in for the pull-to-refresh view library (com.handmark.pulltorefresh.library is served
 * only as an apklib, which Maven cannot put on a class path). It does the real work with plain
 * views: a header label above the refreshable view; dragging down while the view is at its top
 * shows the pull label, past a threshold the release label; letting go there shows the
 * refreshing label and calls onRefresh; onRefreshComplete hides the header.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The header's three labels. */
	public class LoadingLayoutProxy {
		CharSequence pullLabel = "";
		CharSequence releaseLabel = "";
		CharSequence refreshingLabel = "";

		public void setPullLabel(CharSequence label) {
			pullLabel = label;
		}

		public void setReleaseLabel(CharSequence label) {
			releaseLabel = label;
		}

		public void setRefreshingLabel(CharSequence label) {
			refreshingLabel = label;
		}
	}

	private final T mRefreshableView;
	private final TextView mHeader;
	private final LoadingLayoutProxy mProxy = new LoadingLayoutProxy();
	private final int mThreshold;
	private OnRefreshListener<T> mListener;
	private float mDownY;
	private boolean mPulling;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setVisibility(GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its first content, so a drag down means a pull. */
	protected abstract boolean isReadyForPull();

	/** The views declared inside this one in a layout go into the refreshable view. */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		while (getChildCount() > 2) {
			View child = getChildAt(2);
			removeViewAt(2);
			((ViewGroup) mRefreshableView).addView(child);
		}
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final LoadingLayoutProxy getLoadingLayoutProxy() {
		return mProxy;
	}

	/** Pulling from the start is the one mode there is. */
	public final void setMode(Mode mode) {
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mPulling = false;
		mHeader.setVisibility(GONE);
	}

	/** A drag down at the top is taken from the child views and becomes a pull. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			onTouchEvent(event);
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshing) {
			return false;
		}
		float distance = event.getY() - mDownY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && distance > 0 && isReadyForPull()) {
				mPulling = true;
			}
			if (mPulling) {
				mHeader.setVisibility(distance > 0 ? VISIBLE : GONE);
				mHeader.setText(distance >= mThreshold ? mProxy.releaseLabel : mProxy.pullLabel);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mPulling && distance >= mThreshold) {
				mRefreshing = true;
				mHeader.setText(mProxy.refreshingLabel);
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else {
				mHeader.setVisibility(GONE);
			}
			mPulling = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			mHeader.setVisibility(GONE);
			break;
		}
		return true;
	}
}
