/*
 * Performs one request for a URL, a method name and a map of string parameters.
 */
package com.dalberix.libs.http;

import java.util.Map;

public interface IHttpRequest
{
	public void requestHttp(String httpUrl, String method,
			Map<String, String> params);

}
