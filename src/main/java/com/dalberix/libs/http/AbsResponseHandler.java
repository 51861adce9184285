/*
 * Parses each reply as a JSON object and routes it. An errorCode of 0 or 100 sends the "result"
 * string to parseResult, and any other code sends errorCode and "errorMessage" to onFailed. Every
 * other listener callback maps to onFailed with code -100 and a fixed text, and ignores its
 * argument.
 */
package com.dalberix.libs.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a raw JSON reply into a call to either parseResult or onFailed. Every transport-level
 * callback collapses to code -100.
 */
public abstract class AbsResponseHandler implements IRequestListener
{
	@Override
	public void onComplete(String clientResponse)
	{
		JSONObject result_json = null;
		try
		{
			result_json = new JSONObject(clientResponse);
			int err = result_json.getInt("errorCode");
			// Example: {"errorCode":100,"result":"ok"} reaches parseResult("ok"), while errorCode
			// 7 reaches onFailed(7, errorMessage).
			if (err == 0 || err == 100)
			{
				parseResult(result_json.getString("result"));
			}
			else
			{
				onFailed(err,result_json.getString("errorMessage"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// Malformed JSON, or a missing errorCode, result or errorMessage key, lands here as
			// code 111.
			onFailed(111, "failed");
		}
	}

	@Override
	public void onIOException(String ioexception)
	{
		onFailed( -100, "ioException");
	}

	@Override
	public void onJSONException(String exception)
	{
		onFailed(-100, "json exception");
	}

	@Override
	public void onConnectTimeoutException(String ioexception)
	{
		onFailed( -100, "timeout view your network state");
	}

	@Override
	public void onUnknownException(String msg)
	{
		onFailed( -100, "onUnknownException");
	}
	
	@Override
	public void onHttpStatusException(String msg)
	{
		onFailed( -100, "onHttpStatusException");
	}

	@Override
	public void onNetworkUnavailableException()
	{
		onFailed( -100, "view your network state");
	}
	
	@Override
	public void onMalformedURLException(String info)
	{
		onFailed( -100, "view your network state");
	}

	
	public abstract void parseResult(String info);

	public abstract void onFailed(int errcode,String result);
}
