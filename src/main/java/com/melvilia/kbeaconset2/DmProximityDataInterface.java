package com.melvilia.kbeaconset2;

import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityDmRecord;

/**
 * Indexed read access to proximity records; CfgNbRecordFileMgr returns the newest at index 0.
 */
public interface DmProximityDataInterface {
    int size();
    KBProximityDmRecord get(int index);
}
