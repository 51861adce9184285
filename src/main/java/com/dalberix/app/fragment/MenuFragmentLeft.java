/*
 * Runs the left navigation menu: profile, timeline, goals and settings ask the host callback to
 * swap the main fragment by a name constant, while camera, heart rate and map start their own
 * activities. The camera entry is shown only when the firmware version stored under "fwversion"
 * passes Utils.is_eri_camera_v. That check runs when the view is built, on each resume, and
 * whenever the host calls checkCameraMenu. The nickname and avatar come from the application's
 * cached user.
 */
package com.dalberix.app.fragment;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalberix.activity.HeartRateMonitor;
import com.dalberix.activity.LocationMap;
import com.dalberix.activity.MyCameraActivity;
import com.dalberix.ble.BleManager;
import com.dalberix.digicaremobile.R;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.T;
import com.dalberix.util.Utils;
import com.dalberix.views.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MenuFragmentLeft extends BaseFragment implements View.OnClickListener
{
    /**
     * Names passed to MenuOptions.changeMainFragment; onClick here sends only main, timeline,
     * goals and setting.
     */
    public static final String FRAGMENT_MAIN = "main";
    public static final String FRAGMENT_FRIEND = "friend";
    public static final String FRAGMENT_INBOX = "inbox";
    public static final String FRAGMENT_GOALS = "goals";
    public static final String FRAGMENT_TIMELINE = "timeline";
    public static final String FRAGMENT_SETTING = "setting";

    private View mView_InBox;
    private View mView_Goals;
    private View mView_Settings;
    private View mView_Loginout;
    private View mView_Profile;
    private View mView_TimeLine;
    private View mView_Friends;
    private View mView_camera;
    private View mView_map;
    private View mView_heart;
    private CircleImageView mUserAvart;
    private TextView mTV_nickname;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_menuleft, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mView_Profile = view.findViewById(R.id.menu_profile);
        mView_Profile.setOnClickListener(this);
        mUserAvart = (CircleImageView) view.findViewById(R.id.leftmenu_avart);

        mView_TimeLine = view.findViewById(R.id.menu_timeline);
        mView_TimeLine.setOnClickListener(this);
        
        mView_Goals = view.findViewById(R.id.menu_goals);
        mView_Goals.setOnClickListener(this);

        mView_Settings = view.findViewById(R.id.menu_setting);
        mView_Settings.setOnClickListener(this);

        mView_camera = view.findViewById(R.id.menu_carmear);
        mView_camera.setOnClickListener(this);
        mView_map = view.findViewById(R.id.menu_map);
        mView_map.setOnClickListener(this);
        // The firmware version is read from preferences each time rather than kept in a field, so
        // a version saved after a device connects takes effect on the next check.
        String fwversion = PreferencesUtils.getString(getActivity(), "fwversion");
        if (!Utils.is_eri_camera_v(fwversion))
        {
            mView_camera.setVisibility(View.GONE);
        }
        else
        {
            mView_camera.setVisibility(View.VISIBLE);
        }
        mView_heart = view.findViewById(R.id.menu_heart);
        mView_heart.setOnClickListener(this);
        mTV_nickname = (TextView) view.findViewById(R.id.usernick);
        // mApp and its cached user are both checked here, so a missing user leaves the nickname as
        // laid out.
        if (null != mApp && null != mApp.getCacheUser())
        {
            mTV_nickname.setText(mApp.getCacheUser().getUsername());
            DebugInfo.PrintMessage("TAG", "mApplication !=null");
        }
        else
        {
            DebugInfo.PrintMessage("TAG", "mApplication ==null");
        }
    }

    /**
     * The callback is stored straight into the inherited field; the menu clicks that switch
     * fragments rely on it being set.
     */
    public static MenuFragmentLeft getInstance(MenuOptions menuoption)
    {
        MenuFragmentLeft menu = new MenuFragmentLeft();
        menu.mCallback = menuoption;

        return menu;
    }

    @Override
    public void onClick(View v)
    {
        int viewid = v.getId();

        switch (viewid)
        {
            case R.id.menu_profile:
                this.mCallback.changeMainFragment(FRAGMENT_MAIN);
                break;
            case R.id.menu_timeline:
                this.mCallback.changeMainFragment(FRAGMENT_TIMELINE);
                break;            
            case R.id.menu_goals:
                this.mCallback.changeMainFragment(FRAGMENT_GOALS);
                break;

            // Opening the camera is refused while the right-hand menu reports a sync or the BLE
            // link is connecting or disconnecting. The connecting test uses the platform
            // BluetoothProfile constant and the disconnecting test uses BleManager's own constant,
            // and a refused click only shows the wait tip.
            case R.id.menu_carmear:
                // the camera is blocked while syncing, connecting or disconnecting
                if (!MenuFragmentRight.isSyncing
                        && mApp.getBleManager().getConnectState() != BluetoothProfile.STATE_CONNECTING
                        && mApp.getBleManager().getConnectState() != BleManager.STATE_DISCONNECTING)
                {
                    Intent intent = new Intent(getActivity(), MyCameraActivity.class);
                    this.startActivity(intent);
                } else
                {
                    T.showShort(getActivity(), this.getString(R.string.tip_wait_syncing));
                }
                break;

            case R.id.menu_setting:
                this.mCallback.changeMainFragment(FRAGMENT_SETTING);
                break;
            // Heart rate and map open unconditionally, with no connection or sync check.
            case R.id.menu_heart:
                Intent intent = new Intent(getActivity(), HeartRateMonitor.class);
                this.startActivity(intent);
                break;
            case R.id.menu_map:
                Intent viewIntent = new Intent(getActivity(), LocationMap.class);
                this.startActivity(viewIntent);
                break;
        }

    }

    /**
     * No broadcast changes this menu; its user fields and camera entry are refreshed in onResume
     * and checkCameraMenu instead.
     */
    @Override
    public void handleAction(String action, Intent intent)
    {

    }

    /**
     * Can be called by the host after the firmware version changes; the null check covers calls
     * made before onViewCreated has found the camera entry.
     */
    public void checkCameraMenu()
    {

        String fwversion = PreferencesUtils.getString(getActivity(), "fwversion");
        if (mView_camera != null)
        {
            if (!Utils.is_eri_camera_v(fwversion))
            {
                mView_camera.setVisibility(View.GONE);
            }
            else
            {
                mView_camera.setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public void onResume()
    {

        // As in onViewCreated, the user's fields are shown only while a cached user exists.
        if (null != mApp.getCacheUser())
            mTV_nickname.setText(mApp.getCacheUser().getUsername());
        String fwversion = PreferencesUtils.getString(getActivity(), "fwversion");

        // Repeats the firmware check from onViewCreated so a version stored while the menu was
        // hidden shows or hides the camera entry on return.
        if (!Utils.is_eri_camera_v(fwversion))
        {
            mView_camera.setVisibility(View.GONE);
        }
        else
        {
            mView_camera.setVisibility(View.VISIBLE);
        }
        // The avatar is loaded through the shared Universal Image Loader instance from the cached
        // user's avatar URI.
        if (null != mApp.getCacheUser())
        {
            ImageLoader.getInstance().displayImage(mApp.getCacheUser().getUseravart(), mUserAvart);
            DebugInfo.PrintMessage("TAG", "mDigiApplication.getCacheUser().getUseravart()="
                    + mApp.getCacheUser().getUseravart());
        }
        super.onResume();
    }
}
