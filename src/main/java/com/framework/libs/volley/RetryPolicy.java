package com.framework.libs.volley;

import com.android.volley.VolleyError;

/**
 * 重试策略一个请求，确定发生多大的问题时重试请求 Retry policy for a request.
 */
public interface RetryPolicy {
	/**
	 * 返回超时的时间 Returns the current timeout.
	 */
	public int getCurrentTimeout();

	/**
	 * 返回当前的重试次数 Returns the current retry count.
	 */
	public int getCurrentRetryCount();

	/**
	 * 准备再次重试，如果重试次数用完，抛出一个异常 Prepares for the next retry by applying a backoff to the timeout.
	 * 
	 * @param error
	 *            The error code of the last attempt.
	 * @throws VolleyError
	 *             In the event that the retry could not be performed (for
	 *             example if we ran out of attempts), the passed in error is
	 *             thrown.
	 */
	public void retry(VolleyError error) throws VolleyError;
}
