/*
 * Contract for taking in received byte arrays and for a separate buffer-parsing step.
 */
package com.dalberix.ble.comm;

public interface IRxTx {
	
	public void onReceived(byte[] marray);
	
	public void parseBuffer();

}
