/*
 * Receives the outcome of one request: the reply text on success, or one of seven failure
 * callbacks, six of which carry a message text.
 */
package com.dalberix.libs.http;

public interface IRequestListener
{
	public void onComplete(String clientResponse);

	public void onIOException(String ioexception);

	public void onJSONException(String exception);

	public void onConnectTimeoutException(String ioexception);

	public void onUnknownException(String info);
	public void onHttpStatusException(String info);
	public void onNetworkUnavailableException();
	public void onMalformedURLException(String info);
}
