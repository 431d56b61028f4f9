// Stand-in for the beacon SDK: base of the notifications a connected beacon sends.
package com.kbeacon.kbeaconlib.KBSensorNotifyData;

public abstract class KBNotifyData {
}
