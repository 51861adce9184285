package com.framework.libs.volley;

import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * 对象值，运送响应和错误 Interface for delivering parsed responses and errors.
 */
public interface ResponseDelivery {
	/**
	 * 解析响应。 Parses a response from the network or cache and delivers it.
	 */
	public void postResponse(Request<?> request, Response<?> response);

	/**
	 * 解析响应。并执行给定的运行后 Parses a response from the network or cache and delivers
	 * it. The provided Runnable will be executed after delivery.
	 */
	public void postResponse(Request<?> request, Response<?> response,
			Runnable runnable);

	/**
	 * 发布一个错误 Posts an error for the given request.
	 */
	public void postError(Request<?> request, VolleyError error);
}
