/*
 * Both values are fixed in the constructor and only read afterwards; with no equals, lookups match
 * by identity.
 */
package com.dalberix.model;

/** A band known by its advertised name and its Bluetooth address. */
public class BleDevice {
	private String name;
	private String addr;

	public BleDevice(String name, String addr) {
		this.name = name;
		this.addr = addr;
	}

	public String getName() {
		return name;
	}

	public String getAddr() {
		return addr;
	}
}
