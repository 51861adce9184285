/*
 * Shows the signed-in user's daily sleep and step progress on the home screen and keeps the stored
 * goal records for today in step with it. Totals for a day are read from the local database
 * through DiDBFunctions, turned into goal percentages, hours and minutes, and points by
 * setProgressText, and written back as today's progress rows by fixTodayProgress. The same refresh
 * sequence of totals, today's rows and summary counts runs on resume, after a successful sync
 * broadcast, and when goals change. onRequestData instead pulls a 24-hour window from the server
 * and feeds the parsed records through the same display path. The sleep and sports cards open
 * their detail activities.
 */
package com.dalberix.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalberix.activity.SleepActivity;
import com.dalberix.activity.StepActivity;
import com.dalberix.app.DigiService;
import com.dalberix.app.adapter.SportDataAdapter;
import com.dalberix.app.adapter.TimeLineAdapter;
import com.dalberix.db.DiDBFunctions;
import com.dalberix.digicaremobile.R;
import com.dalberix.libs.http.AbsResponseHandler;
import com.dalberix.libs.http.BaseRequestListener;
import com.dalberix.libs.http.IHttpRequest;
import com.dalberix.libs.http.SyncHttpRequest;
import com.dalberix.libs.http.UrlConnectionRequest;
import com.dalberix.model.BestSportData;
import com.dalberix.model.GoalsProgress;
import com.dalberix.model.MotionData;
import com.dalberix.model.TimeLineItem;
import com.dalberix.util.DebugInfo;
import com.dalberix.util.T;
import com.dalberix.views.SportHistoryView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects mApp, mService and mCallback from BaseMainFragment; every database read is keyed by the
 * cached user's id, so a cached user must exist before any refresh runs.
 */
public class HomeMainFragment extends BaseMainFragment
{
    private View mLayout_Sleep;
    private View mLayout_Sports;
    private TextView mTextSleep;
    private TextView mTextSports;
    private SportHistoryView mhistoryView;
    private TextView mContinuCount;
    private TextView mMaxPoint;
    private TextView mGoalsCount;
    private TimeLineAdapter mAdapter;
    /**
     * Replaced wholesale by each server reply in onRequestData rather than merged.
     */
    private List<TimeLineItem> mTimeLineItems;
    private static List<BestSportData> sportDatas;
    private TextView mT_sleep_hour;
    private TextView mT_sleep_mins;
    private TextView mT_Steps;

    private Calendar mCurrentDate;
    private SportDataAdapter mSportAdapter;
    private static long requestTimes = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_main_content, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mTextSleep = (TextView) view.findViewById(R.id.sleep_progress);
        mTextSports = (TextView) view.findViewById(R.id.sport_progress);
        mT_sleep_hour = (TextView) view.findViewById(R.id.sleep_hour);
        mT_sleep_mins = (TextView) view.findViewById(R.id.sleep_mins);
        mT_Steps = (TextView) view.findViewById(R.id.sport_steps);
        
        mLayout_Sleep = view.findViewById(R.id.frag_main_sleep);
        mLayout_Sleep.setOnClickListener(new ItemClick());
        mLayout_Sports = view.findViewById(R.id.frag_main_sports);
        mLayout_Sports.setOnClickListener(new ItemClick());
        mhistoryView = (SportHistoryView) view.findViewById(R.id.sport_history_view);
        mContinuCount = (TextView) view.findViewById(R.id.continu_touch);
        mMaxPoint = (TextView) view.findViewById(R.id.max_point);
        mGoalsCount = (TextView) view.findViewById(R.id.goals_touch_count);
        mCurrentDate = Calendar.getInstance();

        initSport();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds the fragment and injects the callback and service directly into inherited fields
     * instead of passing them through arguments.
     */
    public static HomeMainFragment getInstance(MenuOptions callback, DigiService mService)
    {
        HomeMainFragment menu = new HomeMainFragment();
        menu.mService = mService;
        menu.mCallback = callback;

        return menu;
    }

    private void initSport()
    {
    }

    /**
     * Reads the totals for the current moment first, then rewrites today's stored progress rows,
     * then fills the summary counts.
     */
    @Override
    public void onResume()
    {
        initSport();
        updateGoalsProgress(new Date());
        fixTodayProgress();
        updateGoalsInfo();

        super.onResume();
    }

    @Override
    protected int getTitleResId() { return R.string.title_band; }

    /**
     * Compares the given day with today field by field. Every branch that matches passes the same
     * date to updateGoalsProgress. A date earlier in the current month or in another year
     * refreshes the cards. A later day of this month, or another month of this year, falls through
     * every branch and leaves the cards unchanged.
     */
    public void initDateSpace(Calendar calendar)
    {
        Calendar cal = Calendar.getInstance();
        int yearmargin = cal.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
        int monthmargin = cal.get(Calendar.MONTH) - calendar.get(Calendar.MONTH);
        int daymargin = cal.get(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH);

        // 同一天
        if (yearmargin == 0 && monthmargin == 0 && daymargin == 0) {
            updateGoalsProgress(calendar.getTime());
        } else if (yearmargin == 0 && monthmargin == 0 && daymargin == 1) {
            // 昨天

            updateGoalsProgress(calendar.getTime());
        } else if (yearmargin == 0 && monthmargin == 0 && daymargin == 2) {
            // 前天

            updateGoalsProgress(calendar.getTime());
        } else if (yearmargin == 0 && monthmargin == 0 && daymargin > 2) {
            // 二天前

            updateGoalsProgress(calendar.getTime());
        } else if (yearmargin != 0) {

            updateGoalsProgress(calendar.getTime());

        }

    }

    /**
     * Reads one day's sleep total and step count from the database and hands both to
     * setProgressText.
     */
    private void updateGoalsProgress(Date date)
    {

        long sleepTimes = DiDBFunctions.getSleepTotaltime(getActivity(), date, mApp.getCacheUser().getUserid());
        long steps = DiDBFunctions.getSportsSteps(getActivity(), date, mApp.getCacheUser().getUserid());
        setProgressText(sleepTimes, steps);
    }

    /**
     * Saves today's progress as two rows dated at local midnight: type 5 holds sleep minutes
     * against the sleep goal, and type 0 holds points against the point goal.
     */
    private void fixTodayProgress()
    {

        // The totals are queried with the current instant; only afterwards is the calendar cut
        // back to midnight for the row date.
        Calendar now = Calendar.getInstance();
        Date date = now.getTime();
        long sleepTimes = DiDBFunctions.getSleepTotaltime(getActivity(), date, mApp.getCacheUser().getUserid());
        long steps = DiDBFunctions.getSportsSteps(getActivity(), date, mApp.getCacheUser().getUserid());

        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        GoalsProgress upDatePro = new GoalsProgress();
        long datetime = now.getTime().getTime();

        // update sleep goals.
        upDatePro.goals = DiDBFunctions.getSleepGoals(getActivity(), mApp.getCacheUser().getUserid());
        upDatePro.mType = 5;
        // Seconds to whole minutes, for example 27000 seconds of sleep is stored as 450.
        upDatePro.progress = (int) (sleepTimes / 60);
        upDatePro.date = datetime;

        DiDBFunctions.insertOrFixProgress(getActivity(), upDatePro, mApp.getCacheUser().getUserid());

        // update point goals.

        upDatePro = new GoalsProgress();
        upDatePro.goals = DiDBFunctions.getPointGoals(getActivity(), mApp.getCacheUser().getUserid());
        upDatePro.mType = 0;
        // Ten steps make one point, so 2345 steps store 234, matching the points shown by
        // setProgressText.
        upDatePro.progress = (int) (steps / 10);
        upDatePro.date = datetime;

        DebugInfo.PrintMessage("print points --->" + steps);

        DiDBFunctions.insertOrFixProgress(getActivity(), upDatePro, mApp.getCacheUser().getUserid());

    }

    /**
     * Posts the user id and a one-day range in epoch seconds, ending at the given date, and parses
     * the reply on the listener.
     */
    public void onRequestData(Date date)
    {
        IHttpRequest httprequest = new UrlConnectionRequest(new BaseRequestListener(new AbsResponseHandler()
        {
            @Override
            public void parseResult(String result)
            {
                List<MotionData> mds = TimeLineFragment.parseResult(result);
                Progress p = getProgress(mds);
                // An empty or missing record list yields null, so the cards keep their previous
                // values.
                if (p != null)
                    setProgressText(p.sleeptime, p.stepscount);

                mTimeLineItems = TimeLineFragment.parseTimeline(mds);
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();

            }

            @Override
            public void onFailed(int code, String result)
            {
                T.showShort(getActivity(), result);
            }

        }));

        Map<String, String> paramsmap = new HashMap<String, String>();
        long stoptime = date.getTime() / 1000;
        // The start is exactly 86400 seconds before the end, for example an end of 1000086400
        // gives a start of 1000000000.
        long starttime = date.getTime() / 1000 - 24 * 3600;
        paramsmap.put("user_id", mApp.getCacheUser().getUserid());
        paramsmap.put("start_time", starttime + "");
        paramsmap.put("end_time", stoptime + "");

        String weburl = "https://api.band-service.example/sport/sync";
        SyncHttpRequest syncrequest = new SyncHttpRequest(httprequest, weburl, paramsmap, "POST");
        syncrequest.start();
    }

    /**
     * Sums the durations of records of type 5 as sleep and the step counts of every other record;
     * returns null for a null or empty list.
     */
    private Progress getProgress(List<MotionData> mds)
    {
        if (mds == null || mds.size() == 0)
            return null;

        Progress progress = new Progress();
        for (int i = 0; i < mds.size(); i++)
        {
            MotionData md = mds.get(i);

            // type 5 is sleep, everything else counts as steps
            if (md.getType() == 5)
            {
                progress.sleeptime += md.getDuration();
            } else
            {
                progress.stepscount += md.getSteps();
            }

        }

        return progress;
    }

    private class Progress
    {
        public long sleeptime;
        public long stepscount;
    }

    /**
     * Fills both cards. The sports figure is 100 times points over the point goal and the sleep
     * figure is the sleep minutes as a share of the goal minutes. Hours and minutes come from the
     * sleep total in seconds, and the points come from steps divided by ten.
     */
    private void setProgressText(long sleep, long steps)
    {

        int pointgoals = DiDBFunctions.getPointGoals(getActivity(), mApp.getCacheUser().getUserid());
        DebugInfo.PrintMessage("TAG", "steps==" + steps + "\n pointgoals=" + pointgoals);

        // A zero goal would divide by zero, so 1000 points is used instead, and for sleep 480
        // minutes.
        if (pointgoals == 0)
        {
            pointgoals = 1000; // default goals.
        }
        // The expression is computed in long arithmetic before it becomes a double. For 2345 steps
        // and a goal of 1000 it gives 10*2345/1000 = 23, shown as 23.0.
        double percent = (10 * steps / pointgoals);
        DebugInfo.PrintMessage("TAG", "percent==" + percent + "\n");
        mTextSports.setText(getDoubleNumber(percent) + "");

        int sleepgoals = DiDBFunctions.getSleepGoals(getActivity(), mApp.getCacheUser().getUserid());
        DebugInfo.PrintMessage("TAG", "sleepgoals==" + sleepgoals + "\n");
        int sleeptime = (int) sleep;
        if (sleepgoals == 0)
        {
            sleepgoals = 8 * 60;
        }
        // Multiplying by 10/6 turns seconds into percent of a goal in minutes. For example 27000
        // seconds with a 480-minute goal gives 45000/480 = 93.75, shown as 93.8.
        percent = (double) (10 * sleep / 6) / sleepgoals;
        mTextSleep.setText(getDoubleNumber(percent) + "");
        // 27000 seconds splits into 7 hours and (27000 % 3600)/60 = 30 minutes.
        int hour = sleeptime / 3600;
        int mins = (sleeptime % 3600) / 60;

        mT_sleep_hour.setText(hour + "");
        mT_sleep_mins.setText(mins + "");

        int points = (int) (steps / 10);

        DebugInfo.PrintMessage("TAG", "points==" + points + "\n");

        mT_Steps.setText(points + "");

    }

    /**
     * Refreshes only for the sync-success action, and only when its "flag" extra is true; a
     * missing extra counts as false.
     */
    @Override
    public void handleAction(String action, Intent intent)
    {
        super.handleAction(action, intent);
        if (action.equals("com.dalberix.broadcast.syncdata.sucess"))
        {
            boolean flag = intent.getBooleanExtra("flag", false);
            if (flag)
            {
                updateGoalsProgress(new Date());
                fixTodayProgress();
                updateGoalsInfo();
            }
        }
    }

    /**
     * Rounds a percentage to one decimal place, half up, and shows NaN or infinity as 0. For
     * example 66.666... becomes 66.7.
     */
    private double getDoubleNumber(double value)
    {
        DebugInfo.PrintMessage("TAG", "getDoubleNumber= value=" + value);
        if (Double.isNaN(value) || Double.isInfinite(value))
        {

            return 0;
        }

        BigDecimal db = new BigDecimal(value);
        return db.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Asks for a server sync by broadcast, then fills the streak, best score and completed-goal
     * counts from the database. Both counts use the same formatted label, and getActivity() must
     * be attached when this runs.
     */
    private void updateGoalsInfo()
    {
        Intent intent = new Intent();
        intent.setAction("com.dalberix.broadcast.action.ACTION_SYNC_DATA_FROME_SERVER");
        getActivity().sendBroadcast(intent);

        mContinuCount.setText(String.format(getResources().getString(R.string.lable_personal_time),
                DiDBFunctions.getContinuGoals(getActivity(), mApp.getCacheUser().getUserid())));

        mMaxPoint.setText(DiDBFunctions.getMaxScore(getActivity(), mApp.getCacheUser().getUserid()) + "");
        mGoalsCount.setText(String.format(getResources().getString(R.string.lable_personal_time),
                DiDBFunctions.getGoalsCompleteCount(getActivity(), mApp.getCacheUser().getUserid())));
    }

    /**
     * Same three refreshes as onResume, but today's rows are rewritten before the totals are
     * shown.
     */
    public void onGoalsChange()
    {
        fixTodayProgress();
        updateGoalsProgress(new Date());
        updateGoalsInfo();
    }

    /**
     * Turns a JSON array of objects with "nick_name" and "info" into entries with the default
     * avatar. It returns null for "NULL", an empty string or an empty array.
     */
    private List<BestSportData> setJsonData(String result)
    {
        List<BestSportData> list = null;
        if (!result.equals("NULL") && !result.equals(""))
        {
            JSONArray jsonArray;
            try
            {
                jsonArray = new JSONArray(result);
                if (jsonArray == null || jsonArray.length() == 0)
                {
                    return list;
                }
                // Because the list exists before the loop, a JSONException on a later element
                // returns the entries parsed so far.
                list = new ArrayList<BestSportData>();
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BestSportData items = new BestSportData();
                    items.setNickName(jsonObject.getString("nick_name"));
                    items.setInfo(jsonObject.getString("info"));
                    items.setHeadImage(R.drawable.usericondeimage);
                    list.add(items);

                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return list;

    }

    /**
     * Opens the sleep or step detail activity for the card clicked; any other view id does
     * nothing.
     */
    private class ItemClick implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            Intent intent = new Intent();
            switch (id)
            {
            case R.id.frag_main_sleep:
                intent.setClass(getActivity(), SleepActivity.class);
                HomeMainFragment.this.startActivity(intent);
                break;
            case R.id.frag_main_sports:
                intent.setClass(getActivity(), StepActivity.class);
                HomeMainFragment.this.startActivity(intent);
                break;
            }
        }

    }

}
