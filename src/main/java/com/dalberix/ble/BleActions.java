/*
 * Broadcast action strings for Bluetooth LE initialisation, connection timeout and GATT connect,
 * disconnect, failure and device-not-found events. The values follow no single naming pattern, so
 * senders and intent filters must both use these constants to match by exact string.
 */
package com.dalberix.ble;

public final class BleActions
{
	/**
	 * 蓝牙当前是否可用
	 */
	public final static String ACTION_BLE_INIT = "com.dalberix.broadcast.ble.initcomplete";
	/**
	 * 蓝牙连接timeout
	 */
	public final static String ACTION_BLE_CONN_TIMEOUT = "com.dalberix.broadcast.ble.conn.timeout";
	/**
	 * bluetooth Gatt callbacks
	 * @see BluetoothGattCallback#onConnectionStateChange(BluetoothGatt, int, int)
	 */
	public final static String ACTION_GATT_CONNECTED = "com.dalberix.ble.broadcast.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED";
	
	public final static String ACTION_GATT_DEVICE_NOT_FOUND = "com.dalberix.ble.broadcast.action.action_device_notfound";
	
	public final static String ACTION_GATT_CONNECTING = "com.dalberix.ble.broadcast.ACTION_GATT_CONNECTTING";
	public final static String ACTION_GATT_CONNECTFAILED = "com.dalberix.ble.broadcast.ACTION_GATT_CONNECTFAILED";
}
