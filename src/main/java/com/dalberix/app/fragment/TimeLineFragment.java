/*
 * Shows the cached user's timeline, read from the local database through DiDBFunctions, as an
 * expandable list with every group opened, and rebuilds it whenever an ACTION_SYNC_DATA_SUCCESS
 * broadcast arrives between onViewCreated and onDestroy. A second path serves a pull-to-refresh
 * list. onRequestData posts a time window to the sync endpoint, the static parseResult turns the
 * JSON reply into MotionData, and parseTimeline groups those into TimeLineItem spans. The spans
 * are appended to mTimelines before updateListview redraws. mTimelines is shared by both ends of
 * that path, because its last item also sets the next request window.
 */
package com.dalberix.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dalberix.app.DigiService;
import com.dalberix.app.adapter.TimeLineAdapter;
import com.dalberix.app.adapter.TimeLineExpandAdapter;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.libs.http.AbsResponseHandler;
import com.dalberix.libs.http.BaseRequestListener;
import com.dalberix.libs.http.IHttpRequest;
import com.dalberix.libs.http.SyncHttpRequest;
import com.dalberix.libs.http.UrlConnectionRequest;
import com.dalberix.model.MotionData;
import com.dalberix.model.TimeLineItem;
import com.dalberix.protocol.DefaultProtocol;
import com.dalberix.refreshview.PullToRefreshBase;
import com.dalberix.refreshview.PullToRefreshListView;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeLineFragment extends BaseMainFragment 
{
	private PullToRefreshListView mPullListView;
	
	private TimeLineAdapter mAdapter;
	private BroadcastReceiver mReceiver;
	private IntentFilter mActions;
	
	private List<TimeLineItem> mTimelines;
	private List<TimeLineItem> mAddMore;
	private ExpandableListView expandlistView;
	private TimeLineExpandAdapter expandAdapter;
	
	private List<TimeLineItem> oneList = new ArrayList<TimeLineItem>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflating with a null root ignores container, so layout parameters on the layout's root
		// element are not resolved against a parent.
		View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_timeline_expand, null);
		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		expandlistView = (ExpandableListView)view.findViewById(R.id.expandlist);
		
		// A finished record sync reloads the list.
		mActions = new IntentFilter(DefaultProtocol.ACTION_SYNC_DATA_SUCCESS);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateExpandListView();
			}
		};

		// The first load runs before the receiver is registered, and the receiver stays registered
		// until onDestroy, not onDestroyView.
		updateExpandListView();
		this.getActivity().registerReceiver(mReceiver, mActions);
	}
	
	/*
	 * 更新展示内容
	 */
	private void updateExpandListView(){
		// A null or empty query result leaves the previous adapter attached, so the list keeps
		// showing its earlier rows.
		oneList = DiDBFunctions.getAllTimeLine(getActivity(), mApp.getCacheUser().getUserid());
		if(oneList !=null && oneList.size() !=0 )
		{
			expandAdapter = new TimeLineExpandAdapter(getActivity(), oneList);
			if(expandAdapter!=null){
				expandlistView.setAdapter(expandAdapter);
				expandlistView.setGroupIndicator(null);
				// Right after setAdapter every group is collapsed, so the row count is the group
				// count and the loop opens each group.
				int len = expandlistView.getCount();
				for(int i=0;i < len;i++){
					expandlistView.expandGroup(i);
				}
			}
		}
		// Returning false keeps the default handling, so tapping a group header still toggles it;
		// the listener is set again on every reload.
		expandlistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				Log.i("expandfalse", "expandfalse");
				return false;
				
			}
		 });
	}
	
	private void updateListview()
	{
		// Reloads from the database, replacing any rows appended from server replies or from
		// mAddMore; an empty result leaves the adapter untouched.
		mTimelines = DiDBFunctions.getAllTimeLine(this.getActivity(),mApp.getCacheUser().getUserid());
		if(mTimelines!=null && mTimelines.size() !=0 )
		{
			if (mAdapter == null)
			{
				mAdapter = new TimeLineAdapter(this.getActivity(), mTimelines);
				mPullListView.getRefreshableView().setAdapter(mAdapter);
			}
			else
			{
				mAdapter.notifyDataSetChanged();
				mAdapter.notifyDataSource(mTimelines);
			}
		}
	}

	public static TimeLineFragment getInstance(BaseFragment.MenuOptions callback, DigiService service)
	{
		TimeLineFragment fragment = new TimeLineFragment();
		
		fragment.mService = service;
		fragment.mCallback = callback;
		
		return fragment;
	}
	
	@Override
	protected int getTitleResId() 
	{
		return R.string.title_timeline;
	}
	
	@Override
	public void onDestroy()
	{
		// Pairs with the registerReceiver call in onViewCreated.
		this.getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void setLastUpdateTime() 
	{
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	
	private String formatDateTime(long time)
	{
		// A zero time gives an empty label instead of a formatted date.
		if(0 == time)
			return "";
		
		// Month-day plus 24-hour time, with no year.
		return TimeUtils.timeFormat("MM-dd HH:mm", new Date(time));
	}
	
	private void onRequestData()
	{
		// With no loaded timelines both ends are the current time in seconds, which gives a
		// zero-length window. Otherwise the window ends at the last item's start time and begins
		// one day earlier, e.g. stoptime 1000000 gives starttime 913600.
		long starttime = new Date().getTime()/1000;
		long stoptime = new Date().getTime()/1000;
		
		if(mTimelines != null && mTimelines.size() != 0)
		{
			stoptime = mTimelines.get(mTimelines.size() - 1).getStarttime();
			starttime = stoptime - 60*60*24;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", mApp.getCacheUser().getUserid());
		params.put("start_time", starttime + "");
		params.put("end_time", stoptime + "");

		IHttpRequest httprequest = new UrlConnectionRequest(new BaseRequestListener(new AbsResponseHandler()
		{
			@Override
			public void parseResult(String result) 
			{
				List<MotionData> mds = TimeLineFragment.parseResult(result);
				if(mds!=null && mds.size() !=0 )
				{
					List<TimeLineItem> timelines = parseTimeline(mds);
					if(timelines != null && timelines.size() != 0)
						mTimelines.addAll(mTimelines.size(), timelines);
					
					updateListview();
				}
				
				// Both refresh indicators are completed and the label updated even when the reply
				// holds no records.
				mPullListView.onPullDownRefreshComplete();
				mPullListView.onPullUpRefreshComplete();
				setLastUpdateTime();
			}
			
			@Override
			public void onFailed(int code, String result) 
			{
				
			}
		}));
		
		Map<String, String> map = new HashMap<String, String>();
		new SyncHttpRequest(httprequest, "https://sync.example/sport/sync", params, "POST").start();
	}

	private class OnLoadDataListener implements PullToRefreshBase.OnRefreshListener<ListView>
	{
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView)
		{
			// A pull-down appends any mAddMore rows and then redraws; a pull-up only ends its
			// indicator.
			if(mAddMore != null && mAddMore.size() != 0)
				mTimelines.addAll(mTimelines.size(), mAddMore);
			
			updateListview();
			mPullListView.onPullDownRefreshComplete();
			setLastUpdateTime();
		}
		
		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<ListView> refreshView)
		{
			mPullListView.onPullUpRefreshComplete();
		}
	}

	/**
	 * Returns null for null or empty input. A span is closed only when three things hold: its
	 * summed duration has reached 900, the record's type differs from the previous one, and it
	 * holds at least one non-sleep record. For example, walking 600 and walking 400 followed by
	 * running 300 gives duration 1000 at the running record, so the two walking records close as
	 * one item and running opens the next. Sleep records (type 5) add to duration but are not
	 * kept.
	 */
	public static List<TimeLineItem> parseTimeline(List<MotionData> datas)
	{
		List<TimeLineItem> mLines =  null;
		
		if(datas == null || datas.size() == 0)
			return mLines;
		
		int duration = 0;
		int first = 0;
	
		mLines = new ArrayList<TimeLineItem>();
		
		TimeLineItem timelineinfo =  new TimeLineItem();
		// Created with the first non-sleep record, as after each close below.
		List<MotionData> mdatas = null;
		
		int typerecord = -1;
		int type = -1;
		for(int i = 0;i < datas.size();i++)
		{
			MotionData md = datas.get(i);
			type = md.getType();
			
			// close the current item once it spans 15 minutes and the motion type changes
			if ((duration >= 60*15) && typerecord != type && (mdatas != null))
			{
				timelineinfo.setmLineDatas(timelineinfo.parseLineData(mdatas));
				// The item's start time is the timestamp of the last non-sleep record in the span.
				timelineinfo.setStarttime(mdatas.get(mdatas.size() - 1).getTimestamp());
				
				mLines.add(timelineinfo);		

				timelineinfo = null;
				mdatas = null;
				first = 0;
				duration = 0;
			}
			
			if(type != 5)
			{
				if(mdatas == null)
					mdatas =  new ArrayList<MotionData>();

				mdatas.add(md);
			}
			
			if(timelineinfo == null)
				timelineinfo = new TimeLineItem();
			
			// Only the first record of each span sets the stop time, and it sets it from that
			// record's duration.
			if(first == 0)
				timelineinfo.setStopTime(md.getDuration());
			
			duration += md.getDuration();
			first = 1;
			typerecord = type;
		}
		
		// A trailing span of sleep records only is dropped.
		if(mdatas != null)
		{			
			timelineinfo.setmLineDatas(timelineinfo.parseLineData(mdatas));
			mLines.add(timelineinfo);
			
			timelineinfo.setStarttime(mdatas.get(mdatas.size() - 1).getTimestamp());
			
			DebugInfo.PrintMessage("timeline size-->" + mLines.size());
		}

		return mLines;
	}
	
	public static List<MotionData> parseResult(String result)
	{
		List<MotionData> datas = null;
		
		// The literal "NULL" reply and an empty array both return null.
		if(result.equals("NULL"))
			return datas;
		
		try
		{
			JSONArray array = new JSONArray(result);
			if(array == null || array.length() == 0)
				return datas;
			
			datas = new ArrayList<MotionData>();
			for(int i = 0;i < array.length();i++)
			{
				JSONObject jsonmotion = array.getJSONObject(i);
				MotionData md = new MotionData();
				
				md.setMet(jsonmotion.getInt("met"));
				md.setAscent(jsonmotion.getInt("ascent"));
				md.setDescent(jsonmotion.getInt("descent"));
				
				int type = 0;
				String mtype = jsonmotion.getString("motion_type");
				
				// Maps Walking to 0, Running to 1, Swimming to 2, Cycling to 3, Clamming to 4 and
				// Sleep to 5; any other value stays 0, the same as Walking.
				if(mtype.equals("Walking"))
				{
					type = 0;
				}
				else if(mtype.equals("Running"))
				{
					type = 1;
				}
				else if(mtype.equals("Swimming"))
				{
					type = 2;
				}
				else if(mtype.equals("Cycling"))
				{
					type = 3;
				}
				else if(mtype.equals("Clamming"))
				{
					type = 4;
				}
				else if(mtype.equals("Sleep"))
				{
					type = 5;
				}

				md.setType(type);
				
				md.setCaloris(jsonmotion.getInt("calories"));
				md.setSleep_v(jsonmotion.getInt("sleep_level"));
				md.setTemparature(jsonmotion.getInt("temperature"));
				md.setDistance(jsonmotion.getInt("distance"));
				md.setElev(jsonmotion.getInt("elev"));
				md.setTimestamp(jsonmotion.getLong("timestamp"));
				md.setDuration(jsonmotion.getInt("duration"));
				md.setSteps(jsonmotion.getInt("steps"));
				datas.add(md);
			}
		}
		catch(Exception e)
		{
			// A missing key or a bad element stops parsing here. The records already added are
			// returned, or null if the text was not a JSON array.
			e.printStackTrace();
		}
		
		return datas;
	}
}
