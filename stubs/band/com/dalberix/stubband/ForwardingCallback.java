/*
 * Part of the band stand-in: a BluetoothGattCallback that hands every call on to the app's own
 * callback, so that the stand-in can see what the app writes.
 */
package com.dalberix.stubband;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Calls it does not override, such as onMtuChanged, onDescriptorRead or onReliableWriteCompleted,
 * keep BluetoothGattCallback's empty bodies and never reach the target.
 */
class ForwardingCallback extends BluetoothGattCallback {
	private final BluetoothGattCallback target;

	ForwardingCallback(BluetoothGattCallback target) {
		this.target = target;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		target.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		target.onServicesDiscovered(gatt, status);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
		target.onCharacteristicRead(gatt, c, value, status);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
		target.onCharacteristicRead(gatt, c, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
		target.onCharacteristicWrite(gatt, c, status);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
		target.onCharacteristicChanged(gatt, c);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
		target.onDescriptorWrite(gatt, d, status);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		target.onReadRemoteRssi(gatt, rssi, status);
	}
}
