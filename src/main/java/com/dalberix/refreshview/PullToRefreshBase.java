/*
 * Watches touches without taking them. onInterceptTouchEvent notes the Y of the down event and, on
 * up or cancel, onPullEnd measures the distance. It calls the listener when the pull is long
 * enough and T is at the matching edge. Each direction keeps a state, so a refresh in progress is
 * not requested again until the owner calls the matching complete method.
 */
package com.dalberix.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A view of type T under a header that shows the last update. Pulling down when T is at its top
 * asks for a refresh, pulling up when it is at its end asks for more.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	private static final int PULL_DISTANCE_DP = 60;

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	private final TextView mHeaderLabel;
	private final T mRefreshableView;
	private OnRefreshListener<T> mRefreshListener;
	/**
	 * REFRESHING from the moment the listener is called until the matching complete method sets
	 * RESET.
	 */
	private ILoadingLayout.State mPullDownState = ILoadingLayout.State.NONE;
	private ILoadingLayout.State mPullUpState = ILoadingLayout.State.NONE;
	/**
	 * -1 means no gesture is being tracked.
	 */
	private float mDownY = -1;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeaderLabel = new TextView(context);
		// Hidden until setLastUpdatedLabel is first called.
		mHeaderLabel.setVisibility(View.GONE);
		addView(mHeaderLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 gives T all the height the header leaves.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether T shows its first row at its top. */
	protected abstract boolean isReadyForPullDown();

	/** Whether T shows its last row. */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderLabel.setText(label);
		mHeaderLabel.setVisibility(View.VISIBLE);
	}

	public void onPullDownRefreshComplete() {
		mPullDownState = ILoadingLayout.State.RESET;
	}

	public void onPullUpRefreshComplete() {
		mPullUpState = ILoadingLayout.State.RESET;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onPullEnd(ev.getY() - mDownY);
			break;
		}
		// Always false, so T keeps receiving every event and scrolls as usual.
		return false;
	}

	private void onPullEnd(float pulled) {
		// 60 dp in pixels: at density 2 the pull must exceed 120 px, so 150 px down counts and 100
		// px does not.
		float threshold = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
		// An up or cancel with no tracked down is ignored, and with no listener the gesture is
		// dropped too.
		if (mRefreshListener == null || mDownY < 0) {
			return;
		}
		mDownY = -1;
		// Positive means down. A pull down wins when both edges hold, as in a list shorter than
		// the view.
		if (pulled > threshold && isReadyForPullDown() && mPullDownState != ILoadingLayout.State.REFRESHING) {
			mPullDownState = ILoadingLayout.State.REFRESHING;
			mRefreshListener.onPullDownToRefresh(this);
		} else if (-pulled > threshold && isReadyForPullUp() && mPullUpState != ILoadingLayout.State.REFRESHING) {
			mPullUpState = ILoadingLayout.State.REFRESHING;
			mRefreshListener.onPullUpToRefresh(this);
		}
	}
}
