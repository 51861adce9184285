/*
 * Downloads one URL to mSaveDir/mFileName with a GET and reports to mHandler. It sends MSG_DOWNING
 * with "progress", MSG_DOWNCOMPLETE with "savepath", or MSG_DOWNEXCEPTION on an I/O error. run is
 * the thread entry point and calls downloadFile. A file with the same name is deleted before the
 * download starts, and the public mDownFlag lets another thread stop the read loop.
 */
package com.dalberix.libs.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalberix.util.DebugInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpStatus;

public class DownloadFile implements Runnable 
{
	private Handler mHandler;
	private String mFileName;
	private String mSaveDir;
	private String mDownurl;
	private static final String TAG = "DowningFile";
	/**
	 * True only while the read loop runs. It is set false on completion, on failure and on exit,
	 * or by a caller to stop early. An early stop leaves a partial file and sends no completion
	 * message.
	 */
	public boolean mDownFlag;
	public static final int MSG_DOWNING = 1;
	public static final int MSG_DOWNCOMPLETE = 2;
	public static final int MSG_DOWNEXCEPTION = 3;
	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}
	public DownloadFile(Handler handler,String filename,String savedir,String downurl)
	{
		mHandler = handler;
		mFileName = filename;
		mSaveDir = savedir;
		mDownurl = downurl;
	}

	/**
	 * Returns the Content-Length from the response (-1 when none is sent), not the bytes written.
	 * It returns 0 for a non-200 status, a null stream, or an IOException raised before the
	 * headers arrive.
	 */
	public long downloadFile()
	{
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		File filedir = new File(mSaveDir);
		long downloadedsize=0;
		long filesize=0;
		if (!filedir.exists())
		{
			filedir.mkdirs();
		}
		File file = new File(filedir.getAbsoluteFile(),mFileName);
		String filepath=file.getPath();
		if (file.exists())
		{
			file.delete();
		}
	
		try
		{
			URL url = new URL(mDownurl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			// 60 * 100 gives a connect timeout of 6000 milliseconds.
			connection.setConnectTimeout(60 * 100);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Accept-Language", "zh-CN");
			connection.setRequestProperty("Referer", mDownurl);
			connection.setRequestProperty("Charset", "utf-8");
			connection
					.setRequestProperty(
							"User-Agent",
							"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			connection.connect();
			DebugInfo.PrintMessage("conn.getResponseCode()"+connection.getResponseCode());
			if (connection.getResponseCode() == HttpStatus.SC_OK)
			{
				filesize = connection.getContentLength();
				// A zero length returns before any file is created, and no message is sent.
				if (filesize == 0)
				{
					return filesize;
				}
				inputStream = connection.getInputStream();
				if (inputStream==null)
				{
					return 0;
				}
				fileOutputStream = new FileOutputStream(file);
				int current;
				byte buffer[] = new byte[1024 * 10];
				int downpercent;
				mDownFlag=true;

				// The read runs before the flag is checked, so a chunk read after mDownFlag has
				// turned false is not written.
				while (((current = inputStream.read(buffer)) > 0)&&mDownFlag)
				{
					fileOutputStream.write(buffer, 0, current);
					downloadedsize += current;
					fileOutputStream.flush();
					// Example: with filesize 20480, one 10240-byte read makes downloadedsize
					// 10240, giving 50. With no Content-Length (-1) the percent stays 0.
					downpercent = filesize < 0 ? 0 : (int) ((downloadedsize * 100) / filesize);
					// With a known length, MSG_DOWNCOMPLETE is sent when the percent reaches exactly 100.
					// It carries the saved path under "savepath", and no progress message follows
					// it.
					if ( downpercent==100)
					{
						Message msg = new Message();
						msg.what= MSG_DOWNCOMPLETE;
						Bundle bun = new Bundle();

						String savepath=file.getPath();
						bun.putString("savepath", savepath);
						msg.setData(bun);
						mHandler.sendMessage(msg);

						mDownFlag=false;
					}
					if (mDownFlag)
					{
						publishProgress(downpercent);
					}
				}
				if (mDownFlag && filesize < 0)
				{
					// With no Content-Length the download is complete once the stream ends.
					Message msg = mHandler.obtainMessage(MSG_DOWNCOMPLETE);
					msg.getData().putString("savepath", file.getPath());
					mHandler.sendMessage(msg);
				}
				DebugInfo.PrintMessage("downloadedsize-->"+downloadedsize);

			}
			else
			{
				mDownFlag=false;
				return filesize;
			}

		} catch (IOException e)
		{
			// The partial file is removed before MSG_DOWNEXCEPTION is sent, so a receiver never
			// finds half a file at the path.
			deleteDownloadingFile(filepath);
			mDownFlag=false;
			
			mHandler.obtainMessage(MSG_DOWNEXCEPTION).sendToTarget();
			e.printStackTrace();
		} finally
		{
			// Runs on every exit, including the early returns, so mDownFlag is false and both
			// opened streams are closed whenever downloadFile returns.
			mDownFlag=false;
			try
			{
				
				if (inputStream!=null)
				{
					inputStream.close();
				}
				if (fileOutputStream!=null)
				{
					fileOutputStream.close();
				}
				
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return filesize;
	}

	@Override
	public void run()
	{
		long downloadsize=downloadFile();
		
		DebugInfo.PrintMessage("download size-->"+downloadsize);
	
	}
	/**
	 * Posts MSG_DOWNING with the percent under "progress". It is called from the download thread
	 * only while mDownFlag is true.
	 */
	public void publishProgress(int progress)
	{
	
		Message msg = new Message();
		msg.what= MSG_DOWNING;
		Bundle bun = new Bundle();
		bun.putInt("progress", progress);
		msg.setData(bun);
		mHandler.sendMessage(msg);
	}
	/**
	 * A null or empty path is ignored, and the file is deleted without first checking that it
	 * exists.
	 */
	public void deleteDownloadingFile(String filepath)
	{
		Log.d(TAG,"\u6587\u4ef6\u5df2\u7ecf\u5220\u9664....");
		File file;
		if (filepath==null||filepath.length()==0)
		{
			return;
		}
		file=new File(filepath);
		if(file!=null)
		{
		file.delete();
		}
	}

}
