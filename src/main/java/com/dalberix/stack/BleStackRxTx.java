/*
 * Moves framed data between a BLE link and a ProtocolManager. Outgoing ReliableFrame objects are
 * stored in a 50-slot ring and written at once through BleManager. Each one is stamped with its
 * slot index as its sequence. Incoming bytes arrive as MSG_DATARECEIVED messages on a dedicated
 * HandlerThread and are appended to a growable CircleByteBuffer. parseBuffer then splits them by a
 * 4-byte header (type, 16-bit length, check byte) into payloads dispatched with a one-byte tag for
 * their frame type, or into acks reported against the last frame sent. initStack must run before
 * the handler is used, and cancel tears the thread and buffers down.
 */
package com.dalberix.stack;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dalberix.ble.BleManager;
import com.dalberix.protocol.ProtocolManager;
import com.dalberix.util.BytesUtils;
import com.dalberix.util.DebugInfo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * this is ble part to receive and send reliable frame
 * </p>
 * 
 *
 */
public class BleStackRxTx {
	private static final String TAG = "stackRXTX";
	
	private BleManager mBle;
	// send buffer
	private ReliableFrame[] mFrameBuffer;
	/**
	 * Received bytes waiting to be parsed; starts at 100 bytes and doubles inside
	 * CircleByteBuffer.writeBytes whenever a write would not fit.
	 */
	private  CircleByteBuffer mDataBuffer;
	private ProtocolManager mPortManager;
	
	/**
	 * Length of the header on incoming frames: type byte, 16-bit length, check byte. Outgoing
	 * frames instead use the 9-byte header built by ReliableFrame.
	 */
	public static final int RELIABLE_FRAME_LEN = 4;
	
	//send buffer len
	public static final int SEND_BUFFER_LEN = 50;
	private static final int RECEIVE_BYTEBUFFER_LEN = 100;
	private Handler.Callback mCallback;	

	private HandlerThread mHThread;
	private Handler mHandler;
	// marcos msg defination
	public  static final int MSG_DATARECEIVED = 1;

	/**
	 * Incoming frame types; parseBuffer tags dispatched payloads with 1 for 0x14, 2 for 0x16 and 4
	 * for 0x17, while handle_cachedata uses tag 3.
	 */
	public static final  int RELIABLEFRAME_TYPE	 = 0x14;
	public static final  int ACKFRAME_TYPE    = 0x13;
	public static final  int END_FRAME_TYPE = 0x16;
	public static final String ACTION_RECONNECT ="com.dalberix.broadcast.gatt.reconnect";
	public static final int STACK_FRAME_CMD=0x17;
	/**
	 * Ring slots for the next send and the next store; each wraps from 50 to 0 just before use,
	 * and cancel sets both back to 0.
	 */
	private int mSendIndex = 0;
	private int mAddIndex = 0;
	/**
	 * Last frame written; when an ack frame arrives, parseBuffer reports it to notifyCommandState
	 * against this frame.
	 */
	private ReliableFrame mPreFrame;
	/**
	 * Set to the sequence of the last frame sent; read only by the ack log message.
	 */
	private int mWaitSequence = 0;
	private Timer mTimer;
	private ResenderTask mReTasker;
	//number of resend attempts before giving up
	private static final int RESEND_COUNT = 2;
	
	/**
	 * Allocates both buffers only; the thread, handler and timer exist after initStack.
	 */
	public BleStackRxTx(BleManager ble,ProtocolManager portmanager){
		this.mBle = ble;
		mFrameBuffer = new ReliableFrame[SEND_BUFFER_LEN];
		mDataBuffer = new CircleByteBuffer(RECEIVE_BYTEBUFFER_LEN);
		mPortManager = portmanager;
	}
	
	
	/**
	 * Must run before getHandler is used; messages posted to that handler are processed on
	 * RxTxThread.
	 */
	public void initStack(){
		 mHThread = new HandlerThread("RxTxThread");
		 mHThread.start();
		 mCallback = new HandlerCallback();
		 mHandler = new Handler(mHThread.getLooper(),mCallback);
		 mTimer = new Timer();
	}
	
	private boolean isWaittingAck = false;
	/**
	 * send reliable frame
	 */
	private void sendNextFrame(){
		
		DebugInfo.PrintMessage(TAG,"rx isWaittingack-->"+isWaittingAck+"mSendIndex-->"+mSendIndex);
		if(mFrameBuffer !=null && mFrameBuffer.length > 0){
			//wrap mSendIndex back to 0
			if(mSendIndex == SEND_BUFFER_LEN){
				mSendIndex = 0;
			}
			// Each stored frame is sent as soon as sendReliableFrame adds it, so mSendIndex moves
			// in step with mAddIndex and this slot holds the frame just stored.
			ReliableFrame rFrame = mFrameBuffer[mSendIndex];
			if(rFrame != null){
				mPreFrame = rFrame;
				// The sequence written into the outgoing header is the slot index, 0 to 49, so the
				// 51st frame sent reuses sequence 0.
				rFrame.mSequence = mSendIndex;
				mWaitSequence = mSendIndex;				
				byte [] data = rFrame.getFrameBytes();
				// A frame with command 3 raises a broadcast before its bytes are written.
				if(rFrame.mCmd == 0x03){
					mPortManager.getContext().sendBroadcast(new Intent("com.dalberix.broadcast.syncingdata.sucess"));
				}
				sendData(data);
				mSendIndex++;
				if(rFrame.mCmd == 1){
					isWaittingAck =  false;
				}else{
					DebugInfo.PrintMessage("Tx sequence-->"+mSendIndex);
				}
			}else{
				DebugInfo.PrintMessage("rx sendNextFrame rFrame=NULL");
			}
		}
	}
	
	/**
	 * receive data caclulate the receiveByte
	 */
	synchronized private void onDataReceive(byte [] data){		
		DebugInfo.PrintMessage("stackRx-->"+BytesUtils.bytesToHexString(data));	
		// Bytes are appended before parsing, so a frame split across several BLE packets waits in
		// the buffer until header and payload are both present.
		mDataBuffer.writeBytes(data);
		parseBuffer();
	}
	
	private void sendData(byte [] data){
		mBle.writeBtMsg(data);		
	}

	/**
	 * send reliable frame to ble
	 * @param frame
	 */
	public void sendReliableFrame(ReliableFrame frame){
		if(frame != null){
			// The index wraps before the store, so after 50 frames the 51st lands in slot 0 and
			// replaces the frame held there.
			if(mAddIndex == SEND_BUFFER_LEN){
				mAddIndex = 0;
			}
						
			mFrameBuffer[mAddIndex] = frame;
			mAddIndex ++;
			sendNextFrame();
		}
	}
	

	
	/**
	 * parse data received
	 * the frame format is :
	 * frametype    1 byte
	 * len[]            2bytes
	 * crc          1 byte
	 */
	synchronized private void parseBuffer(){
		// Handles at most one frame per call. readBytes only peeks, so when a payload is still
		// incomplete nothing is consumed and the same header is read again on the next call.
		if(mDataBuffer.getEnableReadLen() >= RELIABLE_FRAME_LEN){	
			byte [] frameHead = mDataBuffer.readBytes(RELIABLE_FRAME_LEN);				
			StackInteger sin = new StackInteger(0);	
			// sin carries the offset forward; after these three reads it has passed all 4 header
			// bytes.
			int frametype = StackReader.ReadUint8(frameHead, sin.getValue(), sin);			 
			int sequence_len = StackReader.ReadUint16(frameHead, sin.getValue(), sin);
			int crc = StackReader.ReadUint8(frameHead, sin.getValue(), sin);
			DebugInfo.PrintMessage("TAG", "crc="+crc);
			DebugInfo.PrintMessage("seuqunce_len-->"+sequence_len+"frametype-->"+frametype);		
			//now begin to parse frame data
			int cmd = 0;
			if(frametype == RELIABLEFRAME_TYPE){	
				if(mDataBuffer.getEnableReadLen() >= RELIABLE_FRAME_LEN + sequence_len){
					// Example: type 0x14 with length field 3 needs 7 readable bytes; the 3 payload
					// bytes from offset 4 are dispatched as a 4-byte array whose first byte is 1.
					byte [] msg = new byte[RELIABLE_FRAME_LEN + sequence_len];				
					msg = mDataBuffer.readBytes(msg.length);
					//move the read index	
					mDataBuffer.moveReadPoint(msg.length);
					// A zero-length frame is consumed without any dispatch.
					if(sequence_len != 0){					
						byte [] content = new byte[sequence_len];
						content = StackReader.ReadByteArray(msg, RELIABLE_FRAME_LEN, content.length, new StackInteger(0));
						cmd = 0x01;
						byte [] msgcontent = new byte[sequence_len+1];
						StackWriter.WriteUint8(msgcontent, 0, cmd);
						StackWriter.WriteByteArray(msgcontent, 1, content);
						//dispatch message here
						mPortManager.DispatchMessage(msgcontent);
					}
				}

			}else if(frametype ==  ACKFRAME_TYPE){
				//onReceived ackFrame
				DebugInfo.PrintMessage("on received ackframe--> sequnece-->"+sequence_len+"mWaitSequence-->"+mWaitSequence);	
				// An ack consumes only its 4 header bytes; its length field is logged but not used
				// to skip further bytes.
				mDataBuffer.moveReadPoint(RELIABLE_FRAME_LEN);
				mPortManager.notifyCommandState(mPreFrame,0);
			}else if(frametype == END_FRAME_TYPE){//muti frame data end.					
				if(mDataBuffer.getEnableReadLen() >= RELIABLE_FRAME_LEN + sequence_len){
					byte [] msg = new byte[RELIABLE_FRAME_LEN + sequence_len];				
					msg = mDataBuffer.readBytes(msg.length);				
					// End frames use the same layout as 0x14 frames, and their payload is
					// dispatched with a leading 2.
					mDataBuffer.moveReadPoint(RELIABLE_FRAME_LEN + sequence_len);					
					if(sequence_len != 0){					
						byte [] content = new byte[sequence_len];
						content = StackReader.ReadByteArray(msg, RELIABLE_FRAME_LEN, content.length, new StackInteger(0));
						cmd = 0x02;
						byte [] msgcontent = new byte[sequence_len+1];
						StackWriter.WriteUint8(msgcontent, 0, cmd);
						StackWriter.WriteByteArray(msgcontent, 1, content);
						mPortManager.DispatchMessage(msgcontent);
						isWaittingAck = false;
					}											
				}				
			}else if(frametype == STACK_FRAME_CMD){
				// Same layout again; the payload is dispatched with a leading 4.
				if(mDataBuffer.getEnableReadLen() >= RELIABLE_FRAME_LEN + sequence_len){
					byte[] msg = new byte[RELIABLE_FRAME_LEN + sequence_len];				
					msg = mDataBuffer.readBytes(msg.length);	
					
					mDataBuffer.moveReadPoint(RELIABLE_FRAME_LEN + sequence_len);
					if(sequence_len != 0){					
						byte [] content = new byte[sequence_len];
						content = StackReader.ReadByteArray(msg, RELIABLE_FRAME_LEN, content.length, new StackInteger(0));						
						cmd = 4;
						byte [] msgcontent = new byte[sequence_len+1];
						StackWriter.WriteUint8(msgcontent, 0, cmd);
						StackWriter.WriteByteArray(msgcontent, 1, content);
						//dispatch message here
						mPortManager.DispatchMessage(msgcontent);
						isWaittingAck = false;
					}											
				}				
			
			}else{
				// For an unknown type, 4 bytes are dropped so the next call reads the bytes after
				// them as a new header.
				mDataBuffer.moveReadPoint(RELIABLE_FRAME_LEN);
				DebugInfo.PrintMessage("frame type is error");
			}			
		}		
		
	}


	
	/**
	 * clear all data buffer and close all thread
	 */
	public void cancel(){
		// Afterwards getHandler returns null and initStack must be called again; queued frames,
		// buffered bytes and both indices are reset.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		mCallback = null;
		mHandler = null;
		if(mHThread != null){
			// quit discards messages still queued, so received data not yet handled is dropped.
			mHThread.quit();
			mHThread = null;
		}
		if(mDataBuffer != null){
			mDataBuffer.reset();	
		}
		if(mFrameBuffer != null){
			resetFrameBuffer();
		}
		isWaittingAck = false;
		mAddIndex = 0;
		mSendIndex = 0;
		DebugInfo.PrintMessage("stackRxTx reset ");
		
	}
	
	
	/**
	 * Clears received bytes and stored frames but keeps the thread, the handler and both ring
	 * indices.
	 */
	public void reset_buf(){

		if(mDataBuffer != null){
			mDataBuffer.reset();	
		}
		if(mFrameBuffer != null){
			resetFrameBuffer();
		}		
	}
		
	
	
	
	/**
	 * Dispatches the two-byte message [3, 0], in the same tag-then-payload form that parseBuffer
	 * produces.
	 */
	public void handle_cachedata(){
		byte[] content = new byte[1];
		content[0] = 0;
		byte [] msgcontent = new byte[1+1];
		int cmd = 3;
		StackWriter.WriteUint8(msgcontent, 0, cmd);
		StackWriter.WriteByteArray(msgcontent, 1, content);
		mPortManager.DispatchMessage(msgcontent);
	}
	

	/**
	 * Rewrites one frame's bytes each time the timer runs it, counting runs in mSendFlag.
	 */
	private class ResenderTask extends TimerTask{
		private ReliableFrame mFrame;
		private int mSendFlag = 0;
		
		public ResenderTask(ReliableFrame frame){
			this.mFrame = frame;
		}
		@Override
		public void run() {
			// The frame is rewritten on the first RESEND_COUNT runs; the run after that stops the
			// task.
			if(mSendFlag == RESEND_COUNT){
				DebugInfo.PrintMessage("cmd failed.....gatt is disconnected....");
				// Inside a TimerTask subclass this call resolves to TimerTask.cancel, which stops
				// this task rather than calling the outer cancel().
				cancel();
				
			}else{
				mBle.writeBtMsg(mFrame.getFrameBytes());
			}
			
			mSendFlag++;
		}
		
	}
	
	/**
	 * @return the mHandler
	 */
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Runs on RxTxThread's looper, so onDataReceive and all parsing happen on that thread.
	 */
	private class HandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			int mhead = msg.what;			
			switch (mhead){
			
				case MSG_DATARECEIVED:
					// msg.obj must be a byte array; any other object throws ClassCastException
					// here.
					byte [] data = (byte[])msg.obj;
					onDataReceive(data);
					break;					
				
				default:
					break;
			}
				
			// Returning false lets Handler.handleMessage run next, and a plain Handler does
			// nothing there.
			return false;
		}
		
	}


	/**
	 * Nulls every slot but leaves both indices as they are.
	 */
	private void resetFrameBuffer(){	
		for(int i=0;i<mFrameBuffer.length;i++){
			mFrameBuffer[i] = null;
		}
		
	}
	
	

}
