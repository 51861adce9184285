/*
 * A checked exception type that adds nothing to Exception beyond a fixed serialization id.
 */
package com.dalberix.dfu;

public class UploadAbortedException extends Exception {
	private static final long serialVersionUID = -6901728550661937942L;
}
