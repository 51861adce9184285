/*
 * Contract for a pull-to-refresh loading layout that exposes and accepts a State, receives pull
 * progress through onPull and reports its content size.
 */
package com.dalberix.refreshview;

public interface ILoadingLayout {
	public enum State {
		/**
		 * 初始状态
		 */
		NONE,
		RESET,
		/**
		 * 下拉刷新
		 */
		PULL_TO_REFRESH,
		/**
		 * 松开刷新
		 */
		RELEASE_TO_REFRESH,
		/**
		 * 正在刷新中
		 */
		REFRESHING,
		/**
		 * 正在加载中
		 */
		@Deprecated
		LOADING,
		
		/**
		 * 没有更多加载数据
		 */
		NO_MORE_DATA
	}

	public State getState();

	public void setState(State state);

	public void onPull(float scaleOfLayout);

	public int getContentSize();
}
