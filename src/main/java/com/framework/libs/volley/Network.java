package com.framework.libs.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 *网络请求 An interface for performing requests.
 */
public interface Network {
    /**
     * 执行指定的请求 Performs the specified request.
     * @param request Request 请求
     * @return A {@link NetworkResponse} with data and caching metadata; will never be null
     * 与数据类型和缓存数据 将不为null
     * @throws VolleyError on errors
     */
    public NetworkResponse performRequest(Request<?> request) throws VolleyError;
}
