/*
 * A scan hit with public fields set directly; SearchCompare sorts a list of them by signal
 * strength.
 */
package com.dalberix.model;

import java.util.Comparator;

public class SearchDevice {

    public String name;
    public String address;
    public int rssi;

    /**
     * Orders by rssi descending, so the strongest signal sorts first. Equal rssi compares as 0.
     */
    public static class SearchCompare implements Comparator<SearchDevice> {


        @Override
        public int compare(SearchDevice lhs, SearchDevice rhs) {
            // Compares rather than subtracts, so the sign is right for any ints: -40 against -70
            // gives -1, putting -40 first.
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
