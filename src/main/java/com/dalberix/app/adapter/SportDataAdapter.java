/*
 * Shows a feed of BestSportData entries, each as a head image plus one line of text built from a
 * format string resource with the entry's nickname and info. Rows are inflated once and their
 * views cached in a ViewHolder tag. notifyDataSource swaps in a new list and asks the list view to
 * redraw.
 */
package com.dalberix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;
import com.dalberix.model.BestSportData;

import java.util.List;

public class SportDataAdapter extends BaseAdapter{
    private Context mContext;
    private List<BestSportData> list;
    
    public SportDataAdapter(Context context,List<BestSportData> list) {
		mContext = context;
		this.list = list;
	}
    /**
     * Replaces the backing list, then calls notifyDataSetChanged so the list view queries getCount
     * and getView again against the new data.
     */
    public void notifyDataSource(List<BestSportData> mlist){
    	list = mlist;
    	notifyDataSetChanged();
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sport_feed, null);
			holder.info = (TextView) convertView
					.findViewById(R.id.sport_feed_info);
			holder.ivHead = (ImageView) convertView
					.findViewById(R.id.sport_feed_headimage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nickName = list.get(position).getNickName();
		// The format string is filled with the nickname as its first argument and the entry's info
		// as its second. The nickname is also kept in the holder on each bind.
		holder.info.setText(String.format(mContext.getResources().getString(R.string.mainfragment_sport_feed_info), holder.nickName, list.get(position).getInfo()));
		holder.ivHead.setImageResource(list.get(position).getHeadImage());
		return convertView;
	}

	public class ViewHolder {
		private TextView info;
		private ImageView ivHead;
		private String nickName;
		}
}
