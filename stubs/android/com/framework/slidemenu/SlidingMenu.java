/*
 * Stand-in for the sliding-menu library the app was built with (no registry serves it): a
 * FrameLayout holding the content, a left (behind) menu and a right (secondary) menu. Written from
 * HomeActivity's calls; showing a menu lays it over the content, leaving behindOffset of the
 * content in view. A horizontal swipe on the content opens the menu on the side it comes from.
 */
package com.framework.slidemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	private static final int SWIPE_DP = 48;

	private final FrameLayout mContent;
	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private int mShadowDrawable;
	private int mSecondaryShadowDrawable;
	private float mBehindScrollScale;
	private float mDownX = -1;
	private float mDownY;

	public SlidingMenu(Context context) {
		super(context);
		mContent = new FrameLayout(context);
		mMenu = new FrameLayout(context);
		mSecondaryMenu = new FrameLayout(context);
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mSecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mMenu.setVisibility(View.GONE);
		mSecondaryMenu.setVisibility(View.GONE);
	}

	public void setContent(View view) {
		mContent.removeAllViews();
		mContent.addView(view);
	}

	public void setMenu(int res) {
		setMenu(LayoutInflater.from(getContext()).inflate(res, mMenu, false));
	}

	public void setMenu(View view) {
		mMenu.removeAllViews();
		mMenu.addView(view);
	}

	public void setSecondaryMenu(int res) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(res, mSecondaryMenu, false));
	}

	public void setSecondaryMenu(View view) {
		mSecondaryMenu.removeAllViews();
		mSecondaryMenu.addView(view);
	}

	/**
	 * Stores any value; the library throws IllegalStateException unless the mode is LEFT, RIGHT or
	 * LEFT_RIGHT.
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		((LayoutParams) mMenu.getLayoutParams()).rightMargin = offset;
		((LayoutParams) mSecondaryMenu.getLayoutParams()).leftMargin = offset;
		requestLayout();
	}

	public void setBehindOffsetRes(int resID) {
		setBehindOffset((int) getResources().getDimension(resID));
	}

	/**
	 * The shadow and scroll-scale setters only store their values; nothing here draws a shadow or
	 * scrolls the menu.
	 */
	public void setShadowWidth(int width) {
		mShadowWidth = width;
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth((int) getResources().getDimension(resId));
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = resId;
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadowDrawable = resId;
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}

	public void showMenu() {
		showMenu(true);
	}

	/**
	 * Shows the menu at once; animate is ignored.
	 */
	public void showMenu(boolean animate) {
		mSecondaryMenu.setVisibility(View.GONE);
		mMenu.setVisibility(View.VISIBLE);
		mMenu.bringToFront();
	}

	public void showSecondaryMenu() {
		showSecondaryMenu(true);
	}

	public void showSecondaryMenu(boolean animate) {
		mMenu.setVisibility(View.GONE);
		mSecondaryMenu.setVisibility(View.VISIBLE);
		mSecondaryMenu.bringToFront();
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		mMenu.setVisibility(View.GONE);
		mSecondaryMenu.setVisibility(View.GONE);
	}

	/**
	 * Only the left menu counts here; the library's isMenuShowing is also true while the secondary
	 * menu shows.
	 */
	public boolean isMenuShowing() {
		return mMenu.getVisibility() == View.VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return mSecondaryMenu.getVisibility() == View.VISIBLE;
	}

	/** Shows the content when a menu is open, else the left menu. */
	public void toggle(boolean animate) {
		if (isMenuShowing() || isSecondaryMenuShowing()) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// TOUCHMODE_MARGIN acts like TOUCHMODE_FULLSCREEN here, catching swipes anywhere on the
		// content, whereas the library's margin mode takes only swipes starting near the edge.
		if (mTouchModeAbove == TOUCHMODE_NONE) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			return mDownX >= 0 && isSwipe(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownX = -1;
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP && mDownX >= 0 && isSwipe(ev)) {
			float dx = ev.getX() - mDownX;
			mDownX = -1;
			boolean menuOpen = isMenuShowing() || isSecondaryMenuShowing();
			if (menuOpen) {
				showContent(true);
			} else if (dx > 0 && mMode != RIGHT) {
				showMenu(true);
			} else if (dx < 0 && mMode != LEFT) {
				showSecondaryMenu(true);
			}
			return true;
		}
		return mDownX >= 0;
	}

	private boolean isSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		return dx > SWIPE_DP * getResources().getDisplayMetrics().density
				&& dx > 2 * Math.abs(ev.getY() - mDownY);
	}
}
