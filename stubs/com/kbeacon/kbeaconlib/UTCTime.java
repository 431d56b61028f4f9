// Stand-in for the beacon SDK: the phone's clock.
package com.kbeacon.kbeaconlib;

public class UTCTime {
    public static long getUTCTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
