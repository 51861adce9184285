/*
 * Shows a fixed list of four labels and returns the tapped row to the caller. The position goes
 * back as the int extra "selected" with RESULT_OK, and the activity finishes.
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

public class ReminderItemName extends Activity {
	private List<String> mListOptions;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poptime_margin);
		mListView = (ListView) findViewById(R.id.option_list);
		mListOptions = new ArrayList<String>();
		mListOptions.add("Sleep");
		mListOptions.add("eat");
		mListOptions.add("playGame");
		mListOptions.add("Moving");
		
		mListView.setAdapter(new OptionsAdapter());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// The index is returned, not the label. For example, tapping "eat" returns 1.
				intent.putExtra("selected", position);
				setResult(RESULT_OK, intent);
				finish();

			}
		});
	}

	/**
	 * Reads mListOptions directly, so each row's position matches the list order set in onCreate.
	 */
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
			TextView textview = new TextView(ReminderItemName.this
					.getApplicationContext());
			textview.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			textview.setGravity(Gravity.CENTER);
			textview.setPadding(5, 5, 5, 5);
			textview.setText(mListOptions.get(position).toString());
			return textview;
		}

	}
}
