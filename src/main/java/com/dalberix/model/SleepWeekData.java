/*
 * Holds a week of per-day sleep figures in four seven-slot int arrays, plus a few weekly scalar
 * totals. Every per-day accessor takes a day index: setters ignore a day of 7 or more, and getters
 * return 0 for it.
 */
package com.dalberix.model;

public class SleepWeekData {

    private int sleep_deep_time[] = new int[7];
    private int sleep_light_time[] = new int[7];
    private int sleep_wake_time[] = new int[7];
    private int asleep_time[] = new int[7];
    /**
     * These weekly scalars start at 0, and of them only woke_once has a setter in this class.
     */
    private int sleep_average_time = 0;
    private int goal = 0;
    private int total_time = 0;
    private int asleep_in = 0;
    private int woke_once = 0;

    public SleepWeekData() {
        super();
        for (int i = 0; i < 7; i++) {
            sleep_deep_time[i] = 0;
            sleep_light_time[i] = 0;
            sleep_wake_time[i] = 0;
            asleep_time[i] = 0;
        }
    }


    public void setWoke_once(int once) {
        this.woke_once = once;
    }

    /**
     * Only the upper bound is checked: day 7 returns 0, but a negative day such as -1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getSleep_deep_time(int day) {
        return day < 7 ? sleep_deep_time[day] : 0;
    }


    /**
     * A day of 7 or more is dropped silently, so a write to day 7 leaves all seven slots
     * unchanged, while a negative day throws.
     */
    public void setSleep_deep_time(int day, int sleep_deep_time) {
        if (day < 7)
            this.sleep_deep_time[day] = sleep_deep_time;
    }


    public void setSleep_light_time(int day, int sleep_light_time) {
        if (day < 7)
            this.sleep_light_time[day] = sleep_light_time;
    }

    public void setSleep_wake_time(int day, int sleep_wake_time) {
        if (day < 7)
            this.sleep_wake_time[day] = sleep_wake_time;
    }

    /**
     * Writes the asleep_time array, which getSleep_asleep_time reads back for the same day index.
     */
    public void setSleep_asleep_time(int day, int asleep) {
        if (day < 7)
            this.asleep_time[day] = asleep;
    }

    /**
     * @return the sleep_light_time
     */
    public int getSleep_light_time(int day) {
        return day < 7 ? sleep_light_time[day] : 0;
    }

    /**
     * @return the asleep_time
     */
    public int getSleep_asleep_time(int day) {
        return day < 7 ? asleep_time[day] : 0;
    }


    /**
     * @return the sleep_wake_time
     */
    public int getSleep_wake_time(int day) {
        return day < 7 ? sleep_wake_time[day] : 0;
    }

    /**
     * @return the sleep_average_time
     */
    public int getSleep_average_time() {
        return sleep_average_time;

    }


    /**
     * @return the goal
     */
    public int getGoal() {
        return goal;
    }

    /**
     * @return the total_time
     */
    public int getTotal_time() {

        //get the total
        return total_time;
    }

    /**
     * @return the asleep_in
     */
    public int getAsleep_in() {

        return asleep_in;
    }

    /**
     * @return the woke_once
     */
    public int getWoke_once() {

        return woke_once;
    }

}
