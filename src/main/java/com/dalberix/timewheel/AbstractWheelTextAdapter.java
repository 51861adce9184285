/*
 * Builds wheel rows as single-line centred TextViews whose text comes from a subclass's
 * getItemText, and reuses a TextView passed in when it can. It also keeps the adapter's list of
 * DataSetObservers. A subclass calls notifyDataChangedEvent after its data changes, so a
 * registered WheelView re-clamps its index and redraws.
 */
package com.dalberix.timewheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

/**
 * A wheel adapter whose items are TextViews with the text of getItemText.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	public static final int DEFAULT_TEXT_COLOR = 0xFF585858;
	public static final int DEFAULT_TEXT_SIZE = 24;
	protected Context context;
	private int textSize = DEFAULT_TEXT_SIZE;
	/**
	 * Created on the first registration, so it stays null for an adapter nobody observes.
	 */
	private List<DataSetObserver> datasetObservers;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	/** The text of the item at index, a valid index. */
	protected abstract CharSequence getItemText(int index);

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Out-of-range indexes give null, and WheelView skips a null row instead of drawing it.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		// A convertView of any other kind is dropped and a fresh TextView is made.
		TextView view = convertView instanceof TextView ? (TextView) convertView
				: new TextView(context);
		CharSequence text = getItemText(index);
		// A null text shows as an empty row.
		view.setText(text == null ? "" : text);
		configureTextView(view);
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		// A blank placeholder view. A convertView that is passed in is returned unchanged.
		return convertView != null ? convertView : new View(context);
	}

	/** Sets the look of an item; subclasses add to it. */
	protected void configureTextView(TextView view) {
		view.setTextColor(DEFAULT_TEXT_COLOR);
		view.setGravity(Gravity.CENTER);
		// The size is in scaled pixels, so it follows the user's font scale.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		view.setLines(1);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (datasetObservers == null) {
			datasetObservers = new LinkedList<DataSetObserver>();
		}
		datasetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (datasetObservers != null) {
			datasetObservers.remove(observer);
		}
	}

	protected void notifyDataChangedEvent() {
		if (datasetObservers != null) {
			for (DataSetObserver observer : datasetObservers) {
				observer.onChanged();
			}
		}
	}
}
