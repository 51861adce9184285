/*
 * Sends postStringEntity as a UTF-8 body to urlString with a new DefaultHttpClient, reads a 200
 * reply line by line, and checks that it parses as a JSON object before passing it to onComplete.
 * A non-200 status goes to onHttpStatusException as "httpstatus" plus the code. I/O errors go to
 * onIOException, other exceptions to onUnknownException, and unparseable text to onJSONException.
 */
package com.dalberix.libs.http;

import com.dalberix.util.DebugInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Performs a blocking POST on the calling thread and reports the outcome to mRequestListener.
 */
public class HttpClientRequest
{
	private IRequestListener mRequestListener;

	public HttpClientRequest(IRequestListener requestlistener)
	{
		mRequestListener = requestlistener;
	}

	public void getHttpResponesWithPost(String urlString,
			String postStringEntity, String methodName)
	{

		DebugInfo.PrintMessage(urlString);
		HttpPost httpRequest = new HttpPost(urlString);
		StringBuffer sp;
		try
		{
			HttpClient httpclient = new DefaultHttpClient();

			httpRequest.setEntity(new StringEntity(postStringEntity, "UTF-8"));

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int httpcode=httpResponse.getStatusLine().getStatusCode();
			if (httpcode == HttpStatus.SC_OK)
			{
				InputStream inputstream = httpResponse.getEntity().getContent();
				if (inputstream == null)
					return;
				sp = new StringBuffer();
				BufferedReader in = new BufferedReader(
						new InputStreamReader(inputstream, "utf-8"));
				String result;
				// readLine strips line breaks, so a multi-line reply is joined into one string
				// with no separators.
				while ((result = in.readLine()) != null)
				{
					sp.append(result);
				}

			}
			else
			{
				DebugInfo.PrintMessage("httpstatus"+httpcode);
				mRequestListener.onHttpStatusException("httpstatus"+httpcode);
				return;
			}
		} catch (ClientProtocolException e)
		{

			// This catch must stay ahead of the IOException catch, because ClientProtocolException
			// is a subclass of IOException. It returns without calling the listener.
			e.printStackTrace();
			return;
		} catch (IOException e)
		{
			mRequestListener.onIOException(e.getMessage());

			return;

		}
		catch (Exception e)

		{
			DebugInfo.PrintMessage(urlString+"httpcode--->"+e.getMessage());
			mRequestListener.onUnknownException(e.getMessage());
			return;
			
		}
		try
		{
			// The listener receives json.toString(), the reparsed object, not the raw text. sp is
			// always set when control reaches this point, because every other path has returned.
			JSONObject json = new JSONObject(sp.toString());
			DebugInfo.PrintMessage(sp.toString());
			mRequestListener.onComplete(json.toString());

		} catch (JSONException e)
		{
			mRequestListener.onJSONException(e.getMessage());
			e.printStackTrace();
		}

	}

}
