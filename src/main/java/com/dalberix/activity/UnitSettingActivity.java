/*
 * Lets the user pick weight, height and temperature units on three segment controls, seeded from
 * the stored profile of the cached user. Pressing the save icon copies the choices into that
 * in-memory profile, connects to the saved Bluetooth address and sends the units with age, height,
 * weight and goal values once the link is up. A broadcast receiver then ends the wait: it closes
 * the progress dialog and releases the command. Only the sync-success action writes the profile to
 * the database.
 */
package com.dalberix.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalberix.ble.BleManager;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.UserProfile;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.T;
import com.dalberix.util.TimeUtils;
import com.dalberix.views.SegmentView;

import java.util.ArrayList;
import java.util.List;

public class UnitSettingActivity extends BaseTitleBarActivity
{ 
    /**
     * Each list maps a segment position to the unit code stored in the profile; in every list the
     * code equals the position.
     */
    private List<SegmentUnit> mWeightUnits;
    private List<SegmentUnit> mHeightUnits;
    private List<SegmentUnit> mTempUnits;
    private SegmentView mSeg_Weight;
    private SegmentView mSeg_Height;
    private SegmentView mSeg_Temp;
    
    private SettingBroadcast mReceiver;
    private IntentFilter mActions;

    /**
     * Edited by sendSetting before the device answers, so after a failed save the in-memory copy
     * can differ from the database.
     */
    private  UserProfile mUser; 
    @Override
    protected int getTitleTextId() {
        return R.string.title_units;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_units);
        initTitlebar();
        ImageView save = new ImageView(mContext); 
        save.setImageResource(R.drawable.save);
        setRightView(save);
        setRightViewClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSetting();
            }
        });
        
        // The profile must exist for the cached user id, because its unit fields are read below
        // without a null check.
        mUser = DiDBFunctions.getUserProfile(mContext, mApp.getCacheUser().getUserid());
        mWeightUnits = new ArrayList<SegmentUnit>();
        mWeightUnits.add( new SegmentUnit( getResources().getString(R.string.lable_kg),  0 ));
        mWeightUnits.add( new SegmentUnit( getResources().getString(R.string.lable_lb),  1 ));
        mWeightUnits.add( new SegmentUnit( getResources().getString(R.string.lable_stlb),2 ));
        mSeg_Weight = (SegmentView)findViewById(R.id.unit_weight);
        mSeg_Weight.setAdapter( new SegAdapter( mWeightUnits ));
        // The stored unit code is used directly as the segment position, e.g. a saved weight unit
        // of 2 checks the third segment.
        mSeg_Weight.setCheckedIndex( mUser.getW_unit() );
        
        mSeg_Height = (SegmentView)findViewById(R.id.unit_height);
        mHeightUnits = new ArrayList<SegmentUnit>();
        mHeightUnits.add( new SegmentUnit( getResources().getString(R.string.lable_cm),  0 ));
        mHeightUnits.add( new SegmentUnit( getResources().getString(R.string.lable_ft),  1 ));
        mSeg_Height.setAdapter(new SegAdapter( mHeightUnits ));
        mSeg_Height.setCheckedIndex( mUser.getH_unit() );

        mTempUnits = new ArrayList<SegmentUnit>();
        mTempUnits.add( new SegmentUnit( getResources().getString(R.string.lable_tep_c),  0 ));
        mTempUnits.add( new SegmentUnit( getResources().getString(R.string.lable_tep_f),  1 ));
        mSeg_Temp = (SegmentView)findViewById(R.id.unit_temp);
        mSeg_Temp.setAdapter(new SegAdapter( mTempUnits ));
        mSeg_Temp.setCheckedIndex( mUser.getT_unit() );
        
        if(mReceiver == null)
            mReceiver = new SettingBroadcast();
        if(mActions == null)
        {
            mActions = new IntentFilter();
            mActions.addAction("com.dalberix.broadcast.action.ACTION_SETTING_SYNC");
            mActions.addAction("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED");
            mActions.addAction("com.dalberix.broadcast.action.NOTIFY_CONNECT_FAIL");
        }
        
        // This is paired with unregisterReceiver in onDestroy. A band that cannot be connected,
        // is not found or drops the link ends the save too.
        registerReceiver(mReceiver, mActions);
    } 
    public void sendSetting()
    {
        String addr = mApp.getBleManager().getBlueAddr();
        // With no remembered band address nothing is read or sent; only a short notice appears.
        if(addr != null && addr.length() != 0)
        {
            // The checked position indexes the matching list, e.g. height position 1 gives
            // typeValue 1.
            int hunit = mHeightUnits.get(  mSeg_Height.getCheckedIndex() ).typeValue;
            int wunit = mWeightUnits.get(  mSeg_Weight.getCheckedIndex() ).typeValue;
            int tunit =  mTempUnits.get(  mSeg_Temp.getCheckedIndex() ).typeValue;
            DebugInfo.PrintMessage("hunit="+hunit+ "wunit="+wunit+ "tunit="+tunit);
            mUser.setH_unit(  hunit );
            mUser.setW_unit(  wunit );
            mUser.setT_unit(  tunit );  
            
            // Whole years up to today: someone born in December 2000 counts as 20 in January 2021.
            final int age =    TimeUtils.getAge(mUser.getBirthday());
            // the device is given an age of at least 20
            final int finalage = age<20 ? 20 : age;
            final int height = mUser.getHeight();
            // The cast drops the fraction, e.g. 72.9 becomes 72.
            final int weight = (int)mUser.getWeight();
            // Read back from the profile just after it was set, so these equal tunit and hunit.
            final int temptype = mUser.getT_unit();
            final int taptype = mUser.getH_unit();
            final int stepgoals = DiDBFunctions.getPointGoals(mContext, mApp.getCacheUser().getUserid());
            // Integer division turns the stored goal into whole units of 60, e.g. 480 gives 8 and
            // 90 gives 1.
            final int sleepgoals = DiDBFunctions.getSleepGoals(mContext, mApp.getCacheUser().getUserid())/60;
            
            ShowProgressDialog(getString(R.string.lable_save), getString(R.string.lable_save_set));
            
             // The settings go out only inside the callback, after the connection is made; the
             // dialog shown above stays up until the receiver reacts.
             mApp.getBleManager().connectBtDevice(addr, new BleManager.OnConnectedCallBack() {
                    @Override
                    public void onConnectedCallback() {
                        // The step goal is multiplied by ten here, e.g. 800 is sent as 8000.
                        mApp.getBleManager().sendSetting(finalage,height,weight,taptype,temptype,stepgoals*10,8,sleepgoals);  
                    }
            });
            
        }else
        {
            T.showShort(mContext, "no device setting");
        }
    }
    
   

    /**
     * Created on first use and reused, so later saves show the same dialog again instead of
     * stacking new ones.
     */
    protected ProgressDialog progress = null;
    protected void ShowProgressDialog( String title,String text)
    {
        if(progress == null ) progress = new ProgressDialog( this );
        progress.setTitle(  title);
        progress.setMessage(  text);
        progress.show();
    }


    protected void dismissProgressDialog(){
        // Does nothing if no dialog was ever created.
        if(progress != null){
            progress.dismiss();
        }
    }
    
    @Override
    protected void onDestroy() { 
        // Balances the registration in onCreate, which runs on every creation of this activity.
        unregisterReceiver(mReceiver); 
        super.onDestroy();
    }
    
    
    /**
     * Keeps the caller's list rather than a copy, so the adapter and the activity read the same
     * entries.
     */
    public static  class SegAdapter implements SegmentView.SegmentAdapter
    {
        private List<SegmentUnit> mUnits ;
        public SegAdapter(List<SegmentUnit> units)
        {
            mUnits = units ;
        }
        
        @Override
        public int getCount() { 
            return mUnits.size();
        }

        @Override
        public String getText(int potision) { 
            return mUnits.get(potision).text;
        }

        @Override
        public int getBackResourceId(int position) { 
            // back is not assigned in the constructor, so this returns 0 unless a caller sets it.
            return mUnits.get(position).back;
        }
        
    }
    
    
    /**
     * Holds a label for display, the unit code saved in the profile, and an optional background
     * resource id.
     */
    public static class SegmentUnit
    {
        public SegmentUnit(String name,int type)
        {
            text = name;
            typeValue = type;
        }
        
        public String text;
        public int    typeValue;
        public int    back;
    }
   
   
    /**
     * An inner class, so it can reach the activity's profile, context and dialog directly.
     */
    class SettingBroadcast extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These two steps run for every registered action, so a failed connection also clears
            // the dialog and lets the next command go out.
            dismissProgressDialog();
            mApp.getBleManager().onCmdSendComplete();
            // Only this action stores the edited units; on any other action the database keeps its
            // previous values.
            if(action.equalsIgnoreCase("com.dalberix.broadcast.action.ACTION_SETTING_SYNC"))
            {
                Toast.makeText(mContext, getString(R.string.lable_save_sucess), Toast.LENGTH_SHORT).show() ;
                DiDBFunctions.updateUserProfile(mContext, mUser);
            }else if(action.equalsIgnoreCase("com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED"))
            {
                
            }
        }

        
    }
    
}
