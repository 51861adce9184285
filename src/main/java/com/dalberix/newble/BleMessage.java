/*
 * Holds a reliable frame with an address string, and has no methods.
 */
package com.dalberix.newble;

import com.dalberix.stack.ReliableFrame;

public class BleMessage {
	private ReliableFrame mFrame;
	private String addr;
}
