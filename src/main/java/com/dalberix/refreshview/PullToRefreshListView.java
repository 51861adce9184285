/*
 * Plugs a plain ListView into PullToRefreshBase and tells the base, from the list's scroll
 * position, when a pull down or a pull up may start. An empty list allows both.
 */
package com.dalberix.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** PullToRefreshBase around a ListView. */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The attrs are not passed on, so XML attributes never reach the inner list.
	 */
	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	/**
	 * Ready only when the first row is shown and its top is not above the top padding, that is,
	 * the list is scrolled fully up. Before any row is laid out, getChildAt(0) is null and a
	 * non-empty list is not ready.
	 */
	@Override
	protected boolean isReadyForPullDown() {
		ListView list = getRefreshableView();
		return list.getCount() == 0
				|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0) != null
						&& list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	/**
	 * Ready when the last adapter position is visible. Its bottom edge is not checked, so a partly
	 * shown last row already counts.
	 */
	@Override
	protected boolean isReadyForPullUp() {
		ListView list = getRefreshableView();
		return list.getCount() == 0 || list.getLastVisiblePosition() >= list.getCount() - 1;
	}
}
