/*
 * Shows the elements of an array as wheel rows, one row per index.
 */
package com.dalberix.timewheel;

import android.content.Context;

/** The items of an array, shown with toString. */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	protected CharSequence getItemText(int index) {
		T item = items[index];
		// CharSequence items are returned as they are, so styled text keeps its spans; any other
		// item goes through toString.
		return item instanceof CharSequence ? (CharSequence) item : item.toString();
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
