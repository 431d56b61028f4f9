// Stand-in for the beacon SDK: the nearby trigger's sleep window; equal start and end mean none.
package com.kbeacon.kbeaconlib.KBCfgPackage;

public class KBCfgSleepTime {
    public byte mSleepStartHour;
    public byte mSleepStartMinute;
    public byte mSleepEndHour;
    public byte mSleepEndMinute;
}
