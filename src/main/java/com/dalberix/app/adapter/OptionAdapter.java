/*
 * Builds the rows of a settings-style option list. Most positions get a name and an optional icon.
 * Positions 8 and 9 instead get a switch bound to a stored boolean preference: sms_toggle for 8
 * and call_toggle for 9. Each switch shows the saved value when drawn and writes the new value
 * back through PreferencesUtils as soon as the user flips it, so the preferences hold the state,
 * not the adapter.
 */
package com.dalberix.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dalberix.digicaremobile.R;
import com.dalberix.model.Option;
import com.dalberix.util.PreferencesUtils;

import java.util.List;

public class OptionAdapter extends BaseAdapter{
	LayoutInflater inflater;
	Context mContext;
	
	public static final String ACTION_CYCLING = "com.dalberix.broadcast.action.ACTION_CYCLING";
	
	List<Option> options;
	public OptionAdapter(Context context,List<Option> options) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.options = options;
	}
	
	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is never reused and a fresh layout is inflated on each call. As a result, a
	 * switch row and a plain row never get swapped when the list recycles views.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup vg;
		if (position!=8&&position!=9){
			vg = (ViewGroup) inflater.inflate(R.layout.option_item, null);
			Log.d("cjhchj", "getView position="+position);
			Option op = options.get(position);
			TextView oname = (TextView) vg.findViewById(R.id.option_name);
			oname.setText(op.getOptionname());
			ImageView iv =(ImageView)  vg.findViewById(R.id.option_logo);
			// A drawable id of 0 marks an option without an icon. The image view is then removed
			// from the layout with GONE rather than left as an empty gap.
			if (op.getDrawable()!=0){
				iv.setImageDrawable(mContext.getResources().getDrawable(op.getDrawable()));
			}else {
				iv.setVisibility(View.GONE);
			}
		}else{
			vg = (ViewGroup) inflater.inflate(R.layout.option_smsnotify_item, null);
			TextView oname = (TextView) vg.findViewById(R.id.option_sms_name_txt);
			Option op = options.get(position);
			Log.d("cjhchj", "getView position="+position+" oname="+oname+" vg = "+" "+vg);
			oname.setText(op.getOptionname());
			Switch sw = (Switch) vg.findViewById(R.id.option_sms_button);
			Boolean value;
			if (position==8){
				value = PreferencesUtils.getBoolean(mContext, 
						"sms_toggle");
			}else{
				value = PreferencesUtils.getBooleandDefaultTrue(mContext, 
						"call_toggle");
			}
			// The stored value is applied before any listener is attached. Setting the initial
			// state therefore cannot write the preference back or show the warning toast.
			sw.setChecked(value);
			if (position==8){
				sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						// Turning SMS notification on saves true and shows a short warning
						// message. Turning it off only saves false.
						if (arg1){
							PreferencesUtils.putBoolean(mContext, 
									"sms_toggle", true);
							Toast.makeText(mContext, mContext.getString(R.string.sms_notify_warning_message), Toast.LENGTH_SHORT).show();
						}else{
							PreferencesUtils.putBoolean(mContext, 
									"sms_toggle", false);
						}
					}
				});
				
			}else{
				sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						if (arg1){
							PreferencesUtils.putBoolean(mContext, 
									"call_toggle", true);
							
						}else{
							PreferencesUtils.putBoolean(mContext, 
									"call_toggle", false);
						}
					}
				});
			}
			
		}
		return vg;
	}
	

}
