/*
 * Backs a two-level expandable timeline. Each group is a TimeLineItem shown as its year plus a
 * start-to-stop time span. Each child is one of that item's LineData entries, shown as a time of
 * day, activity icon, distance, calories and minutes. Counts and lookups read straight from the
 * list passed in, with positions as ids. Both levels cache their widgets in a holder stored as the
 * view's tag.
 */
package com.dalberix.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalberix.digicaremobile.R;
import com.dalberix.model.TimeLineItem;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeLineExpandAdapter extends BaseExpandableListAdapter
{
    private List<TimeLineItem> oneList;
    /**
     * getGroupView overwrites this with the line data of whichever group was bound last, so it
     * follows draw order rather than any fixed position.
     */
    private List<TimeLineItem.LineData> twoData = new ArrayList<TimeLineItem.LineData>();
    private Context context;
    /**
     * Like twoData, these two fields hold the start and stop seconds of the group bound most
     * recently.
     */
    private long times;
    private long stopTimes;
    private LayoutInflater inflater = null;

    public TimeLineExpandAdapter (Context context, List<TimeLineItem> oneList)
    {
        this.oneList = oneList;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild (int groupPosition, int childPosition)
    {
        return oneList.get(groupPosition).getmLineDatas().get(childPosition);
    }

    @Override
    public long getChildId (int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public int getChildrenCount (int groupPosition)
    {
        // A group whose line data is null reports zero children, so the list never asks getChild
        // or getChildView to index into a null list.
        return oneList.get(groupPosition).getmLineDatas() == null ? 0 : oneList
                .get(groupPosition).getmLineDatas().size();
    }

    @Override
    public Object getGroup (int groupPosition)
    {
        return oneList.get(groupPosition);
    }

    @Override
    public int getGroupCount ()
    {
        return oneList.size();
    }

    @Override
    public long getGroupId (int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView (int groupPosition, boolean isExpanded,
                              View convertView, ViewGroup parent)
    {
        // A holder is created up front, but the view's tag replaces it whenever a view is
        // recycled, so only the inflate branch keeps this instance.
        GroupViewHolder groupView = new GroupViewHolder();

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.timeline_layout_one, null);
            groupView.group_date = (TextView) convertView.findViewById(R.id.timeline_one_date);
            groupView.group_time = (TextView) convertView.findViewById(R.id.timeline_one_time);
            convertView.setTag(groupView);
        } else
        {
            groupView = (GroupViewHolder) convertView.getTag();
        }
        TimeLineItem timeline = oneList.get(groupPosition);
        twoData = timeline.getmLineDatas();

        // 开始时间
        times = timeline.getStarttime();

        // 结束时间
        stopTimes = timeline.getStopTime();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeline.getStarttime() * 1000l));

        // Only the year of the start time goes into the date field; month, day and clock times go
        // into the second field.
        int dateTime = calendar.get(Calendar.YEAR);

        groupView.group_date.setText(dateTime + "");

        // Only the start carries month and day, giving MM-dd HH:mm-HH:mm. A stop on a later day
        // still shows just its clock time.
        groupView.group_time.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(timeline.getStarttime() * 1000l)) + "-"
                + new SimpleDateFormat("HH:mm").format(new Date(timeline.getStopTime() * 1000l)));

        return convertView;
    }

    @Override
    public View getChildView (int groupPosition, int childPosition,
                              boolean isLastChild, View view, ViewGroup parent)
    {
        ChildViewHolder childView = new ChildViewHolder();

        if (view == null)
        {
            view = inflater.inflate(R.layout.timeline_layout_two, null);

            childView.child_date = (TextView) view.findViewById(R.id.timeline_two_date);
            childView.child_mImage = (ImageView) view.findViewById(R.id.timeline_two_type_image);
            childView.child_mSeconds = (TextView) view.findViewById(R.id.timeline_two_mseconds);
            childView.child_mCal = (TextView) view.findViewById(R.id.timeline_two_mcals);
            childView.child_mDistance = (TextView) view.findViewById(R.id.timeline_two_mdistances);
            view.setTag(childView);

        } else
        {
            childView = (ChildViewHolder) view.getTag();
        }

        Log.i("linedata", "mCal="
                + oneList.get(groupPosition).getmLineDatas().get(childPosition).mCal);

        // 运动组件 type distance cal time
        TimeLineItem.LineData ld = oneList.get(groupPosition).getmLineDatas().get(childPosition);

        int iconRes = R.drawable.walking;

        if (ld.mType == 1)
        {
            iconRes = R.drawable.runing;
        }

        if (ld.mType == 0)
        {
            iconRes = R.drawable.walking;
        }
        if (ld.mType == 3)
        {
            iconRes = R.drawable.cycling;
        }

        // 设置组件运动时间
        String timeStr = new SimpleDateFormat("MM-dd HH:mm").format(new Date(ld.dataTime * 1000l));
        // Cuts the formatted string at its space, dropping the MM-dd part. The result starts with
        // that space followed by HH:mm.
        String timeSp = timeStr.substring(timeStr.indexOf(" "), timeStr.length());
        childView.child_date.setText(timeSp + " ");
        // 设置组件运动类型
        childView.child_mImage.setImageResource(iconRes);
        // 设置组件运动里程
        double d = ld.mDistance / 10000.0;
        // The distance is divided by 10000 and rounded half up to two places, e.g. 20550 gives
        // 2.055 and then 2.06.
        BigDecimal b = BigDecimal.valueOf(d);
        double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        childView.child_mDistance.setText(f1 + "");

        // 设置组件运动卡路里
        d = ld.mCal / 100.0;
        // Calories come in hundredths, so 4250 gives 42.5. This BigDecimal starts from the
        // double's exact binary value before rounding to two places.
        b = new BigDecimal(d);
        f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        childView.child_mCal.setText(f1 + "");

        // 设置组件运动时长(分钟)
        childView.child_mSeconds.setText("" + ld.mSeconds / 60);
        return view;
    }

    @Override
    public boolean hasStableIds ()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable (int groupPosition, int childPosition)
    {
        // Returning false marks every child row as not selectable.
        return false;
    }

    private class GroupViewHolder
    {
        public TextView group_date;
        public TextView group_time;
    }

    private class ChildViewHolder
    {
        public TextView child_date;
        public ImageView child_mImage;
        public TextView child_mSeconds;
        public TextView child_mCal;
        public TextView child_mDistance;
    }

}
