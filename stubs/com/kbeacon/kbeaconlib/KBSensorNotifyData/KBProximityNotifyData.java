// Stand-in for the beacon SDK: a proximity notification (type 1).
package com.kbeacon.kbeaconlib.KBSensorNotifyData;

public class KBProximityNotifyData extends KBNotifyData {
    public long nearbyEventUTCTime;
    public String nearbyDeviceMac;
    public int nearbyDeviceMajorID;
    public int nearbyDeviceMinorID;
    public int nearbySeconds;
    public int nearbyDistance;
}
