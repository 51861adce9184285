/*
 * Loads the signed-in user's tracks from the database when the screen is created and hands them to
 * an expandable list adapter. An empty result hides the list and shows map_no_data_tv instead.
 */
package com.dalberix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalberix.app.adapter.LocationExpandAdapter;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.LocationData;

import java.util.List;

/**
 * The user's saved GPS tracks with their start, end and distance; map_no_data_tv when none.
 */
public class MapTrackList extends BaseTitleBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_track_expandlist);
		initTitlebar();
		ListView listView = (ListView) findViewById(R.id.location_list_id);
		TextView noData = (TextView) findViewById(R.id.map_no_data_tv);
		// The query runs once on the main thread; tracks saved later show only when the screen is
		// opened again.
		List<LocationData> tracks = DiDBFunctions.queryLocation(mContext, mApp.getCacheUser().getUserid());
		listView.setAdapter(new LocationExpandAdapter(this, tracks));
		noData.setVisibility(tracks.isEmpty() ? View.VISIBLE : View.GONE);
		listView.setVisibility(tracks.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	protected int getTitleTextId() {
		return R.string.lable_map_track;
	}
}
