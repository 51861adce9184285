package com.framework.libs.volley;

import com.android.volley.VolleyError;

/**
 * Indicates that the server did not respond to a request in a reasonable amount
 * of time.
 * 当请求超时抛出
 */
public class TimeoutError extends VolleyError {
}
