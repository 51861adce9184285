/*
 * Lets StackReader's static readers hand back a second result, the next offset, through a shared
 * mutable box.
 */
package com.dalberix.stack;

/** A mutable offset: the readers of StackReader leave in it the position after their field. */
public class StackInteger {
	private int value;

	public StackInteger(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
