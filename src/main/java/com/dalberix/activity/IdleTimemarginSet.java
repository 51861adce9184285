/*
 * Lists four fixed margin choices and, on a tap, returns the tapped row's index as "selected" with
 * RESULT_OK and closes. Because the index is returned rather than the text, IdleAlertActivity's
 * mapping 0→30, 1→45, 2→60, 3→90 depends on this list order.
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

public class IdleTimemarginSet extends Activity {

	private ListView mListView;
	private List<String> mListOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poptime_margin);
		mListView=(ListView)findViewById(R.id.option_list);
		mListOptions=new ArrayList<String>(); 
		// Reordering or inserting entries changes the minutes the caller assigns, since it maps by
		// position.
		mListOptions.add("30mins");
		mListOptions.add("45mins");
		mListOptions.add("60mins");
		mListOptions.add("90mins");
		mListView.setAdapter(new OptionsAdapter()); 
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent=new Intent();
				// Only the position is sent back; the caller translates it into minutes.
				intent.putExtra("selected", position);
				setResult(RESULT_OK, intent);
				IdleTimemarginSet.this.finish();
			}
		});
	}
	
    /**
     * Backs the list with mListOptions, using each row's position as its id.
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
			// Returning the position makes the id passed to onItemClick equal the row index.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new centered TextView is built on every call without reusing convertView; -1 and
			// -2 are match-parent width and wrap-content height.
			TextView textview = new TextView(getApplicationContext());
			textview.setLayoutParams(new AbsListView.LayoutParams(
					-1, -2));
			textview.setGravity(Gravity.CENTER);
			textview.setPadding(5, 5, 5, 5);
			textview.setText(mListOptions.get(position).toString());
			return textview;
		}
    }
		
    
}
