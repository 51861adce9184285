/*
 * Moves each request outcome from the worker thread onto the thread that owns mHandler, and hands
 * it to an AbsResponseHandler there. Each IRequestListener callback packs a state code and a text
 * body into a Bundle through sendMessageTarget. handleMessage reads them back and calls the
 * matching callback. The listener must be built on a thread that has a Looper.
 */
package com.dalberix.libs.http;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalberix.util.DebugInfo;

@SuppressLint("HandlerLeak")
public class BaseRequestListener implements IRequestListener
{
	private static final String MSG_BODY = "msg_body";
	private static final String MSG_WHAT = "ordinal";

	/**
	 * The STATE_ codes travel only inside the Bundle, so they must stay distinct, and a value with
	 * no case in handleMessage is dropped.
	 */
	private static final int STATE_COMPLETE = 0;
	private static final int STATE_IOException = 1;
	private static final int STATE_JSONException = 2;
	private static final int STATE_TIMEOUT = 3;
	private static final int STATE_UNException = 4;
	private static final int STATE_HTTPSTATUS = 5;
	private static final int STATE_NETWORKUNAVAILABLE =6;
	private static final int STATE_MALURLEXCEPTION=7;


	private AbsResponseHandler mCallback;

	public BaseRequestListener(AbsResponseHandler callback)
	{
		super();
		mCallback = callback;
	}

	/**
	 * This is the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * runs this field initializer, and handleMessage runs on that thread.
	 */
	protected Handler mHandler = new Handler()
	{

		public void handleMessage(android.os.Message msg)
		{
			Bundle bundle = msg.getData();
			int ordinal = bundle.getInt(MSG_WHAT);
			String body = bundle.getString(MSG_BODY);
			switch (ordinal)
			{
			case STATE_COMPLETE:
				mCallback.onComplete(body);
				break;
			case STATE_IOException:
				mCallback.onIOException(body);
				break;
			case STATE_JSONException:
				mCallback.onJSONException(body);
				break;
			case STATE_TIMEOUT:
				// The timeout case passes a fixed text instead of body, and AbsResponseHandler
				// ignores the argument in any case.
				mCallback.onConnectTimeoutException("wangluoyichang");
				break;
			case STATE_UNException:
				mCallback.onUnknownException(body);
				break;
			case STATE_NETWORKUNAVAILABLE:
				mCallback.onNetworkUnavailableException();
				break;
			case STATE_HTTPSTATUS:
				mCallback.onHttpStatusException(body);
				break;
			case STATE_MALURLEXCEPTION:
				mCallback.onMalformedURLException(body);
				break;
				
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onComplete(String clientResponse)
	{
		// clientResponse must be non-null, because toString is called on it.
		sendMessageTarget(STATE_COMPLETE, clientResponse.toString());
	}

	@Override
	public void onIOException(String ioexception)
	{
		sendMessageTarget(STATE_IOException, ioexception);
	}

	@Override
	public void onJSONException(String exception)
	{
		sendMessageTarget(STATE_JSONException, exception);
	}

	@Override
	public void onConnectTimeoutException(String ioexception)
	{
		sendMessageTarget(STATE_TIMEOUT, ioexception);
	}

	@Override
	public void onUnknownException(String msg)
	{
		sendMessageTarget(STATE_UNException, msg);
	}
	
	@Override
	public void onHttpStatusException(String httpcode)
	{
		sendMessageTarget(STATE_HTTPSTATUS, httpcode);
	}
	
	@Override
	public void onNetworkUnavailableException()
	{
		String errormsg="net is unavailable...";
		sendMessageTarget(STATE_NETWORKUNAVAILABLE, errormsg);
	}

	

	/**
	 * The code goes in the Bundle rather than in msg.what, and handleMessage reads it back under
	 * the same MSG_WHAT key.
	 */
	private void sendMessageTarget(int what, String body)
	{

		DebugInfo.PrintMessage("" + body);
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(MSG_BODY, body);
		bundle.putInt(MSG_WHAT, what);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	@Override
	public void onMalformedURLException(String info)
	{
		sendMessageTarget(STATE_MALURLEXCEPTION, info);
	}
	
	
}
