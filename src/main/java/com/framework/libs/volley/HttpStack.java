package com.framework.libs.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * 让你决定决定如何HTTP请求表现在Volley网络调用中 An HTTP stack abstraction.
 */
public interface HttpStack {
	/**
	 * 执行指定的请求。
	 * 
	 * @param request
	 *            the request to perform 请求
	 * @param additionalHeaders
	 *            additional headers to be sent together with
	 *            {@link Request#getHeaders()}
	 * @return the HTTP response
	 */
	public HttpResponse performRequest(Request<?> request,
			Map<String, String> additionalHeaders) throws IOException,
			AuthFailureError;

}
