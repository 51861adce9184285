/*
 * Feeds a list view with one row per LocationData record, showing its start time, end time and
 * distance. getView inflates the row layout only when no recycled view is given, caches its three
 * text views in a ViewHolder stored as the view's tag, and refills them from the record at the
 * requested position on every call. Count and item come straight from the list, and the position
 * doubles as the id.
 */
package com.dalberix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;
import com.dalberix.model.LocationData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LocationExpandAdapter extends BaseAdapter {
    private Context context;
    private List<LocationData> list;

    public LocationExpandAdapter(Context context, List<LocationData> list) {
	this.context = context;
	this.list = list;
    }

    @Override
    public int getCount() {
	return list.size();
    }

    @Override
    public Object getItem(int position) {
	return list.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder holder = null;
	String ss, ee;
	// Recycled rows were inflated by this method, so their tag holds a ViewHolder.
	if (convertView == null) {
	    holder = new ViewHolder();
	    convertView = LayoutInflater.from(context).inflate(
		    R.layout.map_track_item, null);
	    holder.startTimeTv = (TextView) convertView
		    .findViewById(R.id.map_starttime_id);
	    holder.endTimeTv = (TextView) convertView
		    .findViewById(R.id.map_endtime_id);
	    holder.distanceTv = (TextView) convertView
		    .findViewById(R.id.map_titledistance_id);
	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}
	// Timestamps are in seconds, so multiplying by 1000L gives the milliseconds Date expects. The
	// long literal keeps the product from overflowing if the getter returns an int.
	long startTime = list.get(position).getLocation_start() * 1000L;
	long endTime = list.get(position).getLocation_end() * 1000L;

	Date stdate = new Date(startTime);
	Date enddate = new Date(endTime);
	// Formatting uses the device's default time zone, so one record can show different clock times
	// on devices set to different zones.
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	ss = format.format(stdate);
	ee = format.format(enddate);
	holder.startTimeTv.setText("始:" + ss);
	holder.endTimeTv.setText("终:" + ee);
	holder.distanceTv.setText(list.get(position)
		.getLocation_distance()+"公里");
	return convertView;
    }

    class ViewHolder {
	private TextView startTimeTv;
	private TextView endTimeTv;
	private TextView distanceTv;
    }
}
