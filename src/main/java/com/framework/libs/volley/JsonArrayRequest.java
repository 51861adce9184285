package com.framework.libs.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 发送GET请求,数组响应从服务器发送一个JSON请求(多个) And returns a JSONArray from the
 * Response body.
 */
public class JsonArrayRequest extends JsonRequest<JSONArray> {

	/**
	 * 	创建一个新的请求。
	 * @param url 请求的路径
	 * @param listener 结果侦听器
	 * @param errorListener 错误监听
	 */
	public JsonArrayRequest(String url, Response.Listener<JSONArray> listener,
			Response.ErrorListener errorListener) {
		// 0 is the GET method
		super(0, url, null, listener, errorListener);
	}

	/**
	 * 解析从网络来的数据然后返回加好。
	 * @param response  响应from the network
	 * @return 解析编码
	 */
	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the response headers. A bad charset or malformed JSON becomes
			// a ParseError response instead of an exception.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// Cache metadata is derived from the server's headers, so caching follows them.
			return Response.success(new JSONArray(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
