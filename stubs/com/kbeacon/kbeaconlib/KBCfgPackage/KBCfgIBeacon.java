// Stand-in for the beacon SDK: the beacon's iBeacon config (config type 4).
package com.kbeacon.kbeaconlib.KBCfgPackage;

import com.kbeacon.kbeaconlib.KBException;

public class KBCfgIBeacon extends KBCfgBase {
    // Dictionary keys.
    public static final String MAJOR_ID = "majorID";
    public static final String MINOR_ID = "minorID";

    public Integer getMajorID() {
        return (Integer) mFields.get(MAJOR_ID);
    }

    public Integer getMinorID() {
        return (Integer) mFields.get(MINOR_ID);
    }

    public void setMajorID(int majorID) throws KBException {
        if (majorID < 0 || majorID > 65535) {
            throw new KBException(KBException.ERR_PARA_INVALID, "major ID out of range");
        }
        mFields.put(MAJOR_ID, majorID);
    }

    public void setMinorID(int minorID) throws KBException {
        if (minorID < 0 || minorID > 65535) {
            throw new KBException(KBException.ERR_PARA_INVALID, "minor ID out of range");
        }
        mFields.put(MINOR_ID, minorID);
    }

    // major in the high 16 bits, minor in the low 16
    public long getDeviceID() {
        return getMajorID() * 65536L + getMinorID();
    }
}
