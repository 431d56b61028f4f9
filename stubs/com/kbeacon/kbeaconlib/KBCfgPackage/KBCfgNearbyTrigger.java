// Stand-in for the beacon SDK: the nearby trigger config (trigger type 4).
package com.kbeacon.kbeaconlib.KBCfgPackage;

import com.kbeacon.kbeaconlib.KBException;

public class KBCfgNearbyTrigger extends KBCfgBase {
    // Dictionary keys.
    public static final String TRIGGER_TYPE = "trigType";
    public static final String TRIGGER_ACTION = "trigAction";
    public static final String GROUP_ID = "nbGroupID";
    public static final String RANGE_MODE = "nbRangeMode";
    public static final String ALM_INTERVAL = "nbAlmInterval";
    public static final String ALM_DURATION = "nbAlmDuration";
    public static final String ALM_FACTOR = "nbAlmFactor";
    public static final String ALM_DISTANCE = "nbAlmDistance";
    public static final String SLEEP_START_HOUR = "nbSleepStartHour";
    public static final String SLEEP_START_MINUTE = "nbSleepStartMinute";
    public static final String SLEEP_END_HOUR = "nbSleepEndHour";
    public static final String SLEEP_END_MINUTE = "nbSleepEndMinute";

    private void putChecked(String key, int value, int min, int max) throws KBException {
        if (value < min || value > max) {
            throw new KBException(KBException.ERR_PARA_INVALID, key + " out of range " + min + ".." + max);
        }
        mFields.put(key, value);
    }

    public Integer getTriggerType() {
        return (Integer) mFields.get(TRIGGER_TYPE);
    }

    public void setTriggerType(int type) {
        mFields.put(TRIGGER_TYPE, type);
    }

    // Action bit mask.
    public Integer getTriggerAction() {
        return (Integer) mFields.get(TRIGGER_ACTION);
    }

    public void setTriggerAction(int action) throws KBException {
        putChecked(TRIGGER_ACTION, action, 0, 255);
    }

    public Integer getNbGroupID() {
        return (Integer) mFields.get(GROUP_ID);
    }

    public void setNbGroupID(int groupID) throws KBException {
        putChecked(GROUP_ID, groupID, 0, 4095);
    }

    // 1 precision, 0 normal
    public Integer getNbRangeMode() {
        return (Integer) mFields.get(RANGE_MODE);
    }

    public void setNbRangeMode(int mode) throws KBException {
        putChecked(RANGE_MODE, mode, 0, 1);
    }

    // Milliseconds.
    public Integer getNbAlmInterval() {
        return (Integer) mFields.get(ALM_INTERVAL);
    }

    public void setNbALmInterval(int interval) throws KBException {
        putChecked(ALM_INTERVAL, interval, 0, 65535);
    }

    public void setNbALmDuration(int duration) throws KBException {
        putChecked(ALM_DURATION, duration, 0, 65535);
    }

    public Integer getNbAlmFactory() {
        return (Integer) mFields.get(ALM_FACTOR);
    }

    public void setNbAlmFactory(int factor) throws KBException {
        putChecked(ALM_FACTOR, factor, 0, 255);
    }

    public Integer getNbAlmDistance() {
        return (Integer) mFields.get(ALM_DISTANCE);
    }

    public void setNbAlmDistance(int distance) {
        mFields.put(ALM_DISTANCE, distance);
    }

    public KBCfgSleepTime getNBSleepTime() {
        if (!mFields.containsKey(SLEEP_START_HOUR)) {
            return null;
        }
        KBCfgSleepTime sleepTime = new KBCfgSleepTime();
        sleepTime.mSleepStartHour = ((Integer) mFields.get(SLEEP_START_HOUR)).byteValue();
        sleepTime.mSleepStartMinute = ((Integer) mFields.get(SLEEP_START_MINUTE)).byteValue();
        sleepTime.mSleepEndHour = ((Integer) mFields.get(SLEEP_END_HOUR)).byteValue();
        sleepTime.mSleepEndMinute = ((Integer) mFields.get(SLEEP_END_MINUTE)).byteValue();
        return sleepTime;
    }

    public void setNbSleepTime(KBCfgSleepTime sleepTime) throws KBException {
        if (sleepTime == null || sleepTime.mSleepStartHour < 0 || sleepTime.mSleepStartHour > 23
                || sleepTime.mSleepEndHour < 0 || sleepTime.mSleepEndHour > 23
                || sleepTime.mSleepStartMinute < 0 || sleepTime.mSleepStartMinute > 59
                || sleepTime.mSleepEndMinute < 0 || sleepTime.mSleepEndMinute > 59) {
            throw new KBException(KBException.ERR_PARA_INVALID, "sleep time out of range");
        }
        mFields.put(SLEEP_START_HOUR, (int) sleepTime.mSleepStartHour);
        mFields.put(SLEEP_START_MINUTE, (int) sleepTime.mSleepStartMinute);
        mFields.put(SLEEP_END_HOUR, (int) sleepTime.mSleepEndHour);
        mFields.put(SLEEP_END_MINUTE, (int) sleepTime.mSleepEndMinute);
    }
}
