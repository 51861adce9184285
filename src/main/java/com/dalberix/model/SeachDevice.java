package com.dalberix.model;

import java.util.Comparator;

public class SeachDevice {

    public String name;
    public String address;
    public int rssi;

    /**
     * Orders by rssi descending, so the strongest signal sorts first. Equal rssi compares as 0.
     */
    public static class SeachCompare implements Comparator<SeachDevice> {


        @Override
        public int compare(SeachDevice lhs, SeachDevice rhs) {
            if (lhs.rssi > rhs.rssi) {
                return -1;
            } else if (lhs.rssi < rhs.rssi) {
                return 1;
            } else {
                return 0;
            }
        }

    }
}
