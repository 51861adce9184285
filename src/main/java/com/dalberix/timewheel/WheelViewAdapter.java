package com.dalberix.timewheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * View-based item source for a wheel. Items come back as views, and convertView may be reused.
 * getEmptyItem may return null. A wheel learns that the item data changed through the observers
 * registered here.
 */
public interface WheelViewAdapter {
	
	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	public int getItemsCount();
	
	/**
	 * Gets a wheel item view by index.
	 * 
	 * @param index the item index
	 * @param convertView the old view to reuse if possible
	 * @param parent the parent view
	 * @return the wheel item view
	 */
	public View getItem(int index, View convertView, ViewGroup parent);
	
	/**
	 * Gets the view for an empty wheel item.
	 *
	 * @param convertView the old view to reuse if possible
	 * @param parent the parent view
	 * @return the empty item view or null
	 */
	public View getEmptyItem(View convertView, ViewGroup parent);
	
	/**
	 * Register an observer that is called when changes happen to the data used by the adapter.
	 * 
	 * @param observer
	 */
	public void registerDataSetObserver(DataSetObserver observer);
	
	/**
	 * Unregister an observer that has previously been registered with this adapter via
         * { @link #registerDataSetObserver}.
	 * 
	 * @param observer
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);

	
}
