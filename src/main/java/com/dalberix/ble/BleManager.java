/*
 * Drives a single Bluetooth LE link to a wearable. It scans for or connects to a device address,
 * reads six Device Information characteristics, turns on notifications, then sends protocol frames
 * built here through ProtocolManager, and writeBtMsg writes the bytes in pieces of at most 20.
 * Connecting runs on a worker thread from connectBtThread, which blocks on mLock and mReadInfoLock
 * while this class's own GATT callbacks update mConnectionState, mErrorState and mReadInfoState
 * and call notifyAll. A one-shot timer ends any wait with ERROR_INVALID_TIMEOUT, and mHandler
 * frees the thread slot for the next attempt. In anti-lost mode service discovery is skipped and
 * the remote RSSI is polled with a 2 s timer instead.
 */
package com.dalberix.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalberix.activity.ActivityAlertActivity;
import com.dalberix.activity.Antilost;
import com.dalberix.app.DigiApplication;
import com.dalberix.app.fragment.MenuFragmentRight;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.model.BleDevice;
import com.dalberix.model.IdleModel;
import com.dalberix.model.SmartClock;
import com.dalberix.protocol.ProtocolManager;
import com.dalberix.protocol.SectionByteArray;
import com.dalberix.stack.ReliableFrame;
import com.dalberix.stack.StackWriter;
import com.dalberix.util.BytesUtils;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.PreferencesUtils;
import com.dalberix.util.TimeUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own GATT callback: connect passes this to connectGatt, so every link event arrives
 * in the overrides below and wakes the waiting connect thread through the lock objects.
 */
public class BleManager extends BluetoothGattCallback {
	 /**
	  * Holds the last action given to sendBtBroadCast; disconnectBt also sets it directly, and
	  * getLastActions reads it.
	  */
	 public String mLastBlueActions="";
	 private final static String TAG = "BtEngine-->";
	 
	 private BluetoothManager mBaManager; 
	 private BluetoothAdapter mBAdapter;
	 private BluetoothGatt mGatt;
	 private String mAddr;
	 private Context mContext;
	 private ProtocolManager mPmanager;
	 private OnConnectedCallBack mConnectedCallback;
	 private DigiApplication mApp;
	 /**
	  * Counts the connect attempts left. connectBtThread does nothing when it is 0 and decrements
	  * it before each attempt, and a failed attempt asks for a retry only while it is still above
	  * 0.
	  */
	 private int RECONNCOUNT=3;
	 public boolean isNeedReconnect = false; 	 

	 private final static int SCANTIMEOUT=15;
	 /**
	  * Largest chunk writeBtMsg hands to a single writeCharacteristic call; longer messages are
	  * split.
	  */
	 private final static int SEND_BYTE_LIMIT=20;

	 //ble connect av state for Activity
	 public final static String ACTION_GATT_CONNECTING="com.dalberix.ble.broadcast.ACTION_GATT_CONNECTTING";
	 public final static String ACTION_GATT_CONNECTED="com.dalberix.ble.broadcast.ACTION_GATT_CONNECTED";
	 public final static String ACTION_GATT_DISCONNECTED="com.dalberix.ble.broadcast.ACTION_GATT_DISCONNECTED";
	 public final static String ACTION_GATT_READINFO_COMPLETE="com.dalberix.ble.broadcast.ACTION_GATT_READINFO_COMPILTE";
	 public final static String ACTION_GATT_CONNECTFAILED="com.dalberix.ble.broadcast.ACTION_GATT_CONNECTFAILED";
	 public final static String ACTION_SEARCH_DEVICE="com.dalberix.ble.broadcast.ACTION_GATT_Search";
	 
	 //device init completed.
	 public final static String ACTION_BLE_INIT="com.dalberix.broadcast.ble.initcomplete";
	 public final static String ACTION_BLE_CONN_TIMEOUT="com.dalberix.broadcast.ble.conn.timeout";
	 
	 /**
	  * Standard Client Characteristic Configuration descriptor; writing it on the notify
	  * characteristic turns notifications on, and onDescriptorWrite checks this UUID.
	  */
	 public final static UUID CCCD=UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	 /**
	  * Address of the last link that reached connected; reconnectForAnti and sendCallData
	  * reconnect to it.
	  */
	 private String mAddrSave=null;
	 
	 /**
	  * Monitor for link-level waits: connect, waitUntilDisconnected and enableTXNotification wait
	  * on it, and the connection, discovery, write and descriptor callbacks notify it.
	  */
	 private final Object mLock = new Object();
	 /**
	  * Holds either a BluetoothProfile state (0 disconnected, 1 connecting, 2 connected, 3
	  * disconnecting) or one of the negative values below. It starts at 0, so the first
	  * connectBtDevice call is allowed.
	  */
	 private int mConnectionState;
	 private boolean mNotificationsEnabled;
	 /**
	  * Negative so they can never clash with the BluetoothProfile states. Ready means services
	  * were discovered, closed means close() ran on the GATT.
	  */
	 public final static int  STATE_CONNECTED_AND_READY = -11;	  	 
	 public final static int  STATE_DISCONNECTING = -12;
	 public final static int  STATE_CLOSED = -13;	  
	
	 //Error Mask
	 public final static int ERROR_MASK = 0x100;
	 public final static int ERROR_REMOTE_MASK = 0x200;
	 /**
	  * OR'ed with a raw GATT status to record link errors; for example status 133 becomes 0x400 |
	  * 0x85 = 0x485, and connectBtThread masks the bit off again to log 133.
	  */
	 public final static int ERROR_CONNECTION_MASK = 0x400;

	  // Error states
	 public final static int ERROR_DEVICE_DISCONNECTED      = 0x0100;
	 /**
	  * 0 means no error. Every wait loop in this class exits as soon as this becomes non-zero.
	  * connectBtDeviceNoScan and reConnectDevice reset it before each attempt.
	  */
	 private int mErrorState =  0;
	 public  final static int ERROR_FILE_NOT_FOUND           = 0x0101;
	 public final static int ERROR_FILE_CLOSED               = 0x0102;
	 public  final static int ERROR_FILE_INVALID              = 0x0103;
	 public final static int ERROR_FILE_IO_EXCEPTION         = 0x0104;
	 public final static int ERROR_SERVICE_DISCOVERY_NOT_STARTED = 0x0105;
	 public final static int ERROR_SERVICE_NOT_FOUND         = 0x0106;
	 public final static int ERROR_CHARACTERISTICS_NOT_FOUND = 0x0107;
	 public final static int ERROR_INVALID_RESPONSE        = 0x0108;
	 /**
	  * Set by mConnectTimeOutHandler when the connect timer fires, which makes every pending wait
	  * give up.
	  */
	 public final static int ERROR_INVALID_TIMEOUT     = 0x0109;
	 
	 /**
	  * Monitor for the device-info read loop: the connect thread waits here for each
	  * characteristic read, and the read, write, state and discovery callbacks notify it.
	  */
	 private final Object mReadInfoLock = new Object();
	 /**
	  * Monitor for connect_thread_is_running; waiters block on it until mHandler or a disconnect
	  * clears the flag and calls notifyAll.
	  */
	 private final Object mWaitThreadLock = new Object();
	 private final Object mWaitDFUEndLock = new Object();
	 /**
	  * Moves IDLE to READING when a read is issued, and to OK when onReadcharCallback handles the
	  * value. The connect thread checks for OK after each read.
	  */
	 private int mReadInfoState=0;
	 private final static int READINFO_STATE_IDLE=0;
	 private final static int READINFO_STATE_READING=1;
	 private final static int READINFO_STATE_OK=2;
	 private final static int READINFO_STATE_ERROR=3;
	 
	 private Thread mConnectThread = null;
	 /**
	  * True from the start of a connect attempt until mHandler or disconnect/terminateConnection
	  * clears it. connectBtDeviceNoScan refuses to start a new attempt while it is set.
	  */
	 private boolean connect_thread_is_running = false;
	 /**
	  * Device Information characteristics read in this order. Reaching the last index with a good
	  * read is what starts the protocol stack, so adding or reordering entries moves that point.
	  */
	 private List<String> mNreadUUID;
	 
	 // anti lost
	 public final static String ACTION_ANTI_LOST_CONNECT_FAIL="com.bbtracker.ble.broadcast.ACTION_ANTI_LOST_CONNET_FAIL";
	 public final static String ACTION_ANTI_LOST_RSSI="com.bbtracker.ble.broadcast.ACTION_ANTI_LOST_RSSI";
	 private int anti_status=0;
	 /**
	  * Copied from Antilost.AntiLostDetectFlag in the constructor, connect, reconnectForAnti and
	  * the connect thread, so it follows that flag only at those points.
	  */
	 private boolean anti_lost_onoff=false;
	 private int anti_lost_connect_sec=5;
	 /**
	  * Last RSSI from onReadRemoteRssi, read by listeners of ACTION_ANTI_LOST_RSSI through
	  * antiLostGetRssi.
	  */
	 private int anti_lost_rssi=0;
	 /**
	  * True between startScanTimeoutCheck and either a match in onLeScan or ConnectScanTimeOut.
	  * While it is set, connectBtDevice refuses new requests.
	  */
	 private boolean isScaning=false;
	 /**
	  * Target address and callback that connectBtDevice stores for the scan callback to connect
	  * with once the device is seen.
	  */
	 private String m_scan_address;
	 private OnConnectedCallBack m_scan_cb;
	 /**
	  * Scan result handler: connects only when both the address and one of four advertised names
	  * match.
	  */
	 private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi,
					byte[] scanRecord) {
				try
				{
					if (device != null)
					{
						// Only the address saved by connectBtDevice is accepted; other devices
						// seen in the scan are ignored.
						if(device.getAddress().equals(m_scan_address))
						{
							// The catch below swallows any exception, including one from a device
							// that reports no name, so such a result is just skipped.
							if((device.getName().equals("ERI")) || device.getName().equals("AIR")
								|| device.getName().equals("MARIO")
								|| device.getName().equals("BB07"))
							{		
								
								Log.d(TAG, "scan found add="+m_scan_address);
								// The scan is stopped and the flag cleared before connecting, so
								// ConnectScanTimeOut finds isScaning false and does not broadcast
								// not-found.
								mBAdapter.stopLeScan(mLeScanCallback);
								isScaning=false;
								
								connectBtDeviceNoScan(m_scan_address,m_scan_cb);
							}
						}					
					}
				}catch (Exception e)
				{
				}
			}
	 };
	 
	 public int getConnectState()
	 {
		 return mConnectionState;
	 }
		 
	 public void setConnectState(int state)
	 {
		 mConnectionState=state;
	 }	 
	 
	 /**
	  * Takes the Bluetooth adapter from the system service and builds the ProtocolManager, which
	  * keeps a reference back to this manager. The application context must be a DigiApplication
	  * because of the cast.
	  */
	 public BleManager(Context context)
	 {
		 mContext=context;
		 mBaManager=(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		 mBAdapter=mBaManager.getAdapter();
		 mPmanager=new ProtocolManager(this,mContext); 
		 Log.d(TAG, "mPmanager = "+mPmanager);
		 mApp=((DigiApplication)mContext.getApplicationContext());
		 initUUID();	
		 // Takes an initial copy of the anti-lost flag; connect and the connect thread refresh it
		 // on every attempt.
		 anti_lost_onoff=Antilost.AntiLostDetectFlag;
	 }
	 
	 public void setConnCallback(OnConnectedCallBack callback)
	 {
		 mConnectedCallback=callback;
	 }
	 
	 /**
	  * Clears the DFU flag so a later disconnect no longer broadcasts the DFU action, and wakes
	  * anything waiting on mWaitDFUEndLock.
	  */
	 public void clearWaitDFULock()
	 {
		 wait_dfu_flag=0;
		 synchronized (mWaitDFUEndLock) {
			 mWaitDFUEndLock.notifyAll();
		 }
	 }
	 
	 private void initUUID()
	 {
		 mNreadUUID=new ArrayList<String>();
		 // Index 0 is read first; the serial number entry last in this list is the read whose
		 // success finishes initialisation in connectBtThread.
		 mNreadUUID.add("00002a26-0000-1000-8000-00805f9b34fb");//firm version
		 mNreadUUID.add("00002a28-0000-1000-8000-00805f9b34fb");//software version
		 mNreadUUID.add("00002a24-0000-1000-8000-00805f9b34fb");//device NAME
		 mNreadUUID.add("00002a27-0000-1000-8000-00805f9b34fb");//hardware version
		 mNreadUUID.add("00002a29-0000-1000-8000-00805f9b34fb");//vender
		 mNreadUUID.add("00002a25-0000-1000-8000-00805f9b34fb");//serial number		 
	 }

	  /**
	   * Notifications from the device share the read path, so data on the notify characteristic
	   * reaches ProtocolManager through onReadcharCallback.
	   */
	  @Override
	  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		  onReadcharCallback(characteristic);
		  super.onCharacteristicChanged(gatt, characteristic);
	  }

	  @Override
	  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	  {
		  // Failed reads are dropped here, so mReadInfoState stays READING and the read loop ends
		  // only through a state change, an error or the connect timeout.
		  if (status == BluetoothGatt.GATT_SUCCESS)
		  {
			  onReadcharCallback(characteristic);
		  }
		  super.onCharacteristicRead(gatt, characteristic, status);
	  }
	  
	  
	  /**
	   * Runs on the GATT callback thread. It records the new link state, starts service discovery
	   * or tears the link down, and always wakes both lock objects at the end so the connect
	   * thread re-checks its conditions.
	   */
	  @Override
	  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	  {
		  if (status == BluetoothGatt.GATT_SUCCESS)
		  {
			  if (newState == BluetoothProfile.STATE_CONNECTED)
			  {
			      Log.d(TAG,"Connected to GATT server");
			      mConnectionState = BluetoothProfile.STATE_CONNECTED;
			      try
					{
						// Blocks the callback thread for 500 ms after connecting, before discovery
						// is requested or anti-lost waiters are woken.
						Thread.sleep(500);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
			      
			      // In anti-lost mode no services are needed: the state stays CONNECTED, which
			      // already ends the anti-lost wait in connect once mLock is notified.
			      if (anti_lost_onoff==true)
				  {
			    	  mAddrSave=mAddr;
			    	  sendBtBroadCast(ACTION_GATT_CONNECTED);
				      synchronized (mLock) {
				    	  mLock.notifyAll();   
				      }  
				      Log.d(TAG,"anti_lost_onoff Connected to GATT server"); 
				      return;
				  }
			      else
			      {
					  // Discovery result arrives in onServicesDiscovered, which moves the state to
					  // ready; until then connect keeps waiting because CONNECTED still satisfies
					  // its loop.
					  boolean success = gatt.discoverServices();
					  Log.d(TAG,"Attempting to start service discovery... " + (success ? "succeed" : "failed"));				  
					  if(success)
					  {
						  mAddrSave=mAddr;
						  sendBtBroadCast(ACTION_GATT_CONNECTED);	
						  return;
					  }
					  else
					  {
						  // No broadcast here; the notifyAll at the end wakes connect, and the
						  // non-zero error sends the connect thread into its failure path.
						  mErrorState = ERROR_SERVICE_DISCOVERY_NOT_STARTED;
					  }
			      }
			   } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			   {		 
				   	Log.d(TAG, "Disconnected from GATT server");			     
				   	if (mPmanager != null)
				    {
				    	Log.d(TAG,"onConnectionStateChange disconnected");
			        	mPmanager.resetBuffStackRxTx();
			        }
				   	// State is set to disconnected before terminateConnection so that call skips
				   	// disconnect() and its wait on mLock, which this same callback thread could
				   	// never satisfy.
				   	mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			      
				   	terminateConnection(gatt,BluetoothGatt.GATT_SUCCESS);
					// Set only by requestDFU; when the link drops after a DFU request, listeners
					// get a separate action instead of just a disconnect.
					if (wait_dfu_flag==1)
					{
						sendBtBroadCast("com.dalberix.mobile.action.pwoernap_dfu");
					}
			   }
		   } else
		   {		  
			  Log.d(TAG,"Connection state change error: " + status 
					  + " newState: "+newState+" mConnectionState = "+mConnectionState);
			  // Example: status 8 with any newState stores 0x408. The error wins over whatever
			  // newState says.
			  mErrorState =  ERROR_CONNECTION_MASK | status;
			  // Only a live link is torn down here. Because mErrorState is already non-zero,
			  // disconnect's wait in waitUntilDisconnected returns at once instead of blocking
			  // this thread.
			  if((mConnectionState==STATE_CONNECTED_AND_READY)|| (mConnectionState==BluetoothProfile.STATE_CONNECTED))
			  {
				    {
				    	if (mPmanager != null)
				    	{
				    		Log.d(TAG,"onCancelBle up...");
					    	mPmanager.resetBuffStackRxTx();
					    }
				    	terminateConnection(gatt,mErrorState);
				    	if (wait_dfu_flag==1)
						{
							sendBtBroadCast("com.dalberix.mobile.action.pwoernap_dfu");
						}
				    }
			  }
		   }
		   // Notified on every path, including the early returns' absence here, so a connect or
		   // read wait re-checks state and error after each change.
		   synchronized (mLock) {
			   mLock.notifyAll();   
		   }
		   synchronized (mReadInfoLock) {
			   mReadInfoLock.notifyAll();   
		   }
	  }

	  // Android external event notification --------------------------------------------------------
		 
	  @Override
	  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	    // Ready is set only after getSupportedGattServices finishes logging, so its 10 ms sleeps
	    // per service and characteristic delay the end of connect's wait.
	    if (status == BluetoothGatt.GATT_SUCCESS) {
	      Log.d(TAG,"Services discovered");
	      getSupportedGattServices(gatt);
	      mConnectionState = STATE_CONNECTED_AND_READY;
	    } else {
	      Log.d(TAG,"Service discovery error: " + status);
	      // Leaves the state at CONNECTED with an error set; the woken connect loop exits on the
	      // error and connectBtThread takes its failure path.
	      mErrorState = ERROR_CONNECTION_MASK | status;	      
	    }
	    synchronized (mLock) {
	    	mLock.notifyAll();
		}
	    synchronized (mReadInfoLock) {
	    	mReadInfoLock.notifyAll();   
		}
	  }
	  
	  /** Called upon completion of a write operation on a characteristic */
	  @Override
	  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)  {
		  // Only errors are recorded; success just wakes waiters. writeBtMsg does not wait on
		  // this, so the notify mainly matters to loops that check mErrorState.
		  if (status != BluetoothGatt.GATT_SUCCESS) {
	      Log.d(TAG,"Characteristic write error: " + status);
	      mErrorState =  ERROR_CONNECTION_MASK | status;
	    }
	    
	    super.onCharacteristicWrite(gatt, characteristic, status);
	    synchronized (mLock) {
	    	mLock.notifyAll();
		}
	    synchronized (mReadInfoLock) {
	    	mReadInfoLock.notifyAll();   
		}
	  }
	 
	  
	  /**
	   * Processes message 1 on the looper of the thread that built this object: it frees the
	   * connect slot and wakes anyone waiting for the running attempt to end.
	   */
	  public Handler mHandler=new Handler()
	  {
		  @Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 1:
					Log.d(TAG,"mHandler run");
					connect_thread_is_running=false;
					synchronized (mWaitThreadLock) {
						mWaitThreadLock.notifyAll();   
					}					
					break;
				}
				super.handleMessage(msg);
			}
	  };
	  
	  /**
	   * Target of the connect timer. Setting ERROR_INVALID_TIMEOUT and waking all three monitors
	   * makes every wait in the connect thread exit, so a stuck attempt fails instead of hanging.
	   */
	  private Handler mConnectTimeOutHandler=new Handler()
	  {
		  @Override
			public void handleMessage(Message msg)
			{
				    switch (msg.what)
					{
					case 1:
						Log.d(TAG,"mConnectTimeOutHandler");
						
						mErrorState=ERROR_INVALID_TIMEOUT;
						
						
						synchronized (mWaitThreadLock) {
							mWaitThreadLock.notifyAll();
						}
						synchronized (mLock) {
							mLock.notifyAll();   
						}
						synchronized (mReadInfoLock) {
							mReadInfoLock.notifyAll();   
						}
						
						break;
						
					}
					super.handleMessage(msg);				
			}
	  };

	  
	  /**
	   * Starts an LE scan for the address and callback connectBtDevice saved. A timeout is posted
	   * on the main looper so the scan cannot run forever if the device never appears.
	   */
	  public void startScanTimeoutCheck()
	  {
		  isScaning=true;
	      Log.d(TAG,"startScanTimeoutCheck mLeScanCallback = "+mLeScanCallback);
	      sendBtBroadCast(ACTION_GATT_CONNECTING);		 
	      mBAdapter.startLeScan(mLeScanCallback);
		  // 15 s, the same figure as SCANTIMEOUT; ConnectScanTimeOut acts only if no match has
		  // already cleared isScaning.
		  new Handler(mContext.getMainLooper()).postDelayed(new ConnectScanTimeOut(),
		    		15*1000);	      
	  }
	  
	  /**
	   * Blocking connect, called only on the connect worker thread. It starts connectGatt and
	   * waits on mLock until the callbacks move the state past connecting, or past connected and
	   * into ready when services are needed, or until an error or the timeout is set.
	   */
	  private BluetoothGatt connect(String address) {

	    // Set before connectGatt so the wait loops below see connecting even if no callback has
	    // run yet.
	    mConnectionState = BluetoothProfile.STATE_CONNECTING;

	    Log.d(TAG,"Connecting to the device...");
	    sendBtBroadCast(ACTION_GATT_CONNECTING);
	    
	    final BluetoothDevice device = mBAdapter.getRemoteDevice(address);
	    // Refreshed here because it decides both the wait condition below and, in
	    // onConnectionStateChange, whether services are discovered.
	    anti_lost_onoff=Antilost.AntiLostDetectFlag;
	    if (device.getName()!=null)
	    {
	    	// The name reported by the device is stored for mInitDeviceInfo, which uses it to tell
	    	// AIR-family devices apart.
	    	PreferencesUtils.putString(mContext, "key_device_name", device.getName());
	    }
		// autoConnect is false, so this is a direct connection attempt; this object receives all
		// callbacks for it.
		mGatt = device.connectGatt(mContext, false, this);
		
		if (anti_lost_onoff==true)
		{
			try {		
		      synchronized (mLock) {
		        // Anti-lost wait: connected (2) already ends it, since no service discovery
		        // follows in that mode.
		        while (mConnectionState == BluetoothProfile.STATE_CONNECTING && mErrorState == 0) {
		          mLock.wait();
		        }
		      }
		    } catch (InterruptedException e) {
		      Log.d(TAG,"anti_lost_onoff Sleeping interrupted");
		    }
		}
		else
		{
		    try {		    	
		      synchronized (mLock) {
		        // Normal wait: it also waits through CONNECTED until onServicesDiscovered sets
		        // ready, or an error such as the timeout ends it.
		        while ((mConnectionState == BluetoothProfile.STATE_CONNECTING || 
		        		mConnectionState == BluetoothProfile.STATE_CONNECTED) && mErrorState == 0) {
		          mLock.wait();
		        }
		      }		      
		    } catch (InterruptedException e) {
		      Log.d(TAG,"Sleeping interrupted");
		    }
		}
		

	    // Returns the GATT even on failure; the caller decides success from mErrorState and
	    // mConnectionState.
	    return mGatt;
	  }
	  
	  
	  /**
	   * Reconnects to the saved address with a no-op callback only when anti-lost is on, then
	   * stops RSSI polling in every case. A successful attempt restarts the polling from the
	   * connect thread.
	   */
	  public void reconnectForAnti()
	  {
		  anti_lost_onoff=Antilost.AntiLostDetectFlag;
		  if (anti_lost_onoff==true)
		  {
			  Log.d(TAG,"reconnectForAnti");
			  connectBtDeviceNoScan(mAddrSave,mAntiCb);
		  }
		  stopReadRssiTimer();
	  }
	
	  
	  /**
	   * Requests one remote RSSI reading if anti-lost is on and the link is connected or ready;
	   * the result arrives in onReadRemoteRssi.
	   */
	  private void read_gatt_ssi()
	  {
		  if(anti_lost_onoff==true && (mConnectionState==BluetoothProfile.STATE_CONNECTED 
				  || mConnectionState==STATE_CONNECTED_AND_READY))
		  {
			  if (mGatt!=null)
			  {
				  Log.d(TAG,"mGatt.readRemoteRssi  ");
				  mGatt.readRemoteRssi();	
			  }
			  else
			  {
				  Log.d(TAG,"mGatt = null  ");
			  }
		  }
		  else
		  {
			  Log.d(TAG,"read_gatt_ssi not run  ");
		  }
	  }
	  
	  /**
	   * One-shot timer and task that drive RSSI polling. Both are nulled on stop so the next start
	   * builds fresh ones.
	   */
	  Timer timerAntiReadRssi = null;
	  TimerTask readRssiTask = null;	  
	  
	  /**
	   * Cancels and drops both objects. Needed before each restart because a cancelled Timer
	   * cannot take new tasks and a TimerTask cannot be scheduled twice.
	   */
	  private void stopReadRssiTimer()
	  {
		  if (timerAntiReadRssi != null)
		  {                       
			  timerAntiReadRssi.cancel();
			  timerAntiReadRssi = null;
		  }
		  if (readRssiTask != null)
		  {
			  readRssiTask.cancel(); 		    
			  readRssiTask = null;
		  }
	  }
	  
	  /**
	   * Schedules one RSSI read 2 s from now on a daemon timer. The task posts message 1 so the
	   * read is issued from readRssiTimeOutHandler's looper, not the timer thread.
	   */
	  private void startReadRssiTimer()
	  {
		  if (timerAntiReadRssi == null)
		  {
			  timerAntiReadRssi = new Timer(true);
		  }
		  
		  if (readRssiTask == null)
		  {
			  readRssiTask=new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					  message.what = 1;
					  readRssiTimeOutHandler.sendMessage(message);	
				}
			};
		  }
		  
		  if ((timerAntiReadRssi != null) && (readRssiTask != null))
		  {
			  timerAntiReadRssi.schedule(readRssiTask, 2000);
		  }	 
	  }
	  
	  private Handler mAntiConnectTimeOutHandler=new Handler()
	  {
		  @Override
			public void handleMessage(Message msg)
			{
				    switch (msg.what)
					{
						
					}
					super.handleMessage(msg);				
			}
	  };
	  
	  /**
	   * Bridge from the timer thread: message 1 issues the RSSI read.
	   */
	  private Handler readRssiTimeOutHandler=new Handler()
	  {
		  @Override
			public void handleMessage(Message msg)
			{
				    switch (msg.what)
					{
					case 1:		
						read_gatt_ssi();
						
						break;
						
					}
					super.handleMessage(msg);				
			}
	  };
	 
	 /**
	  * Each RSSI result re-arms the timer, so polling continues as a chain: a read, 2 s, another
	  * read, until reconnectForAnti stops it or a read no longer runs because the link is down.
	  */
	 @Override
	 public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		  Log.d(TAG,"onReadRemoteRssi = "+rssi);
		  stopReadRssiTimer();			  
		  startReadRssiTimer();
		  
		  // Only the latest value is kept; the broadcast carries no extras, so listeners call
		  // antiLostGetRssi for it.
		  anti_lost_rssi=rssi;
		  Intent intent=new Intent(ACTION_ANTI_LOST_RSSI);
		  mContext.sendBroadcast(intent);
		  
	      super.onReadRemoteRssi(gatt, rssi, status);
	  }
	 
	 public int antiLostGetRssi()
	 {
		return anti_lost_rssi; 
	 }
	 
	 private void antiNotify()
	 {	 
		  if (anti_lost_onoff==true && (mConnectionState!=BluetoothProfile.STATE_CONNECTED)
				  && (mConnectionState!=STATE_CONNECTED_AND_READY)) 
		  {
			  Log.d(TAG,"antiNotify");
		  }
		  
	 }
	 
	  /**
	   * Runs one connect attempt on a new thread if RECONNCOUNT is above 0. It first waits for any
	   * running attempt to finish, then claims the slot and starts the worker.
	   */
	  private void connectBtThread(final String address)
	  {
		  
		  Log.d(TAG,"RECONNCOUNT = "+RECONNCOUNT);		  
		  if (RECONNCOUNT!=0)
		  {
			  try {
				    synchronized (mWaitThreadLock) {
				      // Blocks the caller until the previous attempt's worker has been released by
				      // mHandler or a disconnect.
				      while (connect_thread_is_running) {
				        mWaitThreadLock.wait();
				      }
				    }
				    
				  } catch (InterruptedException e) {
				    Log.d(TAG,"mWaitThreadLock Sleeping interrupted");
				  }
				  
			  // Counts this attempt. With the values from connectBtDeviceNoScan, 2 becomes 1 (one
			  // retry allowed) and 1 becomes 0 (none).
			  RECONNCOUNT--;
			  
			  // Claimed before the thread starts so a second caller in connectBtDeviceNoScan is
			  // refused right away.
			  connect_thread_is_running=true;
			  
			  final Thread mThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Log.d(TAG,"111111111");	
					// Daemon one-shot timer. Every exit path below cancels it; if it fires first,
					// mConnectTimeOutHandler sets the timeout error and wakes all waits.
					Timer timerConnect = new Timer(true);
					TimerTask tTaskConnect = new TimerTask() {
							                            
			                   @Override  
			                   public void run() {
									Message message = new Message();
									message.what = 1;
									mConnectTimeOutHandler.sendMessage(message);
							   }
			               };	 
			        
			       anti_lost_onoff=Antilost.AntiLostDetectFlag;
		    		// The attempt gets 5 s in anti-lost mode and 20 s otherwise, covering connect,
		    		// discovery and all six info reads.
		    		if (anti_lost_onoff==true)
		    		{
		    			timerConnect.schedule(tTaskConnect, 5000);
		    		}
		    		else
		    		{	    			
		    			timerConnect.schedule(tTaskConnect, 20000);
		    		}
		    		
		    		if (anti_lost_onoff==true)
		    		{
		    			// Anti-lost attempts never ask for a retry: the counter is zeroed before
		    			// the result is known.
		    			RECONNCOUNT=0;
		    		}
					    		
					
					
					// Single message used to free the connect slot through mHandler. Each exit
					// path sends it exactly once.
					Message message = new Message();
			    	message.what = 1;
					// Blocks this worker until connect's wait loop ends; the callbacks run on
					// other threads and set the state examined next.
					final	BluetoothGatt	gatt = connect(address); 		  
					      
				      // A state of 0 is BluetoothProfile.STATE_DISCONNECTED, so an attempt that
				      // dropped without recording an error also counts as failed.
				      if (mErrorState > 0 || mConnectionState == 0)
				      {
				        // An error occured on last connection				        
				    	  timerConnect.cancel();
				    	  tTaskConnect.cancel();
				    	  // Example: 0x485 & ~0x400 = 0x85 = 133, the raw GATT status, used only
				    	  // for the log line.
				    	  final int error = mErrorState & (~ERROR_CONNECTION_MASK);
				    	  Log.d(TAG,"An error occurred while connecting to the device:" + error);
				    	  
				    	  // Tears the link down and closes the GATT before anything else, so a
				    	  // retry starts from a closed state.
				    	  terminateConnection(gatt,mErrorState);
				    	  
				    	  // Frees the slot first; the loop below then waits for mHandler to clear
				    	  // the flag so a reconnect request sent by the broadcast is not refused
				    	  // by connectBtDeviceNoScan.
				    	  mHandler.sendMessage(message);
				    	  
				    	  if(RECONNCOUNT>0)
				    	  {
				    		  try {
									    synchronized (mWaitThreadLock) {
									      while (connect_thread_is_running) {
									        mWaitThreadLock.wait();
									      }
									      // Broadcast only after the slot is free. Whoever handles
									      // it is expected to start the next attempt; this thread
									      // does not retry by itself.
									      sendBtBroadCast("com.dalberix.broadcast.gatt.reconnect");
									    }
									    

									  } catch (InterruptedException e) {
									    Log.d(TAG,"mWaitThreadLock Sleeping interrupted");
									  } 
				    	  }
				    	  else
				    	  {
				    		  // No attempts are left, so listeners are told the connection has
				    		  // failed for good.
				    		  sendBtBroadCast("com.dalberix.broadcast.action.NOTIFY_CONNECT_FAIL");				    		  
				    	  }
				    	  
				    	  // Anti-lost failures also send their own broadcast and wait for the slot
				    	  // to be released before the generic disconnect broadcast below.
				    	  if(anti_lost_onoff==true)
				    	  {
				    		    Intent intent=new Intent(ACTION_ANTI_LOST_CONNECT_FAIL);
							    mContext.sendBroadcast(intent);
							    
							    try {
								    synchronized (mWaitThreadLock) {
								      while (connect_thread_is_running) {
								        mWaitThreadLock.wait();
								      }
								    }
								    
								  } catch (InterruptedException e) {
								    Log.d(TAG,"mWaitThreadLock Sleeping interrupted");
								  } 
							    
							    Log.d(TAG,"anti_lost_onoff connect error");
				    	  }
				    	  
				    	  sendBtBroadCast(ACTION_GATT_DISCONNECTED);
				      } 
				      else
				      {
				        // Connection established and service discovery complete
				    	  if (anti_lost_onoff==true)
						  {
							    // Anti-lost success: no device info is read. The slot is freed and
							    // RSSI polling starts from a fresh timer.
							    timerConnect.cancel();
								tTaskConnect.cancel();
								mHandler.sendMessage(message);
								
								stopReadRssiTimer();
								Log.d(TAG,"anti_lost_onoff startReadRssiTimer");
								startReadRssiTimer();
						  }
						  else
						  {
						        // The name is stored again from the connected device, since
						        // connect stores it only when it was already known.
						        BluetoothDevice device = mBAdapter.getRemoteDevice(address);
								if (device.getName()!=null)
								{
								    PreferencesUtils.putString(mContext, "key_device_name", device.getName());
								    Log.d("chjchj","device.getName()="+device.getName());
								}
						      	
														    					      
								Log.d(TAG,"connectBtDevice 3333");
								// Standard Device Information service (0x180A). Without it the
								// attempt fails like a connect error.
								BluetoothGattService RxService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
								  if (RxService != null) {
									  
									  // Reset before the loop; each iteration sets READING and
									  // waits for onReadcharCallback to set OK.
									  mReadInfoState = READINFO_STATE_IDLE;
									  
									  for (int i = 0; i < mNreadUUID.size(); i++) {
										  Log.d(TAG,"mReadInfoState i= "+ i);
										  // Characteristics are read one at a time because each
										  // read waits for its callback before the next is issued.
										  BluetoothGattCharacteristic character = RxService.getCharacteristic(UUID.fromString(mNreadUUID.get(i)));
										  // A missing characteristic aborts the whole attempt, and
										  // a retry is requested only if one is left.
										  if (character == null) {
											  timerConnect.cancel();
											  tTaskConnect.cancel();
											  DebugInfo.PrintMessage("character not found :" + i);
											  sendBtBroadCast(ACTION_GATT_DISCONNECTED);
							    			  
											  terminateConnection(gatt,ERROR_SERVICE_NOT_FOUND);
											  
											  mHandler.sendMessage(message);
											  if(RECONNCOUNT>0)
							    	  		  {
							    				  try {
														    synchronized (mWaitThreadLock) {
														      while (connect_thread_is_running) {
														        mWaitThreadLock.wait();
														      }
														      sendBtBroadCast("com.dalberix.broadcast.gatt.reconnect");
														    }
														    

														  } catch (InterruptedException e) {
														    Log.d(TAG,"mWaitThreadLock Sleeping interrupted");
														  }
							    	  		  }
											  // Returning here skips the timer cancel after the
											  // loop, which was already done at the top of this
											  // branch.
											  return;
										  }
										  else
										  {
											  // Marked before the read so the wait below holds
											  // until the callback flips it to OK.
											  mReadInfoState = READINFO_STATE_READING;
									    	  mGatt.readCharacteristic(character);
									    	  
									    		try {		    			
												      synchronized (mReadInfoLock) {
												        // Ends when the value arrives (OK), the link leaves
												        // ready, or any error is set, including the connect
												        // timeout.
												        while ( mConnectionState == STATE_CONNECTED_AND_READY && mReadInfoState==READINFO_STATE_READING && mErrorState == 0) {
												        	mReadInfoLock.wait();
												        }
												      }
												    } catch (InterruptedException e) {
												      Log.d(TAG,"Sleeping interrupted");
												    }
									    		
									    		
									    	  
									    	  // Any error during a read, for example a
									    	  // state-change error or the timeout, fails the
									    	  // attempt with that error code.
									    	  if (mErrorState > 0)
											  {
												  timerConnect.cancel();
												  tTaskConnect.cancel();
												  Log.d(TAG,"character not found :" + i);
												  sendBtBroadCast(ACTION_GATT_DISCONNECTED);
												  
												  terminateConnection(gatt,mErrorState);
												  mHandler.sendMessage(message);
												  if(RECONNCOUNT>0)
								    	  		  {
								    				  try {
															    synchronized (mWaitThreadLock) {
															      while (connect_thread_is_running) {
															        mWaitThreadLock.wait();
															      }
															      sendBtBroadCast("com.dalberix.broadcast.gatt.reconnect");
															    }
															    

															  } catch (InterruptedException e) {
															    Log.d(TAG,"mWaitThreadLock Sleeping interrupted");
															  }
								    	  		  }
												  return;
											  }	
									    	  
									    	  // A plain disconnect during a read:
									    	  // onConnectionStateChange already closed the GATT,
									    	  // and this path reports and offers a retry.
									    	  if (mConnectionState==BluetoothProfile.STATE_DISCONNECTED)
									    	  {
									    		  timerConnect.cancel();
												  tTaskConnect.cancel();
												  sendBtBroadCast(ACTION_GATT_DISCONNECTED);
												  
												  terminateConnection(gatt,BluetoothProfile.STATE_DISCONNECTED);
												  mHandler.sendMessage(message);
												  if(RECONNCOUNT>0)
								    	  		  {
								    				  try {
															    synchronized (mWaitThreadLock) {
															      while (connect_thread_is_running) {
															        mWaitThreadLock.wait();
															      }
															      sendBtBroadCast("com.dalberix.broadcast.gatt.reconnect");
															    }
															    

															  } catch (InterruptedException e) {
															    Log.d(TAG,"mWaitThreadLock Sleeping interrupted");
															  }
								    	  		  }
												  return;
									    	  }
								    	  
									    	  // Reached also when the loop ended with the state
									    	  // still READING, in which case nothing is done for
									    	  // this index and the loop moves on.
									    	  if (mReadInfoState==READINFO_STATE_OK && mErrorState==0)
									    	  {
									    		  // Only the last entry in mNreadUUID triggers
									    		  // initialisation. With six entries that is index 5,
									    		  // the serial number.
									    		  if (i==(mNreadUUID.size()-1))
									    		  {
									    			  // all device info read: start the protocol stack and enable notifications
									    			  mContext.sendBroadcast(new Intent(ACTION_BLE_INIT));
									    			  
									    			  // The protocol stack starts only after all six
									    			  // reads, and notifications follow, so frames can
									    			  // flow only once the device is fully described.
									    			  mPmanager.initStackRxtx();
									    			  // Blocks this worker until the descriptor write
									    			  // completes, the link leaves ready, or an error is
									    			  // set.
									    			  enableTXNotification();
									    			  
									    			  
									    			  // The callback runs on this worker thread.
									    			  // mInitDeviceInfo, for example, sleeps and sends
									    			  // frames here.
									    			  if (mConnectedCallback!=null && mErrorState==0)
													  {
														  	DebugInfo.PrintMessage("on send command");
														  	mConnectedCallback.onConnectedCallback();
																												  
													  }
									    		  }
									    	  }
										  }									  							
									}
									// Success: the timer is cancelled, no more retries are
									// allowed, and the slot is freed.
									timerConnect.cancel();
									tTaskConnect.cancel();	
								    RECONNCOUNT=0;
									mHandler.sendMessage(message);
								    
								    return;
								  }
								  else
								  {
									// No Device Information service: teardown, slot release, then
									// a retry request or a final failure broadcast.
									timerConnect.cancel();
									tTaskConnect.cancel();
									  
								    Log.d(TAG,"RX service does not exists on the device");
								    terminateConnection(gatt,ERROR_SERVICE_NOT_FOUND);
								    
								    mHandler.sendMessage(message);
								    
								    if(RECONNCOUNT>0)
				    	  		    {
				    					  try {
												    synchronized (mWaitThreadLock) {
												      while (connect_thread_is_running) {
												        mWaitThreadLock.wait();
												      }
												      sendBtBroadCast("com.dalberix.broadcast.gatt.reconnect");
												    }
												    

												  } catch (InterruptedException e) {
												    Log.d(TAG,"mWaitThreadLock Sleeping interrupted");
												  }
				    	  		    }
								    else
								    {
								    	sendBtBroadCast("com.dalberix.broadcast.action.NOTIFY_CONNECT_FAIL");
								    }
								  }
						        
						        
						      }
				      }	      
				}
			});
			 
			  // The caller returns once the worker starts; the outcome is reported only through
			  // broadcasts and the connected callback.
			  mThread.start();
		  }	
			
	  }
	  
	  
	  /**
	   * Entry point for a connect request. Returns false for a missing adapter or address, while a
	   * scan runs, or when the link is in any state other than ready, disconnected or closed. When
	   * ready, the callback runs at once on the calling thread.
	   */
	  public boolean connectBtDevice(String address,OnConnectedCallBack callback)
	  {
		  boolean result=true;
		  
		  if (mBAdapter==null || address==null)
		  {
			  sendBtBroadCast(ACTION_GATT_DISCONNECTED);
			  result= false;
		  }
		  
		  if (result==true)
		  {
			  if(mConnectionState==STATE_CONNECTED_AND_READY)
			  {
				  callback.onConnectedCallback();
				  Log.d(TAG,"connectBtDevice STATE_CONNECTED_AND_READY ");
			  }
			  else if(mConnectionState==BluetoothProfile.STATE_DISCONNECTED || mConnectionState==STATE_CLOSED)
			  {
				  // A scan in progress owns the pending request, so a second one is refused rather
				  // than overwriting m_scan_address.
				  if (isScaning==true)
				  {
					  result=false;
				  }
				  else
				  {
					  // Saved for the scan callback, which connects to this address if
					  // startScanTimeoutCheck is used instead.
					  m_scan_cb=callback;
					  m_scan_address=address;
					  
					  connectBtDeviceNoScan(address,callback);
				  }
			  }
			  else
			  {
				  result=false;
			  }	
		  }
		  
		  return result;
		  
	  }
	  
	  /**
	   * Connects without scanning. It resets DFU waiting, falls back to the last connected device
	   * stored for the cached user when the address is null, and sets the retry budget before
	   * starting the worker.
	   */
	  public boolean connectBtDeviceNoScan(String address,OnConnectedCallBack callback)
	  {
		  // Clearing the flag means a disconnect caused by this new attempt is not reported as the
		  // end of a DFU request.
		  wait_dfu_flag=0;
		  synchronized (mWaitDFUEndLock) {
			  mWaitDFUEndLock.notifyAll();   
		  }
		  
		  boolean result=true;
		  if (address == null)
		  {
			  // Needs a cached user in the application; bd may be null, in which case address
			  // stays null and the request fails below.
			  BleDevice bd=DiDBFunctions.getLastconnDevice(mContext, mApp.getCacheUser().getUserid());
			  if (bd!=null)
			  {
				  address=bd.getAddr();
			  }
		  }
		  
		  
		  Log.d(TAG,"connectBtDevice"+" mConnectionState = "+mConnectionState+" address= "+address);
		  // Already ready: the callback runs now and no error state is touched.
		  if (mConnectionState==STATE_CONNECTED_AND_READY)
		  {
			  callback.onConnectedCallback();
			  Log.d(TAG,"connectBtDevice STATE_CONNECTED_AND_READY ");
		  }
		  else
		  {
			  // Cleared before anything else so the new attempt's wait loops do not exit on the
			  // previous attempt's error.
			  mErrorState=0;
			if (mBAdapter==null || address==null)
			{
				sendBtBroadCast(ACTION_GATT_DISCONNECTED);
				result= false;
			}
			else
			{
				mAddr=address;		
				// Only one attempt can run. mAddr and the refusal are both set, but the callback
				// is not replaced.
				if (connect_thread_is_running)
				{
					Log.d(TAG,"connect_thread_is_running=true");					
					result=false;
				}
				else
				{			
					Log.d(TAG,"connectBtDevice 1111"+" addr="+address);
					setConnCallback(callback);
					// The resend callback gets two tries and every other callback one;
					// connectBtThread decrements before trying, leaving one or zero retries.
					if (callback==mSendCallCB)
					{
						RECONNCOUNT=2;
					}
					else
					{
						RECONNCOUNT=1;
					}
				    connectBtThread(address);				    	
				}
			}
			
		  }
	    return result;
	  }
	  
	  /**
	   * Retries the last address with whatever RECONNCOUNT is left. It returns true whenever mAddr
	   * is set, even if connectBtThread then does nothing because the count is zero.
	   */
	  public boolean reConnectDevice()
	  {
		  boolean bret=false;
		  if (mAddr!=null)
		  {
			  mErrorState=0;
			  try {
					// Sleeps 1 s on the calling thread before the attempt.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			  connectBtThread(mAddr);
			  bret=true;
		  }
		  return bret;
	  }
	  
	  /**
	   * Completes the notification set-up in enableTXNotification: it records whether the CCCD now
	   * holds enable and wakes mLock.
	   */
	  @Override
	  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
	    if (status == BluetoothGatt.GATT_SUCCESS) {
	      Log.d(TAG,"onDescriptorWrite GATT_SUCCESS uuid="+descriptor.getUuid()); 
	      if (CCCD.equals(descriptor.getUuid()))
	      {
	    	  // ENABLE_NOTIFICATION_VALUE starts with 0x01, so after that write this becomes true
	    	  // and enableTXNotification's wait ends.
	    	  mNotificationsEnabled = descriptor.getValue()[0] == 1;
	    	  Log.d(TAG,"onDescriptorWrite mNotificationsEnabled: " + mNotificationsEnabled);
	      }	      
	    } else {
	      Log.d(TAG,"Descriptor write error: " + status);
	      mErrorState =  ERROR_CONNECTION_MASK | status;
	    }
	    synchronized (mLock) {
	        mLock.notifyAll();   
	      }
	  }
	  
	  
	  /**
	   * Dispatches an incoming value by characteristic UUID: notify data goes to ProtocolManager,
	   * and each Device Information value is stored in preferences, marks the read as OK, and
	   * wakes the read loop.
	   */
	  private void onReadcharCallback(BluetoothGattCharacteristic characteristic)
	  {
		  if (characteristic!=null)
		  {	
			String strUUID=characteristic.getUuid().toString();
			// The notify characteristic enabled in enableTXNotification; its bytes are handed to
			// the protocol layer unchanged.
			if("6E400003-B5A3-F393-E0A9-E50E24DCCA9E".equalsIgnoreCase(strUUID))
			{
				Log.d(TAG,"rx TX_CHAR_UUID data");
				mPmanager.onMessageReceived(characteristic.getValue());
			}
			else if("00002a29-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(strUUID))
			{
				// The vendor value is only logged; marking OK is what lets the read loop continue.
				mReadInfoState=READINFO_STATE_OK;
				String info=new String(characteristic.getValue());
				Log.d(TAG,"DI_UUID_VENDER-->"+info);
				
				synchronized (mReadInfoLock) {
					mReadInfoLock.notifyAll();   
				}
				
			}
			else if("00002a26-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(strUUID))//fw version	
			{
				String fw=new String(characteristic.getValue());
				
				Log.d(TAG,"DI_UUID_FW info-->"+fw);				
				// Stored under "fwversion"; the other values go to "dname", "fwbuilddate",
				// "hardversion" and "fwsns".
				PreferencesUtils.putString(mContext, "fwversion", fw);
				
				mReadInfoState=READINFO_STATE_OK;
				synchronized (mReadInfoLock) {
					mReadInfoLock.notifyAll();   
				}
			}
			else if("00002a24-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(strUUID))
			{
				String fw=new String(characteristic.getValue());
				Log.d(TAG,"DI_UUID_DNAME info-->"+fw);				
				PreferencesUtils.putString(mContext, "dname", fw);
				
				mReadInfoState=READINFO_STATE_OK;
				synchronized (mReadInfoLock) {
					mReadInfoLock.notifyAll();   
				}
			}
			else if("00002a28-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(strUUID))
			{
				String fw=new String(characteristic.getValue());
				Log.d(TAG,"DI_UUID_BUILDDATE info-->"+fw);
				// The software revision is parsed with Date(String) and stored as yyyyMMdd. This
				// read also broadcasts ACTION_GATT_READINFO_COMPLETE.
				Date date = new Date(fw);	
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
				PreferencesUtils.putString(mContext, "fwbuilddate", formatter.format(date));
				mReadInfoState=READINFO_STATE_OK;
				
				sendBtBroadCast(ACTION_GATT_READINFO_COMPLETE);
				Log.d("chjchj", " s ACTION_GATT_READINFO_COMPILTE");
				
				synchronized (mReadInfoLock) {
					mReadInfoLock.notifyAll();   
				}
			}
			else if("00002a27-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(strUUID))
			{
				String fw=new String(characteristic.getValue());
				DebugInfo.PrintMessage("DI_UUID_HW info-->"+fw);				
				PreferencesUtils.putString(mContext, "hardversion", fw);
				mReadInfoState=READINFO_STATE_OK;
				synchronized (mReadInfoLock) {
					mReadInfoLock.notifyAll();   
				}
			}
			else if("00002a25-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(strUUID))
			{
				String fw=new String(characteristic.getValue());
				Log.d(TAG,"DI_UUID_SNS info-->"+fw);				
				PreferencesUtils.putString(mContext, "fwsns", fw);
				mReadInfoState=READINFO_STATE_OK;
				synchronized (mReadInfoLock) {
					mReadInfoLock.notifyAll();   
				}
			}
		  }
		  else
		  {
			  Log.d(TAG,"receive characteristic == null");
			  
			  // Any non-zero value makes the mLock waits end, so a null characteristic fails the
			  // current wait.
			  mErrorState=5;
			  
			  synchronized (mLock) {
					mLock.notifyAll();   
				}
		  }
	  }
	  
	  /**
	   * Full teardown from any state: disconnect if live, release the connect slot, refresh the
	   * GATT cache, close the GATT, set disconnected, and broadcast it. The errorCode parameter is
	   * not read.
	   */
	  private void terminateConnection(BluetoothGatt gatt,int errorCode) {
		  
		  // A live or connecting link goes through disconnect(), which also releases the connect
		  // slot and may block until the link reports disconnected.
		  if (mConnectionState == BluetoothProfile.STATE_CONNECTED 
				  || mConnectionState == STATE_CONNECTED_AND_READY
				  || mConnectionState==BluetoothProfile.STATE_CONNECTING)
  		  {
			  disconnect(gatt);
  		  }
		  else
		  {
			  Log.d(TAG,"terminateConnection mConnectionState = "+mConnectionState+" thread="+connect_thread_is_running);
			  if(gatt!=null)
			  {
				  if(mConnectionState==BluetoothProfile.STATE_CONNECTING)
				  {
					  gatt.disconnect();
				  }
			  }
			  
			  // Releases the slot and wakes waiters so a blocked connectBtThread or retry can
			  // continue.
			  if (connect_thread_is_running==true)
			  {
				  connect_thread_is_running=false;				  
				  synchronized (mWaitThreadLock) {
					mWaitThreadLock.notifyAll();   
				  }				  
			  }
		  } 
		  
		  // Closed even when no disconnect was sent, so each GATT object is released once the
		  // manager gives up on it.
		  if (gatt!=null)
		  {
			  refreshDeviceCache(gatt);
		      close(gatt);
		  }	      
	  
	      // Overrides the closed state set by close(); both count as disconnected for
	      // connectBtDevice.
	      mConnectionState=BluetoothProfile.STATE_DISCONNECTED;
	      sendBtBroadCast(ACTION_GATT_DISCONNECTED);
	  }
	  
	  

	  
	  /**
	   * Releases the connect slot and, for a connected or ready link, sends a disconnect and waits
	   * for the callback. A connecting link gets no disconnect here.
	   */
	  private void disconnect(BluetoothGatt gatt) {
	    Log.d(TAG,"Disconnecting from the device.. mConnectionState = "+mConnectionState+" thread="+connect_thread_is_running);
	    if (connect_thread_is_running==true)
	    {
			connect_thread_is_running=false;
			synchronized (mWaitThreadLock) {
				mWaitThreadLock.notifyAll();   
			}
		}
	    
	    if (mConnectionState!=BluetoothProfile.STATE_DISCONNECTED)
	    {	    	
			    if (gatt!=null)
			    {	
					  if (mConnectionState==BluetoothProfile.STATE_CONNECTED 
							  || mConnectionState==STATE_CONNECTED_AND_READY)
					  {
						    // Disconnecting is set first so onConnectionStateChange's error
						    // branch, which checks for connected or ready, does not tear the link
						    // down again.
						    mConnectionState=STATE_DISCONNECTING;
						    gatt.disconnect();
						    // Blocks until the callback sets disconnected or an error. Calling
						    // this on the GATT callback thread with no error set would block that
						    // thread.
						    waitUntilDisconnected();						    
					  }
			    }					
	    }
	  }
	  
	  /**
	   * Waits on mLock; an error already set makes it return immediately without waiting.
	   */
	  private void waitUntilDisconnected() {
		    try {	    	  
			      synchronized (mLock) {
			        while (mConnectionState != BluetoothProfile.STATE_DISCONNECTED && mErrorState == 0) {
			          mLock.wait();
			        }
			      }
			    } catch (InterruptedException e) {
			      Log.d(TAG,"Sleeping interrupted");
			    }
	  }
	  
	  /**
	   * Frees the GATT; the object is unusable after this, and terminateConnection overwrites the
	   * closed state right after.
	   */
	  private void close(BluetoothGatt gatt) {
		    Log.d(TAG,"Cleaning up...");
		    gatt.close();	    
		    mConnectionState = STATE_CLOSED;
	  }
	  
	  /**
	   * Final shutdown: after this the adapter is null, so connectBtDevice and
	   * connectBtDeviceNoScan fail and only broadcast disconnected.
	   */
	  public void cancelBle()
	  {
		  onCancelBle();
		  mBAdapter=null;
		  mBaManager=null;
		  mAddr=null;
	  }
	  
	  /**
	   * Stops the link and then cancels the protocol stack, dropping the ProtocolManager
	   * reference.
	   */
	  private void onCancelBle()
		{
		  disconnectBt(); 
          if (mPmanager!=null)
          {
        	Log.d(TAG,"onCancelBle up...");
        	mPmanager.cancelStackRxTx();
        	mPmanager=null;
          }
           
		}
	  
	  
	  /**
	   * User-driven disconnect: zeroes retries so no reconnect is asked for, tears the link down,
	   * and clears the protocol buffers.
	   */
	  public void disconnectBt()
	  {	
		  RECONNCOUNT=0;
		  Log.d(TAG,"disconectBt");
		  mLastBlueActions=ACTION_GATT_DISCONNECTED;
		  // mGatt may be null here; terminateConnection then skips the close and only resets state
		  // and broadcasts.
		  terminateConnection(mGatt,-1);
		  
		  if (mPmanager!=null)
	      {
	      		Log.d(TAG,"onCancelBle up...");
	      		mPmanager.resetBuffStackRxTx();
	      }
		  mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	  }
	  
	  /**
	   * Every state broadcast goes through here, so mLastBlueActions always mirrors the most
	   * recent one.
	   */
	  public void sendBtBroadCast(String action)
	  {
		  Intent intent = new Intent(action);
		  
		  mLastBlueActions=action;
		  mContext.sendBroadcast(intent);
	  }
	  
	  public String getLastActions()
	  {
		  return mLastBlueActions;
	  }
	  
	  /**
	   * Writes raw bytes to the write characteristic of the 6E400001 service. Synchronized so two
	   * callers cannot interleave chunks of different messages.
	   */
	  public synchronized void writeBtMsg(byte[] msg)
	  {
	    // No GATT means no link: state is reset and a disconnect is broadcast, and the message is
	    // dropped.
	    if (mGatt == null) {
		    Log.d(TAG,"mBluetoothGatt == null on write msg..");
		    terminateConnection(mGatt,BluetoothGatt.GATT_SUCCESS);
		    mConnectionState=BluetoothProfile.STATE_DISCONNECTED;		   
	    }
	    else
	    {
	    	BluetoothGattService RxService = mGatt.getService(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"));
		    if (RxService == null) {
		    	Log.e(TAG, "Rx service not found!");
		      }
		    else
		    {			      
		      BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"));
		      if (RxChar == null) {
		    	  DebugInfo.PrintMessage("Rx charateristic not found!");
		      }
		      else
		      {
		    	  Log.d(TAG,"rx stackTx0");
		    	  
		    	  int mlen=msg.length;
		    	  // Exactly 20 bytes or fewer goes out in a single write; only longer messages are
		    	  // split.
		    	  if (mlen > SEND_BYTE_LIMIT)
		    	  {
		    		  // Splits msg at 20-byte boundaries. The full sections are written first and
		    		  // the remainder from getLeftBytes last.
		    		  SectionByteArray sba=new SectionByteArray(msg, SEND_BYTE_LIMIT);
		    		  for (int i = 0; i < sba.getSections(); i++) {
		    			  RxChar.setValue(sba.getSectionByte(i));
		    			  mGatt.writeCharacteristic(RxChar);
		    			 
		    			  Log.d(TAG,"rx stackTx2-->"+BytesUtils.bytesToHexString(sba.getSectionByte(i)));
		    			  
		    			  
		    			// 30 ms between chunks, since each writeCharacteristic is fired without
		    			// waiting for onCharacteristicWrite.
		    			try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    		  }
		    			  
		    		  RxChar.setValue(sba.getLeftBytes());
		    		  Log.d(TAG,"rx stackTx3-->"+BytesUtils.bytesToHexString(sba.getLeftBytes()));
		    		  
		    		  mGatt.writeCharacteristic(RxChar);
		    	  }
		    	  else
		    	  {
		    		  RxChar.setValue(msg);
		    		  boolean status=mGatt.writeCharacteristic(RxChar);
		    		  Log.d(TAG,"rx stackTx1-->"+BytesUtils.bytesToHexString(msg)+"\n"+status);
		    		  
		    		  
		    	  }
		      }
		      
		      
		      
		    }
	    }   
	    
	  }
	  
	 /**
	  * Turns on notifications for the 6E400003 characteristic, locally and by writing the CCCD,
	  * then waits for onDescriptorWrite. Called only from the connect worker, which it blocks.
	  */
	 private void enableTXNotification()
	  {
		 if(mGatt==null)
		 {
			 Log.d(TAG, "mBluetoothGatt null"+mGatt);
			 return;
		 }
		 
		 BluetoothGattService RxService = mGatt.getService(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"));
	     if (RxService == null) {
	    	 Log.d(TAG, "Rx service not found!");
	       
	    	 return;
	     }
	    
	     BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"));
	     if (TxChar == null) {
	    	 Log.e("TAG", "Tx charateristic not found!");    	
	    	 return;
	     }	     
	     // Enables local delivery to onCharacteristicChanged; the device starts sending only after
	     // the CCCD write below.
	     mGatt.setCharacteristicNotification(TxChar,true);	
	     BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
	     descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	     
	     // Reset before the write so the wait cannot end on a value left from an earlier
	     // connection.
	     mNotificationsEnabled=false;
	     mGatt.writeDescriptor(descriptor);
	     
	     Log.d(TAG,"enableTXNotification complete");
	     
	     {
	    	 try {	    	  
		      synchronized (mLock) {
		        // Ends when the descriptor write is confirmed, the link leaves ready, or an error
		        // is set; both failure cases are only logged below.
		        while (!mNotificationsEnabled && mConnectionState == STATE_CONNECTED_AND_READY && mErrorState == 0) {
		          mLock.wait();
		        }
		      }
		      
		    } catch (InterruptedException e) {
		      Log.d(TAG,"Sleeping interrupted");
		    }
		    
		    if (mErrorState != 0) {
		      Log.d(TAG,"enableTXNotification = " + mErrorState);
		    }
		    if (mConnectionState != STATE_CONNECTED_AND_READY) {
		      Log.d(TAG,"mConnectionState = " + mConnectionState);
		    }
	     }
	     
	     
	     
	  }
    
	//write bt msg is here
    public void sendData(ReliableFrame rframe)
    {
    	// Hands a prepared frame to the protocol layer, which is the path every command builder
    	// below also uses.
    	mPmanager.sendReliableFrame(rframe);
    }
    
    /**
     * Run once a link is connected and ready: either immediately by the connect calls, or by the
     * connect worker after initialisation.
     */
    public interface OnConnectedCallBack
    {
    	public void onConnectedCallback();
    }
    
    /**
     * Sends the phone's local time, its UTC offset and the time display mode as one 11-byte frame.
     */
    @SuppressLint("SimpleDateFormat")
	public void requestSyncTime()
    {
    	Date curent=new Date();
    	// Two-digit fields are cut from this string; for example a clock reading 09:30:05 gives
    	// the last three bytes 9, 30 and 5.
    	String timestr=new SimpleDateFormat("yyMMddHHmmss",Locale.getDefault()).format(curent);
		DebugInfo.PrintMessage(timestr);		
    	
		// 6 date and time bytes plus a 4-byte offset plus 1 display byte = 11.
		byte[] msg=new byte[11];
		int off=0;    	
    	
		off=StackWriter.WriteUint8(msg, off,Integer.parseInt(timestr.substring(0, 2)));
		off=StackWriter.WriteUint8(msg, off,Integer.parseInt(timestr.substring(2, 4)));
		off=StackWriter.WriteUint8(msg, off,Integer.parseInt(timestr.substring(4, 6)));
		off=StackWriter.WriteUint8(msg, off,Integer.parseInt(timestr.substring(6, 8)));
		off=StackWriter.WriteUint8(msg, off,Integer.parseInt(timestr.substring(8, 10)));
		off=StackWriter.WriteUint8(msg, off,Integer.parseInt(timestr.substring(10, 12)));
		
		// Offset in seconds with daylight time included, e.g. UTC+08:00 is 28800000 ms and becomes
		// 28800, written low byte first.
		off=StackWriter.WriteUint32LowToHigh(msg, off,
				Calendar.getInstance().getTimeZone().getOffset(curent.getTime())/1000);
		StackWriter.WriteUint8(msg, off,TimeUtils.getTimeShowWay(mContext));
		
		ReliableFrame rframe=new ReliableFrame(msg);
		rframe.mCmd=ProtocolManager.CMD_SYNCTIME;
		rframe.mLen=msg.length;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
		mPmanager.sendReliableFrame(rframe);
		
    }
    
    /**
     * Sends the data-sync command with a one-byte payload.
     */
    public void requestData()
    {
    	byte[] msg=new byte[1]; 
    	msg[0]=0x41;    	
    	ReliableFrame rframe=new ReliableFrame(msg);
    	rframe.mCmd=ProtocolManager.CMD_SYNCDATA;
    	rframe.mLen=1;
    	rframe.mPort=ProtocolManager.DEFAULT_PORT;
    	mPmanager.sendReliableFrame(rframe);
    }
    
    /**
     * Payload replayed by mSendCallCB; sendCallData replaces it with the latest data and length.
     */
    private byte[] callData={0x01, 0x31};
    
    private int callDatalen=2;
    
    // resends the last call data once the connection is ready
    public OnConnectedCallBack mSendCallCB=new OnConnectedCallBack() {
		@Override
		public void onConnectedCallback() {
			ReliableFrame rframe=new ReliableFrame(callData);
			rframe.mCmd=ProtocolManager.CMD_CALLDATA;
			rframe.mLen=callDatalen;
			rframe.mPort=ProtocolManager.DEFAULT_PORT;
			mPmanager.sendReliableFrame(rframe);
		}
	};
    
    /**
     * Sends call data, connecting first when needed. The data is saved for mSendCallCB so it is
     * sent once the connection is ready. Does nothing in anti-lost mode.
     */
    public void sendCallData(byte[] data,int len,String userid)
	{
		ReliableFrame rframe=new ReliableFrame(data);
	 	if (anti_lost_onoff==false)
        {   
	    	  rframe.mCmd=ProtocolManager.CMD_CALLDATA;
	    	  rframe.mLen=len;
	    	  rframe.mPort=ProtocolManager.DEFAULT_PORT;
	    	  callData=data;
	    	  callDatalen=len;
			  // While connecting or disconnecting, neither branch below acts; only the saved
			  // payload is updated.
			  if(getConnectState()!=BluetoothProfile.STATE_CONNECTED && (getConnectState()!=STATE_CONNECTED_AND_READY))
			  {
				  Log.d(TAG,"getConnectState = "+getConnectState()+"mAddrSave = "+mAddrSave);
				  if (getConnectState()==BluetoothProfile.STATE_DISCONNECTED || mConnectionState==STATE_CLOSED)
				  {
					  // Prefers the last address that reached connected, and otherwise the user's
					  // last device from the database.
					  if (mAddrSave!=null)
					  {
						  connectBtDevice(mAddrSave,  mSendCallCB );
					  }
					  else
					  {
						  if (userid!=null)
						  {
							  BleDevice bd=DiDBFunctions.getLastconnDevice(mContext, userid);
							  if(bd!=null)
							  {
								  String addr=bd.getAddr();
								  Log.d(TAG,"bd.getAddr() = "+addr);
								  if (addr!=null)
								  {
									  connectBtDevice(addr,  mSendCallCB );
								  }						  
							  }
						  }
					  }
				  }
			  }
			  else
			  {
				  // When connected, the frame is sent directly unless a sync is flagged as
				  // running, in which case it is not sent.
				  if (MenuFragmentRight.isSyncing==false)
				  {
					  mPmanager.sendReliableFrame(rframe);
				  }				  
			  }
        }
	}
    
    /**
     * 1 after requestDFU until the next connect attempt or clearWaitDFULock; while it is 1 a
     * disconnect also broadcasts the DFU action.
     */
    private int wait_dfu_flag=0;
    
    public OnConnectedCallBack mAntiCb=new OnConnectedCallBack() {
		@Override
		public void onConnectedCallback() {
		}
	};
	
	// after connecting: activity alert (non-AIR devices only), time sync and data request
	public OnConnectedCallBack mInitDeviceInfo=new OnConnectedCallBack() {
		@Override
		public void onConnectedCallback() {
			Log.d(TAG,"rx send sync and req data cmd");
			boolean is_air_device=false;
			// Names stored by connect; the AIR-family names match three of the four that the scan
			// callback accepts.
			String name=PreferencesUtils.getString(mContext, "key_device_name");
			if (name!=null && (name.equals("AIR") || name.equals("MARIO") || name.equals("BB07")))
			{
				is_air_device=true;
			}
			int mStatus=0;
			int mTime_hour=0;
			int mTime_mins=0;
			int mPoints=0;
			JSONObject json=ActivityAlertActivity.getActivityAlert(mContext, mApp.getCacheUser().getUserid());
			// With no saved alert the defaults (16:30, 2000 points, status 1) are only logged,
			// since the alert frame goes out only when stored JSON exists.
			if (json==null)
			{
				mTime_hour=16;
				mTime_mins=30;
				mPoints=2000;
				mStatus=1;
			}
			else
			{
				try {
					mStatus=json.getInt("mStatus");
					mTime_hour=json.getInt("mTime_hour");
					mTime_mins=json.getInt("mTime_mins");
					mPoints=json.getInt("mPoints");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Log.i("============","alert===========id="+mApp.getCacheUser().getUserid()+"-status="+mStatus
					+"-hour="+mTime_hour+"-mins="+mTime_mins+"-point="+mPoints);
			// Runs on the connect worker. The short sleeps space the frames out: optional alert,
			// then time sync, then data request.
			try {
				Thread.sleep(100);
				if (json!=null && !is_air_device)
				{
					sendActivityAlert(mStatus, mTime_hour, mTime_mins, mPoints);
				}
				Thread.sleep(20);
				requestSyncTime();
				Thread.sleep(20);
				requestData();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
    
	/**
	 * Asks the device to enter DFU mode with an empty payload and marks DFU as pending, so the
	 * disconnect that follows triggers the DFU broadcast.
	 */
	public void requestDFU()
	{
		ReliableFrame rframe=new ReliableFrame(new byte[0]);
		rframe.mCmd=ProtocolManager.CMD_DFUMODE;
		rframe.mLen=0;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
    	mPmanager.sendReliableFrame(rframe);
    	wait_dfu_flag=1;
    	new Handler(mContext.getMainLooper()).postDelayed(new disconnect_for_dfu(), 1000);
	}
    
    class disconnect_for_dfu implements Runnable
    {
	  @Override
		public void run() 
		{
	      	Log.d(TAG,"disconnect_for_dfu");
	  }
    }  
    
    /**
     * Fires 15 s after startScanTimeoutCheck; it acts only if the scan is still running, stopping
     * it and reporting not-found.
     */
    class ConnectScanTimeOut implements Runnable
    {
	  @Override
		public void run()
		{
		  if (isScaning)
		  {
			  Log.d(TAG,"ConnectScanTimeOut");
			  isScaning=false;
			  mBAdapter.stopLeScan(mLeScanCallback);
			  sendBtBroadCast(ACTION_GATT_DISCONNECTED);
			  sendBtBroadCast("com.dalberix.ble.broadcast.action.action_device_notfound");
		  }
	  }
    }
    
    public String getBlueAddr()
    {
    	return mAddr;
    }
    
    /**
     * Calls the hidden BluetoothGatt.refresh method by reflection to clear the cached services.
     * Any failure, including the method being absent, is only logged.
     */
    private void refreshDeviceCache(BluetoothGatt gatt){
        try {
          Method refresh = gatt.getClass().getMethod("refresh", new Class[0]);
          if (refresh != null) {
            boolean refreshed = ((Boolean) refresh.invoke(gatt, new Object[0])).booleanValue();
            Log.d(TAG,"Refreshing result: " + refreshed);
          }
        }
        catch (Exception e) {
        	Log.d(TAG,"An exception occured while refreshing device");
        }
      }
	
	/**
	 * Sends one alert as an 11-byte record built from a timestamp and seven repeat flags. The
	 * action is attached to the frame.
	 */
	public void addAlertCmd(long timestamp,boolean[] repeat,String action)
	{
		byte[] msg=getAlertbyteAdd(timestamp, repeat);
		ReliableFrame rframe=new ReliableFrame(msg);
		rframe.mCmd=ProtocolManager.CMD_ADD_ALERT;
		rframe.mLen=msg.length;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
		rframe.setAction(action);
		mPmanager.sendReliableFrame(rframe);
	}
	
	/**
	 * Removes an alert; the 10-byte record here takes the repeat mask as an already packed int.
	 */
	public void removeAlertCmd(long timestamp,int repeat,String action)
	{
		byte[] msg=getAlertbyteSync(timestamp, repeat);
		ReliableFrame rframe=new ReliableFrame(msg);
		rframe.mCmd=ProtocolManager.CMD_REMOVE_ALERT;
		rframe.mLen=msg.length;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
		rframe.setAction(action);
		mPmanager.sendReliableFrame(rframe);
	}
    
    
    /**
     * Packs six date and time bytes, a zero byte and a 32-bit repeat mask into 11 bytes. repeat
     * may have any length, but only indexes 0 to 6 set bits.
     */
    private byte[] getAlertbyteAdd(long timestamp,boolean[] repeat)
    {
    	Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
    	
        byte[] msg=new byte[11];
        int repeatFlag=0;
        // Index i sets bit i+2; for example repeat[0] and repeat[6] true give 0x0004 | 0x0100 =
        // 0x0104 (260).
        for (int i = 0; i < repeat.length; i++) {
        	if (repeat[i])
        	{
        		if (i == 0) {
        			repeatFlag |= 0x0004;			
        		}
        		if (i == 1) {
        			repeatFlag |= 0x0008;			
        		}
        		if (i == 2) {
        			repeatFlag |= 0x0010;			
        		}
        		if (i == 3) {
        			repeatFlag |= 0x0020;			
        		}
        		if (i == 4) {
        			repeatFlag |= 0x0040;			
        		}
        		if (i == 5) {
        			repeatFlag |= 0x0080;			
        		}
        		if (i == 6) {
        			repeatFlag |= 0x0100;			
        		}
        	}
        }
        
        // Years are sent as a one-byte offset from 2000.
        int curYear = calendar.get(Calendar.YEAR) - 2000;
		// Calendar months start at 0, so March (2) is sent as 3.
		int curMonth = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour=calendar.get(Calendar.HOUR_OF_DAY);
        int mins=calendar.get(Calendar.MINUTE);
        int sec=calendar.get(Calendar.SECOND);
        int off=0;
        off=StackWriter.WriteUint8(msg, off,curYear);
        off=StackWriter.WriteUint8(msg, off,curMonth);
        off=StackWriter.WriteUint8(msg, off,day);
        off=StackWriter.WriteUint8(msg, off,hour);
        off=StackWriter.WriteUint8(msg, off,mins);
        off=StackWriter.WriteUint8(msg, off,sec);
        off=StackWriter.WriteUint8(msg, off,0);
        Log.d(TAG,"repeatFlag->"+repeatFlag);
        // Bytes 7 to 10 hold the mask, filling the array exactly.
        off=StackWriter.WriteUint32(msg, off,repeatFlag);
        
        return msg;
    }
    
    /**
     * Builds the 10-byte alert record used by remove and sync: six date and time bytes with
     * seconds forced to 0, then the 32-bit repeat value.
     */
    private byte[] getAlertbyteSync(long timestamp,int repeat)
    {
    	Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
    	
        byte[] msg=new byte[10];
        int curYear = calendar.get(Calendar.YEAR) - 2000;
        DebugInfo.PrintMessage("curyear-"+curYear);
		int curMonth = calendar.get(Calendar.MONTH) + 1;
		DebugInfo.PrintMessage("curMonth-"+curMonth);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour=calendar.get(Calendar.HOUR_OF_DAY);
        int mins=calendar.get(Calendar.MINUTE);
        int sec=0;
        int off=0;
        off=StackWriter.WriteUint8(msg, off,curYear);
        off=StackWriter.WriteUint8(msg, off,curMonth);
        off=StackWriter.WriteUint8(msg, off,day);
        off=StackWriter.WriteUint8(msg, off,hour);
        off=StackWriter.WriteUint8(msg, off,mins);
        off=StackWriter.WriteUint8(msg, off,sec);
        off=StackWriter.WriteUint32(msg, off,repeat);
        
        return msg;
    }
    
    /**
     * Sends all opened alerts in one frame: a count byte followed by one 10-byte record per opened
     * alert. A null or empty list sends nothing.
     */
    public void syncAlertData(List<SmartClock> alerts,String action)
    {
    	if (alerts==null)
    	{
    		return;
    	}
    	int size=alerts.size();
    	if(size==0)
    	{
    		return;
    	}
    	
    	// Counted first so the buffer can be sized; closed alerts are skipped in both passes.
    	int opensize=0;
    	for (int i = 0; i < size; i++)
    	{
    		SmartClock am=alerts.get(i);
    		if (am.isOpened())
    		{
    			opensize++;
    		}
    	}    	
    	
    	// For example 3 opened alerts out of 5 give 3 * 10 + 1 = 31 bytes.
    	byte[] alertbytes=new byte[opensize*10+1];
    	
    	Log.d(TAG, "opened alerts size="+alerts.size() );
    	Log.d(TAG, "alertbytes length="+alertbytes.length );
    	
    	int off=0;
    	// Only the opened count is written, so the count fits one byte only when there are fewer
    	// than 256 opened alerts.
    	off=StackWriter.WriteUint8(alertbytes, off, opensize);
    	for (int i = 0; i < size; i++)
    	{
    		SmartClock am=alerts.get(i);
    		if (am.isOpened())
    		{
    			off=StackWriter.WriteByteArray(alertbytes, off, getAlertbyteSync(am.getTime(),am.getRepeat()));
    		}
    	}    	
    	
    	ReliableFrame rframe=new ReliableFrame(alertbytes);
		rframe.mCmd=ProtocolManager.CMD_SYNC_ALERT;
		rframe.mLen=alertbytes.length;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
		rframe.setAction(action);
		mPmanager.sendReliableFrame(rframe);
    	
    }
    
    
    /**
     * One byte: 1 turns sleep tracking on and 0 turns it off.
     */
    public void sleepModeOption(boolean toogle)
    {
    	byte[] msg=new byte[1];
    	StackWriter.WriteUint8(msg, 0, (toogle==false)?0:1);
    	ReliableFrame rframe=new ReliableFrame(msg);
		rframe.mCmd=ProtocolManager.CMD_SLEEPTRACK;
		rframe.mLen=msg.length;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
		mPmanager.sendReliableFrame(rframe);
    }
    
    /**
     * Four-byte payload: three zero bytes, then 1 or 0 in the last byte for the toggle.
     */
    public void lightAuto(boolean toogle)
    {
    	byte[] msg=new byte[4];
    	StackWriter.WriteUint8(msg, 0, 0);
    	StackWriter.WriteUint8(msg, 1, 0);
    	StackWriter.WriteUint8(msg, 2, 0);
    	StackWriter.WriteUint8(msg, 3, (toogle==false)?0:1);
    	
    	ReliableFrame rframe=new ReliableFrame(msg);
		rframe.mCmd=ProtocolManager.CMD_LIGHT_AUTO;
		rframe.mLen=msg.length;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
		mPmanager.sendReliableFrame(rframe);
    }
    
    /**
     * Two bytes: the on/off flag, then the constant 30.
     */
    public void powerNapOption(boolean toggle)
    {
    	byte[] msg=new byte[2];    	
    	int off=0;
    	off=StackWriter.WriteUint8(msg, off, toggle ? 1: 0);
    	StackWriter.WriteUint8(msg, off, 30);
    	
    	ReliableFrame rframe=new ReliableFrame(msg);
		rframe.mCmd=ProtocolManager.CMD_POWERNAP;
		rframe.mLen=msg.length;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
		mPmanager.sendReliableFrame(rframe);
    }
    
    /**
     * One byte, 1 for on and 0 for off; the int overload below sends any flag value with a reset
     * action attached.
     */
    public void stopWatchOption(boolean toggle)
    {
    	byte[] msg=new byte[1];    	
    	int off=0;
    	StackWriter.WriteUint8(msg, off, toggle ? 1: 0);
    	
    	ReliableFrame rframe=new ReliableFrame(msg);
		rframe.mCmd=ProtocolManager.CMD_STOPWATCH;
		rframe.mLen=msg.length;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
		mPmanager.sendReliableFrame(rframe);
    }
    // idle alert
    public void sendIdleAlertItemStatus(IdleModel im)
    {
    	// Seven bytes: on/off, 16-bit margin, then start hour, start minute, stop hour and stop
    	// minute.
    	int off=0;
    	byte[] content=new byte[7];
    	off=StackWriter.WriteUint8(content, off,  (im.isOpened() ? 0x01 : 0x00));
    		
		off=StackWriter.WriteUint16(content, off,im.getMargin());

		off=StackWriter.WriteUint8(content, off, im.getStarthour());
		off=StackWriter.WriteUint8(content, off, im.getStartmins());
		off=StackWriter.WriteUint8(content, off, im.getStophour());
		off=StackWriter.WriteUint8(content, off, im.getStopmins());
		
		ReliableFrame rframe = new ReliableFrame(content);
		rframe.mCmd=ProtocolManager.CMD_IDLE_ALERT;
		rframe.mLen=content.length;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
		mPmanager.sendReliableFrame(rframe);
    }
    
    /**
     * Five bytes: status, 16-bit points, hour, minute. Points above 65535 do not fit the 16-bit
     * field.
     */
    public void sendActivityAlert(int status,int hour,int mins,int points)
    {
    	int off=0;
    	byte[] content=new byte[5];
    	off=StackWriter.WriteUint8(content, off,status);
    	off=StackWriter.WriteUint16(content, off,points);
    	off=StackWriter.WriteUint8(content, off,hour);
    	StackWriter.WriteUint8(content, off,mins);
    	
    	ReliableFrame rframe = new ReliableFrame(content);
		rframe.mCmd=ProtocolManager.CMD_ACTIVITY_ALERT;
		rframe.mLen=content.length;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
		mPmanager.sendReliableFrame(rframe);
    }
    
    /**
     * Called once a command completes: the connected callback is dropped and retries are zeroed,
     * so a later drop does not replay it.
     */
    public void onCmdSendComplete()
    {
    	Log.d(TAG, "onCmdSendComplete");
    	mConnectedCallback=null;
    	isNeedReconnect = false;
    	RECONNCOUNT=0;
    }
    
    /**
     * Builds the fixed 40-byte settings record. Offsets below assume each Uint8, Uint16 and Uint32
     * write advances by 1, 2 and 4 bytes; the record then ends exactly at 40.
     */
    public void sendSetting(int age, int height, int weight, int taptype, int temptype,int stepgoals,int backlight,int sleepgoal)
	{
    	byte[] msg=new byte[40];    	
		int off=0;
		Log.d(TAG, "age = " + age + " height="+height+" weight="+weight+" taptype="+taptype
				+" temptype="+temptype+" stepgoals="+stepgoals+" backlight="+backlight+" sleepgoal="+sleepgoal);
		off = StackWriter.WriteUint8(msg, off, age);	//age 1
		off = StackWriter.WriteUint8(msg, off, height);	//height 1
		off = StackWriter.WriteUint8(msg, off, weight);	//weight 1
		off = StackWriter.WriteUint8(msg, off, 70);	  //walk distance 2
		// Writes 0 at offset 4 and skips three more, so the step goal starts at offset 8 and bytes
		// 5 to 7 stay zero.
		off=StackWriter.WriteUint8(msg, off, 0)+3;
		
		off = StackWriter.WriteUint32LowToHigh(msg, off, stepgoals);//step goal 4
		off = StackWriter.WriteUint32LowToHigh(msg, off, 0);//totol step 4
		off = StackWriter.WriteUint32LowToHigh(msg, off, 0);//total cal 4
		off = StackWriter.WriteUint8(msg, off, sleepgoal);//sleep goal 1
		
		// temperature type in the high 4 bits, tap type in the low 4 bits
		int tap_motion_type=((temptype<<4) | taptype) & 0xff;
		// For example temptype 1 and taptype 2 give 0x12 (18); the & 0xff keeps it to one byte.
		off = StackWriter.WriteUint8(msg, off, tap_motion_type);
		off = StackWriter.WriteUint16LowToHigh(msg, off, 0);//sleep 2
		off = StackWriter.WriteUint8(msg, off, 0);//alarm monday 1
		off = StackWriter.WriteUint8(msg, off, 0);//alarm tuesday 1
		
		// Fixed value 8, written at offsets 26 and 27; backlight follows at 28 and 29.
		off = StackWriter.WriteUint16LowToHigh(msg, off, 8);//sos time 2
		// backlight values outside 3..30 (except 30000) fall back to 8
		if ((backlight!=(30*1000) && backlight>30) || backlight<3)
		{
			// For example backlight 50 or 2 is sent as 8, while 10 and 30000 are sent unchanged.
			off = StackWriter.WriteUint16LowToHigh(msg, off, 8);//backlight time 2
		}
		else
		{
			off = StackWriter.WriteUint16LowToHigh(msg, off, backlight);//backlight time 2
		}			
		
		// Offsets 30 and 31 are skipped and stay zero; the 4-byte flag then fills 32 to 35.
		off=off+2;								//daynight 2
		off = StackWriter.WriteUint32LowToHigh(msg, off, 0);//flag 4      

		off = StackWriter.WriteUint8(msg, off, 0);//OPENED/DISABLED 1
		off = StackWriter.WriteUint8(msg, off, 0);//MIN_HOUR 1
		off = StackWriter.WriteUint8(msg, off, 0);//MIN_MINI 1
		off = StackWriter.WriteUint8(msg, off, 0);//wakeup 1		
		
		ReliableFrame frame=new ReliableFrame(msg);
		frame.mCmd=ProtocolManager.CMD_SYNC_SETTINGS;
		frame.mLen=msg.length;
		frame.mPort=ProtocolManager.DEFAULT_PORT;
		frame.mAction="com.dalberix.broadcast.action.ACTION_SETTING_SYNC";
		mPmanager.sendReliableFrame(frame);
		
		
	}
    
    /**
     * One byte, 1 or 0. A null Boolean throws on unboxing in the if.
     */
    public void sendCycling(Boolean enable)
    {
    	byte[] msg=new byte[1];
    	if(enable)
    	{
    		msg[0]=1;
    	} else {
    		msg[0]=0;
    	}
    	ReliableFrame frame=new ReliableFrame(msg);
    	frame.mCmd=ProtocolManager.CMD_CYCLING_ENABLE;
    	frame.mLen=1;
    	frame.mPort=ProtocolManager.DEFAULT_PORT;
    	frame.mAction="com.dalberix.broadcast.action.ACTION_SETTING_CYCLING";
    	mPmanager.sendReliableFrame(frame);
    }
    
        
    /**
     * Same one-byte on/off layout as sendCycling, sent with the camera command and action.
     */
    public void sendEntryCamera(Boolean enable)
    {
    	byte[] msg=new byte[1];
    	if(enable)
    	{
    		msg[0]=1;
    	} else {
    		msg[0]=0;
    	}
    	ReliableFrame frame=new ReliableFrame(msg);
    	frame.mCmd=ProtocolManager.CMD_ENTRY_CAMERA;
    	frame.mLen=1;
    	frame.mPort=ProtocolManager.DEFAULT_PORT;
    	frame.mAction="com.dalberix.broadcast.action.ACTION_SEND_CAMERA_CMD";
    	mPmanager.sendReliableFrame(frame);
    }
    
    /**
     * Sends the flag byte as given, with the reset action attached so listeners can tell it apart
     * from the boolean overload.
     */
    public void stopWatchOption(int flag)
    {
    	byte[] msg=new byte[1];    	
    	int off=0;
    	StackWriter.WriteUint8(msg, off, flag);
    	ReliableFrame rframe=new ReliableFrame(msg);
		rframe.mCmd=ProtocolManager.CMD_STOPWATCH;
		rframe.mLen=msg.length;
		rframe.mPort=ProtocolManager.DEFAULT_PORT;
		rframe.mAction="com.dalberix.mobile.action.stopwatch_RESET";
		mPmanager.sendReliableFrame(rframe);
	      
    }
	    
	/**
	 * Only logs every discovered service, characteristic and descriptor UUID. It runs on the
	 * callback thread before ready is set.
	 */
	private void getSupportedGattServices(BluetoothGatt gatt) {
	    if (gatt == null) 
	    {    	      
	      return;
	    }
	    
	   
	    for(BluetoothGattService gattService: gatt.getServices()){
		    Log.d(TAG,"service uuid-->"+gattService.getUuid().toString());
		    Log.d(TAG,"service getInstanceId-->"+gattService.getInstanceId());
	    
		    try {
				// The 10 ms sleeps per service and per characteristic add up: a device with 3
				// services and 20 characteristics delays ready by about 230 ms.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		    
		    for(BluetoothGattCharacteristic gattchar: gattService.getCharacteristics()){
		    	
		        Log.d(TAG,"gattchar uuid-->"+gattchar.getUuid().toString());
		        
		        try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        
		        for(BluetoothGattDescriptor desc: gattchar.getDescriptors()){
		        	Log.d(TAG,"descriptor uuid-->"+desc.getUuid().toString());		        	
		        }
		    }
	    }

	    Log.d(TAG,"getSupportedGattServices end");
	    
	  }
	

}
