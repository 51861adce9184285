/*
 * Declares three callbacks: a finished response object, an error and a cancellation.
 */
package com.dalberix.libs.http;

public interface IUiRequestListener
{
	public void onComplete(Object response);

	public void onError();

	public void onCancel();

}
