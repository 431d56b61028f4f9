// Stand-in for the beacon SDK: the beacon's common config (config type 32).
package com.kbeacon.kbeaconlib.KBCfgPackage;

import com.kbeacon.kbeaconlib.KBException;

public class KBCfgCommon extends KBCfgBase {
    // Dictionary keys.
    public static final String MODEL = "model";
    public static final String VERSION = "version";
    public static final String SUPPORT_DM = "supportDM";
    public static final String SUPPORT_ENHANCED_PROXIMITY = "supportEnhancedProximity";
    public static final String ADV_FLAGS = "advFlags";
    public static final String REF_POWER_1M = "refPower1Meters";
    public static final String PASSWORD = "password";

    public Integer getAdvFlags() {
        return (Integer) mFields.get(ADV_FLAGS);
    }

    public void setAdvFlags(int flags) {
        mFields.put(ADV_FLAGS, flags);
    }

    public boolean isSupportDM() {
        return Boolean.TRUE.equals(mFields.get(SUPPORT_DM));
    }

    public boolean isSupportEnhancedProximity() {
        return Boolean.TRUE.equals(mFields.get(SUPPORT_ENHANCED_PROXIMITY));
    }

    public String getModel() {
        return (String) mFields.get(MODEL);
    }

    public String getVersion() {
        return (String) mFields.get(VERSION);
    }

    public void setPassword(String password) throws KBException {
        if (password == null || password.length() < 8 || password.length() > 16) {
            throw new KBException(KBException.ERR_PARA_INVALID, "password must have 8 to 16 characters");
        }
        mFields.put(PASSWORD, password);
    }

    public void setRefPower1Meters(int power) throws KBException {
        if (power < -100 || power > 0) {
            throw new KBException(KBException.ERR_PARA_INVALID, "reference power out of range");
        }
        mFields.put(REF_POWER_1M, power);
    }
}
