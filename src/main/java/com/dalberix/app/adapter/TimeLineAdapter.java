/*
 * Renders a timeline list where each row is one TimeLineItem. A row has a header with its
 * formatted start time and, below it, one inflated sub-row per LineData entry showing an activity
 * icon, distance, calories and minutes. Row views are recycled through a ViewHodler tag, but the
 * sub-rows are rebuilt inside the cached LinearLayout on every bind. notifyDataSource swaps the
 * backing list and triggers a redraw.
 */
package com.dalberix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalberix.app.ContextUtils;
import com.dalberix.digicaremobile.R;
import com.dalberix.model.TimeLineItem;
import com.dalberix.util.DebugInfo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimeLineAdapter extends BaseAdapter
{

    private Context mContext;
    private List<TimeLineItem> mLines;

    public TimeLineAdapter (Context pContext, List<TimeLineItem> pXCom)
    {
        this.mContext = pContext;
        this.mLines = pXCom;
    }

    @Override
    public int getCount ()
    {
        return mLines.size();
    }

    public void notifyDataSource (List<TimeLineItem> list)
    {
        mLines = list;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem (int position)
    {
        return mLines.get(position);
    }

    @Override
    public long getItemId (int position)
    {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        ViewHodler newview;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.timeline_item_new, null);

            newview = new ViewHodler();
            newview.mSubviewcontainer = (LinearLayout) convertView.findViewById(R.id.subview_container);
            newview.tv_time = (TextView) convertView.findViewById(R.id.item_time);

            convertView.setTag(newview);
        } else
        {
            newview = (ViewHodler) convertView.getTag();
        }

        TimeLineItem timeline = mLines.get(position);

        List<TimeLineItem.LineData> data = timeline.getmLineDatas();

        // The start time is in seconds, so it is scaled by 1000 to milliseconds and formatted as
        // year-month-day hour:minute in the default time zone. The resulting string is then passed
        // with the context to ContextUtils.formatDateTime for display.
        newview.tv_time.setText(ContextUtils.formatDateTime(new SimpleDateFormat(
                "yyyy-MM-dd HH:mm").format(new Date(timeline.getStarttime() * 1000l)),
                mContext));

        int size = data.size();

        // A recycled row still holds the sub-rows of the item it showed before. Clearing them
        // first keeps entries from piling up across binds.
        newview.mSubviewcontainer.removeAllViews();

        DebugInfo.PrintMessage("data size-->" + size);

        for (int i = 0; i < size; i++)
        {
            View subview = LayoutInflater.from(mContext).inflate(R.layout.timeline_item_subitem, null);

            TimeLineItem.LineData ld = data.get(i);

            // Type 1 shows the running icon and 3 the cycling icon, while 0 or any other value
            // keeps the walking icon.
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

            ImageView miv = (ImageView) subview.findViewById(R.id.item_type_image);

            miv.setImageResource(iconRes);

            double d;

            // The raw distance is divided by 10000 and rounded half up to two decimals, e.g. 12345
            // becomes 1.2345 and then 1.23.
            d = ld.mDistance / 10000.0;

            BigDecimal b = BigDecimal.valueOf(d);

            double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            DebugInfo.PrintMessage("distanc==" + ld.mDistance);

            TextView distance = (TextView) subview.findViewById(R.id.item_distance);

            distance.setText("" + f1);

            // Calories are stored in hundredths, so 2567 becomes 25.67. Here the BigDecimal is
            // built from the double's exact binary value, not its decimal string, before rounding.
            d = ld.mCal / 100.0;

            b = new BigDecimal(d);

            f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            TextView cal = (TextView) subview.findViewById(R.id.item_caloris);

            cal.setText("" + f1);

            TextView times = (TextView) subview.findViewById(R.id.item_mins);

            times.setText("" + ld.mSeconds / 60);

            newview.mSubviewcontainer.addView(subview, i);
        }

        return convertView;
    }

    public class ViewHodler
    {

        public LinearLayout mSubviewcontainer;
        public TextView tv_time;
    }

}
