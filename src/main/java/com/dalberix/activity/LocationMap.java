/*
 * Records a GPS track on an AMap map. Location fixes from the AMap location proxy move a position
 * marker. Once tracking starts, each GPS fix is added to a point list and a polyline, and the
 * straight-line distance from the previous fix is added to a running total. A main-thread Handler
 * applies UI updates sent as message codes and runs a one-second clock that reposts itself until
 * paused is set. The track button starts or stops depending on its current text; stop opens a
 * dialog that resumes, saves the points plus a summary row, or discards them, and boolSave blocks
 * leaving the screen while recording.
 */
package com.dalberix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.dalberix.db.DbComm;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.LocationListData;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LocationMap extends BaseTitleBarActivity implements OnClickListener, AMapLocationListener{

	/**
	 * Preference keys for the last tracked fix's latitude and longitude, stored as strings;
	 * written at start and again on every tracked GPS fix.
	 */
	public static final String LATITUDE = "lant_data";
	public static final String LONGITUDE = "long_data";

	private AMap aMap;
	private MapView mapView;

	private View locationView;// 定位图标
	private View trackView;// 赛程追踪
	private RelativeLayout map_rl;//地步栏
	private RelativeLayout entityRl;  /**  追踪完成  ---保存数据【 布局】 */

	private Dialog lDialog;//返回操作
	protected View mBtn_Left;
	private List<LatLng> listLatlng  ;

	private TextView trackTv, houTv, minTv, secTv;//计时   
	private TextView averageTv;   /**追踪完成  --各种参数  */
	private TextView distanceTv;

	/**  保存数据  **/
	private Calendar cal = Calendar.getInstance();

	private ImageView mapRightIv;  /**历史轨迹按钮*/


	private long loc_startTime;   /**追踪开始--时间  */
	private long loc_endTime;   /**追踪结束--时间  */
	/**
	 * distance is the running total in kilometres rounded to two decimals, rebuilt from
	 * distanceMin on each tracked fix; distanceMin adds whole metres per segment, e.g. segments of
	 * 123.7 m and 80.2 m add 123 + 80 = 203, shown as 0.2.
	 */
	double distance = 0;  /**公里  --double精度*/
	double distanceMin = 0;  /**米--精度*/

	List<LocationListData> listTime ;  /**时间--内容包含开始时间 结束时间*/
	/**
	 * Points recorded during tracking, starting with the start point; saving needs more than one.
	 */
	private List<LocationListData> list = new ArrayList<LocationListData>() ;  /**轨迹点--时间与经纬度*/

	/**
	 * While true, new fixes and the location button leave the track on the map, and both back
	 * paths refuse to leave.
	 */
	private boolean boolSave = false;  /**追踪时--点击地图不清除*/
	private boolean paused = false;

	Marker markerFollow = null;
	/**
	 * Copy of timeUsedInSec taken at stop, written back when the stop dialog is cancelled.
	 */
	private int timeNum; /**停止时的计时（取消时恢复）*/
	private int timeUsedInSec;/**已计时秒数*/
	private String timeUsed;
	private PolylineOptions listPo = new PolylineOptions();

	/**
	 * Message codes: 0 redraws after a fix, 1 sets the stop label, 2 resets the readouts to the
	 * start state, 3 shows the saving progress dialog, 4 is one clock tick.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {// 在这里作更新UI的操作

			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// A polyline needs at least two points; each redraw adds the whole polyline to the
				// map again, then replaces the follow marker at the newest point.
				if(lineOptions.getPoints().size() > 1){

					aMap.addPolyline(lineOptions.width(11).color(Color.BLUE));
					if(markerFollow != null){
						markerFollow.remove();
					}
					showFollow(lineOptions.getPoints().get(lineOptions.getPoints().size() - 1), R.drawable.map_location_point);
				}
				distanceTv.setText(distance+"公里");
				DecimalFormat df = new DecimalFormat("#.000000");
				DecimalFormat oneDecimal = new DecimalFormat("#.0");
				// Speed treats the latest segment as covered in ten seconds: 10/3600 rounds to
				// 0.002778 h, so a 25 m segment gives 0.025 / 0.002778 ≈ 9.0 km/h.
				double houTime =  10/3600.0;
				double houTimes = Double.valueOf(df.format(houTime));
				double speed = (distanceStr/1000.0/houTimes);
				double roundedSpeed = Double.valueOf(oneDecimal.format(speed));
				averageTv.setText(roundedSpeed+"公里/小时");
				break;
			case 1:
				trackTv.setText(getString(R.string.map_stop_btn));
				break;
			case 2:
				distanceTv.setText("0");
				averageTv.setText("0");
				trackTv.setText(getString(R.string.map_start_btn));
				break;	
			case 3:
				ShowProgressDialog("提示", "正在保存");

				break;

			case 4:
				// Each tick adds a second and schedules the next one a second later, so a single
				// chain runs per startGame; once paused is true the next tick stops reposting and
				// the chain ends.
				if (!paused) {
					addTimeUsed();
					updateClockUI();
					handler.sendEmptyMessageDelayed(4, 1000);
				}
				break;
			}	
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_map);
		initTitlebar();
		mBtn_Left = findViewById(R.id.btn_left);
		mBtn_Left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button is refused while recording and while the save dialog is showing.
				if(boolSave||lDialog != null&&lDialog.isShowing()){
					T.showLong(mContext,"记录尚未结束，不能退出程序！");
				}else{
					onLeftBack();
				}
			}
		});
		//获取地图控件引用
		mapView = (MapView) findViewById(R.id.map_id);
		//在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
		mapView.onCreate(savedInstanceState);
		// initView shows the locating progress dialog, which the first successful fix in
		// onLocationChanged dismisses.
		initView();

		mapRightIv = new ImageView(mContext);
		mapRightIv.setImageResource(R.drawable.map_hostory_track);
		setRightView(mapRightIv);
		setRightViewClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LocationMap.this,
						MapTrackList.class);
				LocationMap.this
				.startActivity(intent);
			}
		});

		listLatlng=new ArrayList<LatLng>();

		// openGps only offers the settings screen; initLocation starts updates whether GPS is on
		// or not.
		openGps();		
		initLocation();

	}

	/**
	 * 初始化地图
	 */

	private void initView() {	
		// The map and its zoom level are set up only once, on the first call.
		if (aMap == null) {

			aMap = mapView.getMap();
			aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
			aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		}

		map_rl = (RelativeLayout) findViewById(R.id.map_rl);
		map_rl.getBackground().setAlpha(210);

		locationView = findViewById(R.id.map_location_ly);
		locationView.setOnClickListener(this);
		trackView = findViewById(R.id.map_track_ly);
		trackView.setOnClickListener(this);
		trackTv = (TextView) trackView.findViewById(R.id.map_track_tv);
		houTv = (TextView) findViewById(R.id.map_hou_tv_id);
		minTv = (TextView) findViewById(R.id.map_min_tv_id);
		secTv = (TextView) findViewById(R.id.map_sec_tv_id);

		entityRl = (RelativeLayout) findViewById(R.id.map_entity_rl);

		averageTv = (TextView) findViewById(R.id.map_average_tv_id);
		distanceTv = ( TextView ) findViewById(R.id.map_distance_tv_id);
		ShowProgressDialog("提示","正在定位中,请稍后");
	}


	private LocationManagerProxy managerProxy ;  

	//启动定位
	LatLng latlng = null;
	LatLng backLatlng = null;
	/**
	 * Asks for updates every 10 s or 10 m with this activity as the listener; setGpsEnable allows
	 * GPS fixes, which onLocationChanged tells apart through getProvider.
	 */
	public void initLocation(){
		managerProxy=LocationManagerProxy.getInstance(this);
		managerProxy.setGpsEnable(true);
		managerProxy.requestLocationData("lbs", 
				10000, 10, this);
		//每10s或移动10米更新一次
	}



	float averageSpeed ;


	/**
	 * Adds a fixed marker and centres the camera on it without changing the zoom.
	 */
	private void showStartOrEnd(LatLng latlng ,int image ){

		aMap.addMarker(new MarkerOptions().position(latlng)	
				.title("您在这 ")
				.icon(BitmapDescriptorFactory
						.fromResource(image))
						.perspective(true)
						.draggable(false));
		// 移动镜头到当前的位置

		aMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));
	}

	/**
	 * Keeps the marker in markerFollow so the next redraw can remove it before adding a new one.
	 */
	private void showFollow(LatLng latlng ,int image ){
		markerFollow = aMap.addMarker(new MarkerOptions().position(latlng)						
				.icon(BitmapDescriptorFactory
						.fromResource(image))
						.perspective(true)
						.draggable(false));
		// 移动镜头到当前的位置

		aMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));
	}

	private void startGame() {
		handler.sendEmptyMessageDelayed(4, 1000);
	}

	private void updateClockUI() {
		houTv.setText(getHou() + ":");
		minTv.setText(getMin() + ":");
		secTv.setText(getSec());
	}

	public void addTimeUsed() {
		timeUsedInSec++;
	}

	/**
	 * Hours, minutes and seconds are padded to two digits: 3725 s gives 3725/3600 = 1 → "01",
	 * 125/60 = 2 → "02", 3725%60 = 5 → "05", shown as 01:02:05; 100 or more hours print in full.
	 */
	public CharSequence getHou() {
		return (timeUsedInSec / 3600) > 9 ? timeUsedInSec / 3600 + ""
				: "0" + timeUsedInSec / 3600;
	}

	public CharSequence getMin() {
		return ((timeUsedInSec % 3600) / 60) > 9 ? (timeUsedInSec % 3600) / 60
				+ "" : "0" + (timeUsedInSec % 3600) / 60;
	}

	public CharSequence getSec() {
		int sec = timeUsedInSec % 60;
		if (sec < 10) {
			return "0" + sec;
		} else {
			return String.valueOf(sec);
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("locationmap_destroy", "destroy");
		mapView.onDestroy();
		closeLocation();
		// Ends the clock's self-rescheduling tick.
		handler.removeCallbacksAndMessages(null);
	}
	/**
	 * 销毁定位
	 */
	public void closeLocation(){
		// Stops updates and releases the proxy; nulling the field makes a second call do nothing.
		if(managerProxy!=null){
			managerProxy.removeUpdates(this);
			managerProxy.destory();
		}
		managerProxy = null;
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("locationmap", "location_resume");
		mapView.onResume();
		paused = false;
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		paused = false;

	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// Built here but filled and stored only by the start branch.
		LocationListData firstData = new LocationListData();
		switch (v.getId()) {
		case R.id.map_location_ly:
			// While recording this only shows a message; otherwise it clears the map and
			// re-centres on the last fix, and does nothing before the first fix.
			if(boolSave){

				T.showLong(mContext, "已定位");
			}else{
				//定位结果显示到amap
				if (latlng != null) {
					aMap.clear();
					showStartOrEnd(latlng, R.drawable.map_position_icon);
				}
			}
			break ;
		case R.id.map_track_ly:

			// The branch is chosen from the button text, which handler messages 1 and 2 set.
			if (trackTv.getText().toString().trim()
					.equals(getString(R.string.map_start_btn))) {
				// Starting needs the last fix to come from the GPS provider; an "lbs" fix shows a
				// weak-signal message, and any other provider, including the empty string before
				// any fix, shows the last message.
				if(provide.equals("lbs")){
					T.showLong(mContext, "GPS信号太弱，请到宽广的地方走走吧！");
				}else if(provide.equals(LocationManager.GPS_PROVIDER)){
					entityRl.setVisibility(View.VISIBLE);
					// Timestamps here and at stop are whole seconds since the epoch.
					loc_startTime = System.currentTimeMillis() / 1000L;   /**时间戳*/
					boolSave=true;	
					aMap.clear();
					showStartOrEnd(latlng, R.drawable.map_location_run_icon);
					lineOptions.add(latlng);
					// The start point is the first tracked fix, so the first segment runs from it.
					PreferencesUtils.putString(this, LATITUDE, latlng.latitude+"");
					PreferencesUtils.putString(this, LONGITUDE, latlng.longitude+"");
					backLatlng = latlng;
					firstData.setLocationTime(loc_startTime);   /**开始时间*/
					firstData.setLocationLat(latlng.latitude); 
					firstData.setLocationLong(latlng.longitude);
					list.add(firstData);
					handler.sendEmptyMessage(1);
					paused = false;
					startGame();
				}else {
					T.showLong(mContext, "请打开GPS或网络");
				}

			} else if (trackTv.getText().toString().trim()
					.equals(getString(R.string.map_stop_btn))) {
				// Stop freezes the clock and recording but keeps the points until a dialog button
				// decides.
				loc_endTime = System.currentTimeMillis() / 1000L;    /**时间戳*/
				paused = true;
				timeNum = timeUsedInSec;
				boolSave=false;
				showCustomMessageOK();
			}

			break;
		}
	}

	/**
	 * Stores every recorded point for the cached user's id.
	 */
	private void addLocationdb(){
		if(list !=null && list.size() > 0){
			DiDBFunctions.saveLocation(this, list , mApp.getCacheUser().getUserid());
		}else{
			T.showLong(mContext, "保存失败");
		}
	}

	/**
	 * Inserts one summary row: start and end timestamps in seconds, distance in kilometres as
	 * text, and the user id.
	 */
	private void addLocationDataDB(){
		ContentValues cv = new ContentValues();
		cv.put("starttimestamp", loc_startTime);
		cv.put("endtimestamp",loc_endTime);
		cv.put("mapdistance",distance+"");
		cv.put("userid", mApp.getCacheUser().getUserid());
		getContentResolver().insert(DbComm.MAP_TABLE.CONTENT_URI, cv);
	}

	protected int getTitleTextId() {
		return R.string.lable_map_title;
	}

	/**
	 * 检测GPS是否打开
	 */
	private boolean isGpsOpen() {
		boolean gps_status = true;
		LocationManager alm = (LocationManager) this
				.getSystemService(LOCATION_SERVICE);
		gps_status = alm
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return gps_status;
	}

	/**
	 * 检测没有打开定位,弹出打开GPS定位
	 */
	private void openGps() {
		Log.i("-----location_open_gps", "bool=" + isGpsOpen());
		if (!isGpsOpen()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("精确位置").setMessage("如果您在户外可打开-GPS-精确位置");

			dialog.setPositiveButton("打开", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(
							Settings.ACTION_SETTINGS);
					startActivityForResult(intent, 0);
				}
			});
			dialog.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.create().show();
		}
	}

	/**
	 * Platform callback left empty; fixes arrive through the AMapLocation overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	String provide = "";
	PolylineOptions lineOptions = new PolylineOptions();;
	/**
	 * Whole metres of the latest segment, read by handler message 0 for the speed; 0 when the fix
	 * added no segment.
	 */
	int distanceStr = 0;
	float meters = 0; 
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {

		LocationListData data = new LocationListData();

		// -1 stands for a null location, so the failure branch can still show a code.
		int code = aMapLocation == null ? -1 : aMapLocation.getAMapException().getErrorCode();
		if (aMapLocation != null && code == 0) {

			provide = aMapLocation.getProvider();
			latlng = new LatLng(aMapLocation.getLatitude(),
					aMapLocation.getLongitude());
			averageSpeed = aMapLocation.getSpeed();
			Bundle bundle = aMapLocation.getExtras();
			if (bundle != null) {
				bundle.getString("desc");
			}

			if(progress.isShowing()){
				dismissProgressDialog();
			}
			// When idle, every fix replaces the map contents with a single position marker.
			if (!boolSave && !paused) {
				aMap.clear();
				showStartOrEnd(new LatLng(aMapLocation.getLatitude(),aMapLocation.getLongitude()), R.drawable.map_position_icon);
			}
			/*当开始追踪数据时，才开始计算距离*/
			if(backLatlng != null && boolSave && provide.equals(LocationManager.GPS_PROVIDER)){
				Double.parseDouble(PreferencesUtils.getString(this, LATITUDE));
				Double.parseDouble(PreferencesUtils.getString(this, LONGITUDE));
				// The segment is measured from backLatlng, the previous tracked fix, before the
				// block below moves it to this fix.
				meters = AMapUtils.calculateLineDistance(new LatLng(
						aMapLocation.getLatitude(), aMapLocation.getLongitude()),backLatlng);
				distanceStr = (int)meters;
				distanceMin+=(int)meters;
				DecimalFormat dis = new DecimalFormat("#.00");
				double km = distanceMin/1000.0;
				// E.g. distanceMin 1234 gives 1.234 km, formatted to "1.23" and parsed back to
				// 1.23.
				distance= Double.valueOf(dis.format(km));
			}else{
				distanceStr = 0;
			}
			long tsLong = System.currentTimeMillis() / 1000L;
			data.setLocationTime(tsLong);
			data.setLocationLat(aMapLocation.getLatitude());
			data.setLocationLong(aMapLocation.getLongitude());
			/*当开始追踪数据时，才添加数据到时间列表*/
			if(boolSave && provide.equals(LocationManager.GPS_PROVIDER)){

				PreferencesUtils.putString(this, LATITUDE, aMapLocation.getLatitude()+"");
				PreferencesUtils.putString(this, LONGITUDE, aMapLocation.getLongitude()+"");
				backLatlng = new LatLng(aMapLocation.getLatitude(),aMapLocation.getLongitude());
				list.add(data);
				lineOptions.add(new LatLng(
						aMapLocation.getLatitude(), aMapLocation.getLongitude()));
				handler.sendEmptyMessage(0);

			}

		}else{
			// A failed fix still posts message 0 with distanceStr at 0, so the speed readout drops
			// to 0.
			Log.i("activity_location", (aMapLocation == null ? "dalberix_aMapLocation = null":"dalberix_aMapLocation = not null"));
			distanceStr = 0;
			handler.sendEmptyMessage(0);
			T.showLong(mContext, "GPS信号弱,code="+code);

		}
	}

	/**
	 * 返回键--记录中或保存对话框显示时禁止退出
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back key presses are consumed, while either refused or used to finish; back key releases
		// and all other keys go to the superclass.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			if(boolSave||lDialog != null&&lDialog.isShowing()){
				T.showLong(mContext,"记录尚未结束，不能退出程序！");
			}else{
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;

	}

	private void showCustomMessageOK() {
		// Full-screen translucent dialog with cancel, save and don't-save buttons.
		lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉title
		lDialog.setContentView(R.layout.map_savedata_dialog);
		Button cancelBtn = ((Button)lDialog.findViewById(R.id.map_sace_cancel));//取消
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel restores the clock count and recording and starts a new tick chain;
				// points and polyline are kept.
				timeUsedInSec = timeNum;
				paused = false;
				boolSave = true;
				startGame();

				lDialog.dismiss();
			}
		});
		Button okBtn = ((Button)lDialog.findViewById(R.id.map_save_ok));
		okBtn.setOnClickListener(new OnClickListener() {//确定
			public void onClick(View v) {

				// Shown at once, so that the checks below can close it again.
				ShowProgressDialog("提示", "正在保存");
				// Saving needs at least two points, that is the start point plus one tracked fix.
				if(list !=null && list.size() > 1){
					addLocationdb();
					addLocationDataDB();
					if(progress.isShowing()){
						dismissProgressDialog();
					}
				}else{
					
					if(progress.isShowing()){
						dismissProgressDialog();
					}
					T.showLong(mContext, "需要两次定位以上才能保存！");
				}

				// Save and don't-save both reset the same state; paused stays true so the clock
				// waits until the next start clears it.
				entityRl.setVisibility(View.GONE);
				aMap.clear();
				showStartOrEnd(latlng,R.drawable.map_position_icon);
				boolSave=false;
				handler.sendEmptyMessage(2);
				list.clear();
				lineOptions.getPoints().clear();
				distanceStr = 0;
				distanceMin = 0;				
				meters = 0;
				distance = 0;
				paused = true;
				timeUsedInSec = 0;
				lDialog.dismiss();
			}
		});
		Button noBtn = ((Button)lDialog.findViewById(R.id.map_save_no));//不保存
		noBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				entityRl.setVisibility(View.GONE);
				aMap.clear();
				showStartOrEnd(latlng,R.drawable.map_position_icon);
				boolSave = false;
				paused = true;
				timeUsedInSec = 0;
				list.clear();
				lineOptions.getPoints().clear();
				
				distanceStr = 0;
				distanceMin = 0;
				distance = 0;
				meters = 0;
				handler.sendEmptyMessage(2);
				lDialog.dismiss();
			}
		});
		lDialog.show();

	}

	protected ProgressDialog progress = null;

	/**
	 * One ProgressDialog is created and reused; later calls only change its title and message and
	 * show it again.
	 */
	protected void ShowProgressDialog(String Title, String Message) {
		if (progress == null){
			progress = new ProgressDialog(this);
		}
		progress.setTitle(Title);
		progress.setMessage(Message);
		progress.show();
	}

	/**
	 * Does nothing if no progress dialog was ever created.
	 */
	protected void dismissProgressDialog() {
		if(progress!=null){
			progress.dismiss();
		}
	}	


}
