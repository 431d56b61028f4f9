// Stand-in for the beacon SDK: one stored proximity record with distance (DM).
package com.kbeacon.kbeaconlib.KBSensorHistoryData;

public class KBProximityDmRecord {
    public int mMessageID;
    public int mDistance;
    public int mNearbyTime;
    // Seconds; device time when below 946080000.
    public long mNearbyUtcTime;
    public int mDeviceID;
}
