/*
 * Holds a GATT connection and an address string, and implements the device callbacks for
 * connection, disconnection, send and read exceptions and service success as empty methods.
 */
package com.dalberix.newble;

import android.bluetooth.BluetoothGatt;

import com.dalberix.ble.comm.IDeviceComm;

public class BandDevice implements IDeviceComm{
	private BluetoothGatt mGatt;
	private String addr;
	@Override
	public void onDeviceconnected() {

	}

	@Override
	public void onDevicedisconnected() {

	}

	@Override
	public void onSendException() {

	}

	@Override
	public void onReadCharException() {

	}

	@Override
	public void onDeviceServiceSuccess() {

	}

}
