/*
 * Callbacks a device link reports: service ready, connection changes, send and read failures.
 */
package com.dalberix.ble.comm;

public interface IDeviceComm {
	
	public void onDeviceServiceSuccess();
	
	public void onDeviceconnected();
	
	public void onDevicedisconnected();
	
	public void onSendException();
	
	public void onReadCharException();
}
