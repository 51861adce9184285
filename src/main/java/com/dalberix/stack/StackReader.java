/*
 * Decodes unsigned integers and byte runs from a byte array. Callers chain reads by passing
 * next.getValue() as the following offset, so one StackInteger can walk a whole frame field by
 * field.
 */
package com.dalberix.stack;

/**
 * Reads unsigned fields out of a frame. Each read stores the offset after its field in next.
 */
public class StackReader {

	public static int ReadUint8(byte[] buf, int off, StackInteger next) {
		next.setValue(off + 1);
		// The 0xff mask turns a negative byte into 0 to 255, so (byte) 0xF0 gives 240 rather than
		// -16.
		return buf[off] & 0xff;
	}

	/** Big-endian. */
	public static int ReadUint16(byte[] buf, int off, StackInteger next) {
		next.setValue(off + 2);
		// For the bytes 0x12 0x34 this gives 0x1234 (4660); the little-endian reader below gives
		// 0x3412 for the same bytes.
		return ((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff);
	}

	/** Little-endian. */
	public static int ReadUint16LowToHigh(byte[] buf, int off, StackInteger next) {
		next.setValue(off + 2);
		return (buf[off] & 0xff) | ((buf[off + 1] & 0xff) << 8);
	}

	/** Little-endian. */
	public static long readUint32LowToHigh(byte[] buf, int off, StackInteger next) {
		next.setValue(off + 4);
		// Returned as a long with 0xffL masks, so a top byte of 0x80 or more stays positive
		// instead of wrapping to a negative int.
		return (buf[off] & 0xffL) | ((buf[off + 1] & 0xffL) << 8) | ((buf[off + 2] & 0xffL) << 16)
				| ((buf[off + 3] & 0xffL) << 24);
	}

	public static byte[] ReadByteArray(byte[] buf, int off, int len, StackInteger next) {
		byte[] out = new byte[len];
		System.arraycopy(buf, off, out, 0, len);
		next.setValue(off + len);
		return out;
	}
}
