/*
 * Turns a list of MotionData into one LineData row each for a timeline and adds their durations
 * into duration_sum. Start and stop times are held only through their setters.
 */
package com.dalberix.model;

import android.util.Log;

import com.dalberix.util.DebugInfo;

import java.util.ArrayList;
import java.util.List;

public class TimeLineItem
{
    private List<LineData> mLineDatas;
    private long starttime;
    private long stopTime;
    private long duration_sum = 0;

    public TimeLineItem()
    {
        super();
    }

    public List<LineData> getmLineDatas()
    {
        return mLineDatas;
    }

    public void setmLineDatas(List<LineData> mLineDatas)
    {
        this.mLineDatas = mLineDatas;
    }

    public long getStarttime()
    {
        return starttime;
    }

    public void setStarttime(long starttime)
    {
        this.starttime = starttime;
    }

    public long getDuration_sum()
    {
        return duration_sum;
    }

    public void setDuration_sum(long duration_sum)
    {
        this.duration_sum = duration_sum;
    }

    /**
     * Returns the same running total as getDuration_sum.
     */
    public long getDuration()
    {
        return duration_sum;
    }

    /**
     * A null or empty list returns null. Rows follow input order, and only types 0, 1 and 3 copy
     * calories, distance, seconds and timestamp. Any other type still adds a row with mType -1 and
     * zero values. duration_sum is never reset, so two calls over durations 30 and 60 leave it at
     * 180.
     */
    public List<LineData> parseLineData(List<MotionData> mds)
    {
        if ((mds == null) || (mds.size() == 0))
            return null;
        List<LineData> linedatas = new ArrayList<>();
        for (int i = 0; i < mds.size(); i++)
        {
            LineData linedata = new LineData();
            MotionData motion = mds.get(i);
            int type = motion.getType();
            if((type==1)||(type==0)||(type==3)){
	            linedata.mCal+=motion.getCaloris();
	            linedata.mType=type;
	            linedata.mDistance+=motion.getDistance();
	            linedata.mSeconds+=motion.getDuration();
	            linedata.dataTime=motion.getTimestamp();
	            duration_sum+=motion.getDuration();
            }
            if (linedata != null)
                linedatas.add(linedata);
            Log.i("cal1", "cal="+linedata.mCal+",distance="+linedata.mDistance+",seconds="+linedata.mSeconds);
        }       
        DebugInfo.PrintMessage("linedatas.size-->" + linedatas.size());
        return linedatas;
    }

    public long getStopTime()
    {
        return stopTime;
    }

    public void setStopTime(long stopTime)
    {
        this.stopTime = stopTime;
    }

    /**
     * LineData is an inner, non-static class, so it can be created only through a TimeLineItem
     * instance, and an mType of -1 marks a row whose motion type was skipped.
     */
    public class LineData
    {
        public int mType = -1;
        public int mSeconds = 0;
        public int mCal = 0;
        public int mDistance = 0;
        public long dataTime = 0;
    }
}
