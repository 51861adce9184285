/*
 * Shows four step targets and returns the tapped row's position as the "point" extra with
 * RESULT_OK, then finishes. The caller turns the position back into a step count, so the order of
 * this list must match that mapping.
 */
package com.dalberix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityPointsSelect extends Activity {

	private ListView mListView;
	private List<String> mListOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poptime_margin);
		mListView = (ListView) findViewById(R.id.option_list);
		mListOptions = new ArrayList<String>();
		mListOptions.add("2000");
		mListOptions.add("4000");
		mListOptions.add("6000");
		mListOptions.add("8000");
		mListView.setAdapter(new OptionsAdapter());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Intent intent = new Intent();
				// The position is returned, not the row's text. For example, tapping "6000"
				// returns 2.
				intent.putExtra("point", position);
				setResult(RESULT_OK, intent);
				finish();

			}
		});

	}

	private final class OptionsAdapter extends BaseAdapter {

		public OptionsAdapter() {

		}

		@Override
		public int getCount() {
			return mListOptions.size();
		}

		@Override
		public Object getItem(int position) {
			return mListOptions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call without reusing convertView. Each row is
			// centered text with 5-pixel padding on all sides.
			final TextView textview = new TextView(getApplicationContext());
			textview.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			textview.setGravity(Gravity.CENTER);
			textview.setPadding(5, 5, 5, 5);
			textview.setText(mListOptions.get(position).toString());
			return textview;
		}
	}

}
