// Stand-in for the beacon SDK: a config holds only the fields set on it, as Integer, String or Boolean values.
package com.kbeacon.kbeaconlib.KBCfgPackage;

import java.util.HashMap;

public abstract class KBCfgBase {
    final HashMap<String, Object> mFields = new HashMap<>();

    // The fields set, as a new map.
    public HashMap<String, Object> toDictionary() {
        return new HashMap<>(mFields);
    }

    // Merges the given fields into this config.
    public void updateConfig(HashMap<String, Object> dicts) {
        mFields.putAll(dicts);
    }
}
