/*
 * Formats bytes as hex text: {0x0A, (byte) 0xFF} gives "0AFF", and the 0xff mask keeps negative
 * bytes at two digits.
 */
package com.dalberix.util;

public class BytesUtils {

	/** Upper-case hex, two digits a byte; an empty string for null. */
	public static String bytesToHexString(byte[] src) {
		StringBuilder sb = new StringBuilder();
		if (src == null) {
			return "";
		}
		for (byte b : src) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
