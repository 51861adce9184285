package com.dalberix.stack;

import com.dalberix.util.DebugInfo;

public class ReliableFrame {
	public int mCmd = 0;
	public int mPort = 0;
	/**
	 * The header is 9 bytes; a 3-byte payload gives a 12-byte frame.
	 */
	private static final int RELIABLE_FRAME_HEAD_LEN = 9;
	/**
	 * Type code written into byte 0 of every outgoing frame.
	 */
	private static final int RELIABLE_FRAME_TYPE = 0x11;
	public boolean isneedAck = true;//is true it will need ack frame. otherwise it is false
	public boolean nextsend = false;//when need next send set true; otherwise set false.
	public String mAction;
	public byte[] mContent;
	public int mLen;
	public int mSequence;
	public ReliableFrame(byte[] data){		
		// mLen is fixed here from the data; null data throws NullPointerException.
		mContent = data;			
		mLen = data.length; 
	}
	/**
	 * RELIABLE_FRAME_HEAD_LEN =1+1+2+2+2+1
	 * byte[0]:frame type
	 * byte[1]:frame port
	 * byte[2..3]:frame cmd
	 * byte[4..5]:frame len
	 * byte[6..7]:frame sequence
	 * byte[8]:crc of bytes 0..7
	 * @return  frame  bytes:
	 * frametype port cmd len sequnce crc
	 */
	public byte[] getFrameBytes(){
		byte [] frame = new byte[RELIABLE_FRAME_HEAD_LEN+mLen];
		int off = 0;
		//frametype port cmd len sequnce
		off = StackWriter.WriteUint8(frame, off, RELIABLE_FRAME_TYPE);
		off = StackWriter.WriteUint8(frame, off, mPort);
		off = StackWriter.WriteUint16(frame, off,mCmd);
		off = StackWriter.WriteUint16(frame, off, mLen);
		off = StackWriter.WriteUint16(frame, off, this.mSequence);		
		// The check byte covers header bytes 0..7 only, not the payload.
		byte[] crcbytes = new byte[8];	
		System.arraycopy(frame, 0, crcbytes, 0, 8);		
		off = StackWriter.WriteUint8(frame, off, getcrc(crcbytes));
		off = StackWriter.WriteByteArray(frame, off, mContent);
		return frame;
	}
	
	public void setAction(String action){
		this.mAction = action;
	}
	public String getCmdAction(){
		return this.mAction;
	}
	
	public byte[] getFrameContent(){
		return mContent;
	}
	
	public int  getcrc(byte []content){
		int crc16 =0;
		for(int i=0,len=content.length;i<len;i++){
			// Plain XOR of all bytes; bytes are sign-extended first, so the result stays within
			// -128..127.
			crc16 = crc16 ^ content[i];
		}		
		DebugInfo.PrintMessage("TAG", "crc16="+crc16+"crc16hex="+Integer.toHexString(crc16));		
		return crc16;
	}

}
