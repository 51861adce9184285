/*
 * Presents a closed range of integers as wheel rows, optionally formatted. With 0 to 59 and
 * "%02d", the count is 60 and index 5 reads "05".
 */
package com.dalberix.timewheel;

import android.content.Context;

/** The numbers from minValue to maxValue; item i is minValue + i. */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// The index is an offset from minValue, so item 0 is always minValue.
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getItemsCount() {
		// Plus one because both ends are included.
		return maxValue - minValue + 1;
	}
}
