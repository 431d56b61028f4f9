// Stand-in for the beacon SDK: one stored proximity record.
package com.kbeacon.kbeaconlib.KBSensorHistoryData;

public class KBProximityRecord {
    public long mNearbyUtcTime;
    public String mMacAddress;
    public int mNearbyTime;
    public int mMajorID;
    public int mMinorID;

    // major in the high 16 bits, minor in the low 16
    public long getDeviceID() {
        return mMajorID * 65536L + mMinorID;
    }
}
