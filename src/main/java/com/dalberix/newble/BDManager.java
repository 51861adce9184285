/*
 * Declares fields for a Bluetooth adapter and manager and a map of GATT connections keyed by
 * string, with no methods.
 */
package com.dalberix.newble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;

import java.util.HashMap;

public class BDManager {
	private BluetoothAdapter mBtAdapter;
	private BluetoothManager mBtManager;
	private HashMap<String, BluetoothGatt> mDevices = new HashMap<String, BluetoothGatt>();
		
}
