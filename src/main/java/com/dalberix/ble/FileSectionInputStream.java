/*
 * Reads the whole input into mContent once, when the object is built, and then serves it by index.
 * Each getnextSectionByteArray call copies the section at mCurrentSection and advances the index.
 * After the last full section, the call returns the remainder through getLeftBytes. The time
 * fields only pace and log that sequence. mSections and mLeftLen always derive from mFilelen and
 * mSectionLen, so every place that sets one of those recomputes both.
 */
package com.dalberix.ble;

import android.util.Log;

import com.dalberix.util.DebugInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds a whole stream in memory and hands it out in fixed-size sections, then the remainder. With
 * 1010 bytes and a section length of 20, there are 50 sections and 10 bytes left over.
 */
public class FileSectionInputStream
{
	private InputStream mFileStream = null;
	private int mFilelen = 0;
	private int mSections = 0;
	private int mSectionLen = 0;
	private int mLeftLen = 0;
	/**
	 * Index of the next section; only getnextSectionByteArray advances it, and it stops at
	 * mSections.
	 */
	private int mCurrentSection = 0;
	private byte[] mContent = null;
	private long pre_time;
	private long curr_time;
	private long flag;
	private long time_all;
	private long count = 0;
	
	/**
	 * paras:
	 * file
	 * sectionlen					获取最后一个分区的数据时，如果最后剩余数据小于一个区大小，必须用另一个函数			
	 * */
	public FileSectionInputStream(File file,int sectionlen)
	{
		try {
			mFileStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A file that cannot be opened reads as empty, so getLenInBytes() gives 0.
			mFileStream = new ByteArrayInputStream(new byte[0]);
		}
		try {
			// The length comes from available(), and the content from a single read call.
			mFilelen = mFileStream.available();
		} catch (IOException e1) {
			// If available() throws, mFilelen stays 0 and the content is empty.
			e1.printStackTrace();
		}
		this.mContent = new byte[this.mFilelen];
		
		try {
			mFileStream.read(mContent);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		this.mSectionLen = sectionlen;	
		// sectionlen must not be zero, or the division throws ArithmeticException.
		this.mSections = this.mFilelen/this.mSectionLen;
		this.mLeftLen = this.mFilelen%this.mSectionLen;
	}
	
	public FileSectionInputStream(InputStream filestream,int sectionlen )
	{
		// The stream is kept open here; close() closes it.
		this.mFileStream = filestream;
		try {
			// available() may be only an estimate and one read may return fewer bytes, so the
			// stream is read to its end.
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = mFileStream.read(buffer)) > 0; )
				all.write(buffer, 0, n);
			mContent = all.toByteArray();
			mFilelen = mContent.length;
		} catch (IOException e) {
			// If a read throws, mContent stays null and mFilelen stays 0.
			e.printStackTrace();
		}
		
		this.mSectionLen = sectionlen;	
		// 45 bytes in 20-byte sections give 2 sections and 5 bytes left over.
		this.mSections = this.mFilelen/this.mSectionLen;
		this.mLeftLen = this.mFilelen%this.mSectionLen;
	}
	
	/**
	 * Once the full sections are used up, a call returns the remainder. The remainder is an empty
	 * array when the length divides evenly.
	 */
	public byte[]  getnextSectionByteArray()
	{
		byte[] res = new byte[this.mSectionLen];
		// For 1010 bytes in 20-byte sections, calls 1 to 50 return sections 0 to 49 and call 51
		// returns the last 10 bytes. That branch leaves mCurrentSection as it is, so later calls
		// return the remainder again; callers stop by counting bytes, as DfuService does.
		if(this.mCurrentSection == this.mSections)
		{
			res = getLeftBytes();
		}
		else if(this.mCurrentSection > this.mSections)
		{
			// Reached only when mCurrentSection is past mSections, as after setSectionLen lowers
			// mSections.
			res = null;
		}
		else
		{
			// The first section waits 1.5 s and resets the timing counters. Each later section
			// waits 3 ms.
			if(this.mCurrentSection<1)
			{
				try{
					Thread.sleep(1500);
				}
				catch (InterruptedException e){
					e.printStackTrace();
				}
				count = 0;
				flag = 0;
				time_all = 0;
				pre_time = System.currentTimeMillis();
			}
			else
			{
				curr_time = System.currentTimeMillis();
				
				try{
					Thread.sleep(3);
				}catch (InterruptedException e){
					e.printStackTrace();
				}
				
				// count is still 0 at section 1, so logging starts at section 2 and the division
				// never meets 0.
				if(count>0)
				{
					Log.d("DFUSERVICE", "curr_time-pre_time="+(curr_time-pre_time)+" flag="+flag+" vv = "+time_all/(count));
				}
				count++;
				flag = 0;
				pre_time = curr_time;
			}
			
			System.arraycopy(mContent, this.mSectionLen*this.mCurrentSection, res, 0, this.mSectionLen);
			res = getCurrentsection(mCurrentSection);
			// Advanced after the copy because getCurrentsection reads mCurrentSection: section 3
			// of 20 bytes is bytes 60 to 79.
			this.mCurrentSection++;
		}
		return res;
	}
	
	public byte[] getLeftBytes()
	{
		// When called from getnextSectionByteArray, the offset is mSections*mSectionLen, e.g.
		// 50*20 = 1000, giving bytes 1000 to 1009; with no remainder the array is empty.
		byte[] res = new byte[this.mLeftLen];
		Log.d("DFUSERVICE","mFileLen-->"+this.mFilelen+"mCurrentSection-->" + this.mCurrentSection+ "currentLen-->" + this.mLeftLen);
		Log.d("DFUSERVICE","mSections-->"+this.mSections);
		System.arraycopy(mContent, this.mSectionLen*this.mCurrentSection, res, 0, this.mLeftLen);
		return res;
	}
	
	public byte[] getCurrentsection(int section)
	{
		byte[] res = new byte[mSectionLen];
		System.arraycopy(mContent, this.mSectionLen*this.mCurrentSection, res, 0, this.mSectionLen);
		return res;
	}
	
	public void close()
	{
		if(this.mFileStream != null)
		{
			try{
				// The counts go to 0 while mContent keeps its bytes.
				mFilelen = 0;
				mSections = 0;
				mSectionLen = 0;
				mLeftLen = 0;
				mCurrentSection = 0;
				mFileStream.close();
			}catch (IOException e){
				e.printStackTrace();
			}
			finally{
				try{
					mFileStream.close();
					mFileStream = null;
				}catch (IOException e)
				{
					e.printStackTrace();
				}
			}	
		}	
	}
	
	/**
	 * mSections and mLeftLen are recomputed for the new length.
	 */
	public void setSectionLen(int sectinLen)
	{
		// A zero length throws ArithmeticException. mCurrentSection is kept, so after index 10 a
		// new length of 40 puts the next section at byte 400.
		mSectionLen =  sectinLen;
		mSections = mFilelen / mSectionLen;
		mLeftLen = mFilelen % mSectionLen;
	}
	
	public int getSections()
	{
		return this.mSections;
	}
	
	public int getLenInBytes()
	{
		return this.mFilelen;
	}
	

	
	/**
	 * XOR of all bytes. Bytes are sign-extended, so {0x01, 0x02} gives 3 and {0x80} gives -128.
	 */
	public int getcrc16(byte[] content)
	{
		// The result stays within -128 to 127, because sign-extended bytes share their upper bits
		// and XOR keeps those bits equal; for example 0x01 ^ 0x80 gives -127.
		int crc16 = 0;
		int len = content.length;
		for(int i = 0;i<len;i++ )
		{
			crc16 = crc16^content[i];
		}
		DebugInfo.PrintMessage("TAG", "crc16="+crc16);
		DebugInfo.PrintMessage("TAG", "crc16hex="+Integer.toHexString(crc16));
		return crc16;
	}
}
