/*
 * Labelled seek bar inflated from a layout: a title, a recommended-value line, a tip showing the
 * current value and an indicator image. Text for a progress value comes from a TextFilter given
 * through setTextfilter, used on every progress change and by setCommandProgress.
 * setProgressDrawableTrue and setProgressDrawableFalse switch between a recoloured, touch-locked
 * look and a normal, draggable one.
 */
package com.dalberix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;

public class SeekDistview extends LinearLayout implements OnSeekBarChangeListener{
	private SeekBar mSeekBar; 
	private TextView mItem_name;
	private TextView mTv_command;
	private TextView tvSport;
	private TextView mTv_tip_dist;
	private ImageView mItem_indicator;
	private String mUnit ="";
	
	private TextFilter mTextFilter;
	
	/**
	 * Only the two-argument constructor inflates the layout and looks up child views; after this
	 * one or the three-argument one every view field is null.
	 */
	public SeekDistview(Context context) {
		super(context);
	}
	public SeekDistview(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
	}
	public SeekDistview(Context context, AttributeSet attrs) {

		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this makes the inflated views children of this layout, so the findViewById
		// calls below can find them.
		inflater.inflate(R.layout.seekbar_view, this, true);
		mSeekBar = (SeekBar) findViewById(R.id.dist_seek_bar);
		// With this class as listener, onProgressChanged runs for drags and for changes made in
		// code alike.
		mSeekBar.setOnSeekBarChangeListener(this);
		
		mItem_name =(TextView) findViewById(R.id.seek_item_name);
		mTv_command =(TextView) findViewById(R.id.seek_tip_command);
		tvSport =(TextView) findViewById(R.id.seek_tip_sport);
		mTv_tip_dist =(TextView) findViewById(R.id.seek_tip_value);
		mItem_indicator =(ImageView) findViewById(R.id.seek_image_indicator);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Needs setTextfilter called first. Every progress change, including one from
		// setProgressStatus, calls the filter without a null check.
		mTv_tip_dist.setText(mTextFilter.getText(progress));
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * 获得进度值
	 * @return
	 */
	public int getProgress(){
		// Reads straight from the bar, so it reflects both drags and setProgressStatus.
		return mSeekBar.getProgress();
	}
	
	/**
	 * 设置选择条标题
	 * @param name
	 */
	public void setItemName(String name){
		mItem_name.setText(name);
	}
	
	/**
	 * 设置最大进度
	 * @param max
	 */
	public void setSeekBarMax(int max){
		mSeekBar.setMax(max);
	}
	
	/**
	 * 设置推荐的进度值
	 * @param value
	 */
	public void setCommandProgress(int value){
		// Puts the label resource, a space, then the filtered value, e.g. a filter returning "5
		// km" gives the label followed by " 5 km"; this also needs the filter set first.
		String command = getResources().getString(R.string.lable_recommand);
		mTv_command.setText(command+" "+mTextFilter.getText(value));	
	}
	
	/**
	 * 设置计算的值
	 */
	public void setCalculation(){
		String command = getResources().getString(R.string.goals_calculation_tv);
		tvSport.setText(command);	
	}

	/**
	 * 设置进度单位 km or min etc
	 * @param name
	 */
	public void setUnit(String name) {
		mUnit = name;
	}
	
	/**
	 * 设置进度
	 * @param progress
	 */
	public  void setProgressStatus(int progress) {
		mSeekBar.setProgress(progress);
	}
	
	/**
	 * 设置选中真实数据，不允许滚动
	 */
	public void setProgressDrawableTrue() {
		// Colours and touch handling change together; setProgressDrawableFalse restores both.
		mItem_name.setTextColor(getResources().getColor(R.color.backlight_time_tv));
		mTv_tip_dist.setTextColor(getResources().getColor(R.color.backlight_time_tv));
		mTv_command.setTextColor(getResources().getColor(R.color.backlight_time_tv));
		// Consuming every touch stops dragging, while setProgressStatus can still move the bar in
		// code.
		mSeekBar.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});;
	}
	
	/**
	 * 取消选中真实数据，允许滚动
	 */
	public void setProgressDrawableFalse() {
		mItem_name.setTextColor(getResources().getColor(R.color.setting_tv_black));
		mTv_tip_dist.setTextColor(getResources().getColor(R.color.setting_tv_black));
		mTv_command.setTextColor(getResources().getColor(R.color.setting_tv_black));
		// Returning false lets the bar handle touches again, undoing the lock set by
		// setProgressDrawableTrue.
		mSeekBar.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}
	
	/**
	 * 设置指示器的图片
	 * @param resId
	 */
	public void setImageIndicator(int resId){
		mItem_indicator.setImageDrawable(getResources().getDrawable(resId));
	}
	/**
	 * 转换数据
	 * 
	 */
	public interface TextFilter {
		/** SeekBar进度回调 
		 * @param value 当前progress
		 * @return 显示的String
		 */
		public String getText(int value);
	}

	/**
	 * Replaces the filter; later progress changes and setCommandProgress use the new one, while
	 * text already shown stays until the next change.
	 */
	public void setTextfilter(TextFilter textfilter){
		this.mTextFilter=textfilter;
	}
	
}
