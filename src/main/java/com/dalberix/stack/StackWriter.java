/*
 * Encodes integers and byte runs into an array the caller has sized. Each method returns the next
 * offset, so writes chain as off = WriteX(buf, off, v). Only the low bits that fit the field are
 * kept.
 */
package com.dalberix.stack;

/** Writes fields into a frame; each write returns the offset after its field. */
public class StackWriter {

	public static int WriteUint8(byte[] buf, int off, int v) {
		// The cast keeps the low 8 bits, so 0x1FF is stored as 0xFF.
		buf[off] = (byte) v;
		return off + 1;
	}

	/** Big-endian. */
	public static int WriteUint16(byte[] buf, int off, int v) {
		// 0x1234 is written as 0x12 then 0x34.
		buf[off] = (byte) (v >> 8);
		buf[off + 1] = (byte) v;
		return off + 2;
	}

	/** Little-endian. */
	public static int WriteUint16LowToHigh(byte[] buf, int off, int v) {
		buf[off] = (byte) v;
		buf[off + 1] = (byte) (v >> 8);
		return off + 2;
	}

	/** Big-endian. */
	public static int WriteUint32(byte[] buf, int off, int v) {
		buf[off] = (byte) (v >> 24);
		buf[off + 1] = (byte) (v >> 16);
		buf[off + 2] = (byte) (v >> 8);
		buf[off + 3] = (byte) v;
		return off + 4;
	}

	/** Little-endian. */
	public static int WriteUint32LowToHigh(byte[] buf, int off, int v) {
		// 0x12345678 is written as 0x78, 0x56, 0x34, 0x12.
		buf[off] = (byte) v;
		buf[off + 1] = (byte) (v >> 8);
		buf[off + 2] = (byte) (v >> 16);
		buf[off + 3] = (byte) (v >> 24);
		return off + 4;
	}

	public static int WriteByteArray(byte[] buf, int off, byte[] src) {
		System.arraycopy(src, 0, buf, off, src.length);
		return off + src.length;
	}
}
