package com.framework.libs.volley;

import com.android.volley.VolleyError;

/**
 * * 封装了一个解析响应错误适用于应用程序 * Encapsulates a parsed response for delivery. *
 * 
 * @param <T>
 *            Parsed type of this response 解析类型的响应
 */
public class Response<T> {

	/** 回调接口处理解析的响应 Callback interface for delivering parsed responses. */
	public interface Listener<T> {
		/**
		 * 回调已经完成成功 Called when a response is received.
		 */
		public void onResponse(T response);
	}

	/** 回调接口快递错误响应 Callback interface for delivering error responses. */
	public interface ErrorListener {
		/**
		 * 回调当一个错误响应被接收 Callback method that an error has been occurred with the
		 * provided error code and optional user-readable message.
		 */
		public void onErrorResponse(VolleyError error);
	}

	/** Returns a successful response containing the parsed result.
	 * 返回一个成功的响应包含解析结果 */
	public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
		// A success always has a null error, so isSuccess holds even when result is null.
		return new Response<T>(result, cacheEntry);
	}

	/**
	 * Returns a failed response containing the given error code and an optional
	 * localized message displayed to the user.
	 * 返回一个失败响应包含给定错误代码和一个可选的本地化消息显示给用户
	 */
	public static <T> Response<T> error(VolleyError error) {
		return new Response<T>(error);
	}

	/**
	 * Parsed response, or null in the case of error. 解析响应，或错误的情况下
	 */
	public final T result;

	/** Cache metadata for this response, or null in the case of error. 缓存此响应的元数据，错误 */
	public final Cache.Entry cacheEntry;

	/**
	 * Detailed error information, or null on success. 详细的错误信息
	 */
	public final VolleyError error;

	/** True if this response was a soft-expired one and a second one MAY be coming. */
	public boolean intermediate = false;

	/**
	 * Returns whether this response is considered successful. 判断是否成功
	 */
	public boolean isSuccess() {
		// Success depends only on error, not on result or cacheEntry.
		return error == null;
	}

	/**
	 * Used only through success(), so error is always null here.
	 */
	private Response(T result, Cache.Entry cacheEntry) {
		this.result = result;
		this.cacheEntry = cacheEntry;
		this.error = null;
	}

	/**
	 * Used only through error(). result and cacheEntry are both null, so callers must check
	 * isSuccess before reading them.
	 */
	private Response(VolleyError error) {
		this.result = null;
		this.cacheEntry = null;
		this.error = error;
	}
}
