/*
 * Holds bytes in a ring with a read point and a write point, and equal points mean empty.
 * writeBytes appends and grows the array rather than overwriting unread bytes. Readers peek with
 * readBytes and then consume with moveReadPoint, so a caller can inspect a header and leave it in
 * place. Buffer and pointer updates lock on the instance.
 */
package com.dalberix.stack;

import com.dalberix.util.BytesUtils;
import com.dalberix.util.DebugInfo;

public class CircleByteBuffer {
	private int mLen;
	private int mRpoint;
	private int mWpoint;
	private static final String TAG = "stackRXTX";
	private byte [] mContent;
	
	
	public CircleByteBuffer(int len){
		this.mLen = len;
		mRpoint = 0;
		mWpoint = 0;
		mContent = new byte[mLen];		
	}
	/**
	 * Free space: with capacity 100, read point 10 and write point 40, the difference is -30,
	 * giving 100-30=70. Equal points return the whole capacity.
	 */
	public int getEnableWriteLen(){
		synchronized(this){
			int len = 0;
			if(mRpoint == mWpoint){
				return mLen;
			}else{
				len = mRpoint - mWpoint;
				if(len <=0){
					len = mLen - Math.abs(len);
				}
			}
			
			return len;
		}
	}

	/**
	 * A single subtraction wraps the point, so offset must not exceed the capacity.
	 */
	private void moveWritePoint(int offset){
		synchronized (this) {
			DebugInfo.PrintMessage(TAG, "move write index-->"+offset);
			mWpoint += offset;
			if(mWpoint >= mLen){
				mWpoint -= mLen; 
			}
		}
		
	}
	
	/**
	 * Readable count: read point 90 and write point 20 give -70, so 100-70=30 bytes wrap around
	 * the end.
	 */
	public int getEnableReadLen(){
		synchronized(this){		
			int mDiscardLen = 0;
			if(mRpoint == mWpoint){
				return 0;
			}else{
				mDiscardLen = mWpoint-mRpoint;
				if(mDiscardLen <=0){
					mDiscardLen = mLen - Math.abs(mDiscardLen);
				}
			}		
			
			return mDiscardLen;
		}
	}
	
	
	public int getmRpoint(){
		return mRpoint;
	}
	public int getmWpoint(){
		return mWpoint;
	}
	
	public void writeBytes(byte[] data) {
		synchronized (this) {
			int len = data.length;
			// When data does not fit with a byte to spare (a full buffer would look empty),
			// capacity doubles, unread bytes move to the front and the write retries, doubling
			// again until it fits. With capacity 100, 30 unread and a 120-byte write, capacity
			// becomes 200 with 170 free.
			if(len >= getEnableWriteLen()){
				//this is needed to new caceh byte
				byte [] newmContent = new byte[mLen*2];
				//copy array 
				int readlen = getEnableReadLen();
				System.arraycopy(readBytes(readlen), 0, newmContent, 0, readlen);
				mContent = newmContent;
				mRpoint = 0;
				mWpoint = readlen;
				mLen = newmContent.length;
				//recalculate the number
				writeBytes(data);
				return;
			}
			for(int i=0;i<len;i++){
				mContent[mWpoint] = data[i];
				moveWritePoint(1);
			}
		}	
		
		
	DebugInfo.PrintMessage(TAG,"enableReadLen-->"+getEnableReadLen()+"and rpoint-->"+mRpoint);
		DebugInfo.PrintMessage(TAG,"enableWriteLen-->"+getEnableWriteLen()+"and mWpoint-->"+mWpoint); 
	
		
	}
	
	
	/**
	 * Copies len bytes starting at the read point, wrapping at the end, without moving the point;
	 * len should not exceed getEnableReadLen.
	 */
	public byte[] readBytes(int len) {
		synchronized (this) {
			byte[] content = new byte[len];
			int readpoint = 0;
			for (int i = 0; i < len; i++) {
				readpoint = mRpoint + i;
				DebugInfo.PrintMessage("readpoint-->" + readpoint);
				readpoint = readpoint >= mLen ? (readpoint - mLen) : readpoint;
				content[i] = mContent[readpoint];
			}

			DebugInfo.PrintMessage(TAG, "copy array bytes hex-->" + BytesUtils.bytesToHexString(content));
			return content;
		}
	}
	
	/**
	 * Offset should not exceed getEnableReadLen, or the read point passes the write point.
	 */
	public void moveReadPoint(int offset){
		synchronized(this){
			DebugInfo.PrintMessage(TAG, "move read index-->"+offset);
			mRpoint += offset;
			if(mRpoint >= mLen){
				mRpoint -= mLen; 
			}
		}
		
	}
	
	/**
	 * Zeroes the content but keeps the current capacity, which may have grown.
	 */
	public void reset() {
		synchronized (this) {
			mWpoint = 0;
			mRpoint = 0;
			for (int i = 0; i < mContent.length; i++) {
				mContent[i] = 0;
			}
		}
		
	}

}
