/*
 * Routes framed BLE messages between the BleStackRxTx transport and registered port protocol
 * handlers, and turns the results of sent commands into Android broadcasts. The constructor builds
 * the transport with this manager and registers a DefaultProtocol on port 0. Incoming bytes are
 * posted by onMessageReceived to the stack handler. DispatchMessage splits off a one-byte header
 * and hands the rest to handlers on DEFAULT_PORT. Outgoing frames pass through sendReliableFrame
 * only while the BleManager reports STATE_CONNECTED_AND_READY. notifyCommandState maps a frame's
 * command id, and for some commands a payload byte, to an action string that is broadcast with a
 * status extra.
 */
package com.dalberix.protocol;

import android.content.Context;
import android.content.Intent;

import com.dalberix.app.fragment.MenuFragmentRight;
import com.dalberix.ble.BleManager;
import com.dalberix.stack.BleStackRxTx;
import com.dalberix.stack.ReliableFrame;
import com.dalberix.stack.StackInteger;
import com.dalberix.stack.StackReader;
import com.dalberix.util.DebugInfo;

import java.util.ArrayList;
import java.util.List;

public class ProtocolManager
{
	public final static String NOTIFY_CONNECT_FAIL = "com.dalberix.broadcast.action.NOTIFY_CONNECT_FAIL";
	/**
	 * Handlers added by registerPort; handleCacheData calls every entry, while DispatchMessage
	 * only uses entries whose mPort is DEFAULT_PORT.
	 */
	private List<AbsPortProtocol> mListProtocol;
	/**
	 * Created in the constructor with this manager, so the transport can call back into it.
	 */
	private BleStackRxTx mStackRxTx;
	private Context mContext;
	/**
	 * Its connection state gates sendReliableFrame and the extra GATT-connected broadcast in
	 * notifyCommandState.
	 */
	private BleManager mbleManager;

	/**
	 * CMD define.
	 */
	public final static int CMD_DFUMODE = 1;
	public final static int CMD_SYNCTIME = 2;
	public final static int CMD_SYNCDATA = 3;

	public final static int CMD_ADD_ALERT = 7;

	public final static int CMD_REMOVE_ALERT = 8;

	public final static int CMD_SYNC_ALERT = 11;

	public final static int CMD_SYNC_SETTINGS = 10;
	
	public final static int CMD_IDLE_ALERT = 15;
	
	public final static int CMD_MOTION_LIMIT = 16;
	public final static int CMD_SLEEPTRACK = 17;
	/**
	 * For CMD_STOPWATCH, CMD_POWERNAP, CMD_SLEEPTRACK and CMD_LIGHT_AUTO, notifyCommandState picks
	 * the broadcast action from a payload byte of the frame, not from the command alone.
	 */
	public final static int CMD_STOPWATCH = 23;
	public final static int CMD_ACTIVITY_ALERT = 24;
	public final static int CMD_POWERNAP = 25;
	public final static int CMD_CALLDATA = 30;
	public final static int CMD_LIGHT_AUTO = 31; 
	public final static int CMD_CYCLING_ENABLE = 32;
	public final static int CMD_ENTRY_CAMERA = 33;
	
	/**
	 * Chosen when the first payload byte of a CMD_STOPWATCH frame is 0, 1 or 2 respectively.
	 */
	public final static String ACTION_STOPWATCH_CLOSE = "com.dalberix.mobile.action.stopwatch_close"; 
	public final static String ACTION_STOPWATCH_OPEN = "com.dalberix.mobile.action.stopwatch_open";
	public final static String ACTION_STOPWATCH_RESET = "com.dalberix.mobile.action.stopwatch_RESET";
	public final static String ACTION_POWERNAP_OPEN = "com.dalberix.mobile.action.pwoernap_open";
	public final static String ACTION_POWERNAP_CLOSE = "com.dalberix.mobile.action.pwoernap_close";
	public final static String ACTION_DFU = "com.dalberix.mobile.action.pwoernap_dfu";
	
	
	public final static String ACTION_REMOVEALERT = "com.dalberix.broadcast.removealert.sucess";
	public final static String ACTION_ALERT_FAILED = "com.dalberix.broadcast.alertfailed.sucess";
	public final static String ACTION_MODIFY_ALERT = "com.dalberix.broadcast.modify.sucess";
	public final static String ACTION_ADDALERT = "com.dalberix.broadcast.addalert.sucess";
	public final static String ACTION_SYNC_ALERT = "com.dalberix.broadcast.syncalert.sucess";
    public final static String ACTION_SYNCDATAING = "com.dalberix.broadcast.syncingdata.sucess";
    
    public final static String ACTION_SYNC_DATA_FROM_SERVER = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_FROME_SERVER";
    public final static String ACTION_SYNC_DATA_NEXT_DAY = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_NEXT_DAY";
    
    
    public final static String ACTION_SYNC_DATA_1_DAY_BEFORE30 = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30";
    public final static String ACTION_SYNC_DATA_1_DAY_BEFORE30_OK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_1_DAY_BEFORE30_OK";
    
    public final static String ACTION_SYNC_DATA_7_DAY_BEFORE30 = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30";
    public final static String ACTION_SYNC_DATA_7_DAY_BEFORE30_1BY1 = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_1BY1";
    public final static String ACTION_SYNC_DATA_7_DAY_BEFORE30_OK = "com.dalberix.broadcast.action.ACTION_SYNC_DATA_7_DAY_BEFORE30_OK";
    
	public static final String ACTION_SLEEP_TRACK_CLOSE = "com.dalberix.broadcast.action.sleeptrack_close";
	public static final String ACTION_SLEEP_TRACK_OPEN = "com.dalberix.broadcast.action.sleeptrack_open";
	
	public static final String ACTION_LIGHT_ON_AUTO_CLOSE = "com.dalberix.broadcast.action.lightauto_close";
	public static final String ACTION_LIGHT_ON_AUTO_OPEN = "com.dalberix.broadcast.action.lightauto_open";
	
	public static final String ACTION_SETTING_CYCLING= "com.dalberix.broadcast.action.ACTION_SETTING_CYCLING";
	public final static String ACTION_SETTING_SYNC = "com.dalberix.broadcast.action.ACTION_SETTING_SYNC";
	
	public final static String ACTION_ACTIVITY_ALERT = "com.dalberix.broadcast.action.ACTION_ACTIVITY_ALERT";
	public final static String ACTION_IDLE_ALERT = "com.dalberix.broadcast.action.ACTION_IDLE_ALERT";
	
	/*******
	 *  action for call event
	 */
    public final static String ACTION_SEND_CALL = "com.dalberix.broadcast.action.ACTION_SEND_CALL";
    
    /**
     * camera
     */
    public final static String ACTION_SEND_CAMERA_CMD = "com.dalberix.broadcast.action.ACTION_SEND_CAMERA_CMD";
    public final static String ACTION_RECEIVE_CAMERA_CAPTURE = "com.dalberix.broadcast.action.ACTION_RECEIVE_CAMERA_CAPTURE";
    public final static String ACTION_RECEIVE_CAMERA_EXIT = "com.dalberix.broadcast.action.ACTION_RECEIVE_CAMERA_EXIT";
    
	/*****
	 * Default protocol port
	 */
	public final static int DEFAULT_PORT = 0;

	/**
	 * registerPort must run after mListProtocol is created, since it adds to that list.
	 */
	public ProtocolManager(BleManager manager,Context context)
	{
		this.mbleManager = manager;
		this.mStackRxTx = new BleStackRxTx(manager, this);
		this.mContext = context;
		this.mListProtocol = new ArrayList<AbsPortProtocol>();
		registerPort();
	}

	/**
	 * Null or empty input is ignored. Example: msg {5, a, b} gives 5 as the first handleMessage
	 * argument and {a, b} as content.
	 */
	public void DispatchMessage(byte[] msg)
	{
		if (msg == null || msg.length == 0)
		{
			return;
		}

		// sin carries the read offset; its value after ReadUint8 is where ReadByteArray starts,
		// just past the header byte.
		StackInteger sin = new StackInteger(0);
		int header_len = 1;

		int pos = StackReader.ReadUint8(msg, sin.getValue(), sin);

		// Length msg.length - header_len makes content cover every byte after the one-byte header.
		byte[] content = StackReader.ReadByteArray(msg, sin.getValue(), msg.length - header_len, sin);
		// A handler registered on any other port is skipped here.
		for (AbsPortProtocol temp : mListProtocol)
		{
			if (temp.mPort == DEFAULT_PORT)
			{
				temp.handleMessage(pos, content);
			}
		}
	}

	/**
	 * Each call adds another DefaultProtocol; calling it again after the constructor would make
	 * DispatchMessage deliver each message twice.
	 */
	public void registerPort()
	{
		mListProtocol.add(new DefaultProtocol(this, DEFAULT_PORT));
	}

	/**
	 * When the link is not ready the frame is dropped after a debug message; it is not queued and
	 * the caller is not told.
	 */
	public void sendReliableFrame(ReliableFrame frame)
	{
		if (mbleManager.getConnectState() == BleManager.STATE_CONNECTED_AND_READY)
		{
			mStackRxTx.sendReliableFrame(frame);
		}else
		{
			DebugInfo.PrintMessage("no connected device on sendReliableFrame in protocolmanager");
		}
	}
	
	public Context getContext()
	{
		return mContext;
	}

	public void onMessageReceived(byte[] msg)
	{
		// The raw bytes are posted as MSG_DATARECEIVED, so they are processed later on the stack
		// handler's looper, not inside this call.
		mStackRxTx.getHandler().obtainMessage(BleStackRxTx.MSG_DATARECEIVED, msg).sendToTarget();
	}

	public void initStackRxtx()
	{
		mStackRxTx.initStack();
	}

	/**
	 * Cached data is handled before the transport is cancelled.
	 */
	public void cancelStackRxTx()
	{
		if (mStackRxTx != null)
		{
			mStackRxTx.handle_cachedata();
			mStackRxTx.cancel();
		}
	}

	public void resetBuffStackRxTx()
	{
		// Cached data is handled before the buffers are reset, as in cancelStackRxTx.
		if (mStackRxTx != null)
		{
			mStackRxTx.handle_cachedata();
			mStackRxTx.reset_buf();
		}
	}

	/**
	 * A null req is ignored. The action defaults to req.getCmdAction(); the switch replaces it for
	 * some commands. Example: CMD_STOPWATCH with first payload byte 2 gives
	 * ACTION_STOPWATCH_RESET, while byte 3 keeps the default action.
	 */
	public void notifyCommandState(ReliableFrame req,int state)
	{
		if (req != null)
		{
			Intent intent = new Intent();
			int cmd = req.mCmd;
			String action = req.getCmdAction();
			switch (cmd)
			{
				// The three alert cases assign the same value as the default, so the result is
				// unchanged for them.
				case CMD_ADD_ALERT:
					action = req.getCmdAction();
					break;
				case CMD_REMOVE_ALERT:
					action = req.getCmdAction();
					break;
				case CMD_SYNC_ALERT:
					action = req.getCmdAction();
					break;
				case CMD_IDLE_ALERT:
					action = ACTION_IDLE_ALERT;
					break;
				case CMD_STOPWATCH:
					// Needs at least one payload byte; an empty payload throws
					// ArrayIndexOutOfBoundsException.
					int stopwatch_flag = req.getFrameContent()[0];
					if (stopwatch_flag == 0)
					{
						action = ACTION_STOPWATCH_CLOSE;
					} else if (stopwatch_flag == 1)
					{
						action = ACTION_STOPWATCH_OPEN;
					} else if(stopwatch_flag ==2){
						action = ACTION_STOPWATCH_RESET;
					}
					break;
				case CMD_POWERNAP:
					// Only 0 means close; any other value, including negative bytes, gives
					// ACTION_POWERNAP_OPEN.
					int powernap_flag = req.getFrameContent()[0];
					if (powernap_flag == 0)
					{
						action = ACTION_POWERNAP_CLOSE;
					} else
					{
						action = ACTION_POWERNAP_OPEN;
					}
					break;
			    case CMD_SLEEPTRACK:
			    	int slp = req.getFrameContent()[0];
			    	if(slp ==0){
			    		action = ACTION_SLEEP_TRACK_CLOSE;
			    	}else{
			    		action = ACTION_SLEEP_TRACK_OPEN;
			    	}
				    break;
			    case CMD_ACTIVITY_ALERT:
			    	action = ACTION_ACTIVITY_ALERT;
			    	break;
			    case CMD_CALLDATA:
			    	action = ACTION_SEND_CALL;
			    	break;
			    case CMD_LIGHT_AUTO:
			    	// The flag is the fourth payload byte, so this frame needs at least four
			    	// payload bytes.
			    	int light_flag = req.getFrameContent()[3];
			    	if(light_flag == 0)
			    		action = ACTION_LIGHT_ON_AUTO_CLOSE;
			    	else
			    		action = ACTION_LIGHT_ON_AUTO_OPEN;
			    	break;
			    case CMD_CYCLING_ENABLE:
			    	action = ACTION_SETTING_CYCLING;
			    	break;
			}

			// connect success state;
			if (action != null && action.length() != 0)
			{
			  // When no sync is running and the link is ready, a GATT-connected broadcast is sent
			  // before the command result broadcast.
			  if(!MenuFragmentRight.isSyncing)
			  {
				if(mbleManager.getConnectState() == BleManager.STATE_CONNECTED_AND_READY )
				{
					DebugInfo.PrintMessage("TAG", "command result ok");
					mbleManager.sendBtBroadCast("com.dalberix.ble.broadcast.ACTION_GATT_CONNECTED");
				}
			  }
				intent.setAction(action);
				DebugInfo.PrintMessage("TAG", "command result -->" + action + "MenuFragmentRight.isSyncing = "+MenuFragmentRight.isSyncing);
				// The state argument is passed unchanged under the "status" extra key.
				intent.putExtra("status", state);
				mContext.sendBroadcast(intent);
			}
		}
	}
	
	
	/**
	 * Forwards to every registered protocol, whatever its port.
	 */
	public void handleCacheData()
	{
		for (AbsPortProtocol temp : mListProtocol)
		{
			temp.handleCacheData();
		}
	}
	
}
