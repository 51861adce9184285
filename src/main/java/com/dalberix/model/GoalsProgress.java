/*
 * Public mutable fields pairing a goal with progress, a date and type.
 */
package com.dalberix.model;

public class GoalsProgress {

	public int goals;
	public int progress;
	public long  date;
	public int mType=0;
}
