/*
 * Each call ends in exactly one listener callback, chosen by how the request went: onComplete for
 * a 200 body, onHttpStatusException for any other code, or the callback for the exception type.
 * The connection is always disconnected afterwards.
 */
package com.dalberix.libs.http;

import com.dalberix.util.DebugInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Performs a blocking request with HttpURLConnection on the calling thread: the params go as a
 * UTF-8 form body, and the outcome goes to mRequestListener.
 */
public class UrlConnectionRequest implements IHttpRequest
{
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private IRequestListener mRequestListener;

	public UrlConnectionRequest(IRequestListener requestlistener)
	{
		mRequestListener = requestlistener;
	}

	@Override
	public void requestHttp(String httpUrl, String method, Map<String, String> params)
	{
		DebugInfo.PrintMessage(httpUrl);
		HttpURLConnection conn = null;
		try
		{
			// A space in the path goes as %20, as the platform's own stack sends it.
			URL url = new URL(httpUrl.replace(" ", "%20"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			conn.setUseCaches(false);
			conn.setRequestProperty("Charset", "UTF-8");
			// Only non-GET methods send params; a GET ignores them and uses the URL as given.
			if (!"GET".equalsIgnoreCase(method))
			{
				byte[] body = encodeParams(params).getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				// The exact body length is set beforehand, so the body is streamed rather than
				// buffered.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int httpcode = conn.getResponseCode();
			// Only 200 counts as success; a 204 also goes here, reported as "httpstatus204".
			if (httpcode != HttpURLConnection.HTTP_OK)
			{
				DebugInfo.PrintMessage("httpstatus" + httpcode);
				mRequestListener.onHttpStatusException("httpstatus" + httpcode);
				return;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream sp = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				sp.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server names.
			mRequestListener.onComplete(sp.toString("UTF-8"));
		} catch (MalformedURLException e)
		{
			// MalformedURLException, SocketTimeoutException and UnknownHostException are all
			// IOExceptions, so these catches must stay above the IOException one.
			mRequestListener.onMalformedURLException(e.toString());
		} catch (SocketTimeoutException e)
		{
			// Covers both connect and read time-outs.
			mRequestListener.onConnectTimeoutException(e.toString());
		} catch (UnknownHostException e)
		{
			mRequestListener.onNetworkUnavailableException();
		} catch (IOException e)
		{
			mRequestListener.onIOException(e.toString());
		} catch (RuntimeException e)
		{
			// Runtime errors still reach the listener instead of escaping requestHttp.
			mRequestListener.onUnknownException(e.toString());
		} finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	static String encodeParams(Map<String, String> params) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		if (params == null)
		{
			// A null map gives an empty body.
			return "";
		}
		// {a: "x y", b: null} gives a=x+y&b=. Pairs follow the map's iteration order, and null
		// values become empty.
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (sb.length() > 0)
			{
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
