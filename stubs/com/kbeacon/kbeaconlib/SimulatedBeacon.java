// Stand-in for the beacon device: holds what a real beacon holds and is what the SDK stand-in talks to.
package com.kbeacon.kbeaconlib;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgIBeacon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityDmRecord;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityRecord;
import com.kbeacon.kbeaconlib.KBSensorNotifyData.KBProximityNotifyData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimulatedBeacon {
    public static final String FACTORY_PASSWORD = "0000000000000000";

    // The beacons in range, which KBeaconsMgr scans.
    static final ArrayList<SimulatedBeacon> sInRange = new ArrayList<>();

    // Identity, kept by factoryReset.
    public final String mac;
    public final String name;
    public final String model;
    public String hardwareVersion = "V1.1";
    // "v" and a number: the history screens parse what follows the first character.
    public String firmwareVersion = "v6.1";
    public int batteryPercent = 100;
    public boolean supportDM;
    public boolean supportEnhancedProximity;

    // Settings, restored by factoryReset.
    public String password;
    public int advFlags;
    public int refPower;
    public int majorID;
    public int minorID;

    // The nearby trigger, restored by factoryReset.
    public int triggerType;
    public int triggerAction;
    public int groupID;
    public int rangeMode;
    public int alarmInterval;
    public int alarmDuration;
    public int alarmFactor;
    public int alarmDistance;
    public int sleepStartHour;
    public int sleepStartMinute;
    public int sleepEndHour;
    public int sleepEndMinute;

    // Stored proximity records, oldest first.
    public final List<KBProximityRecord> records = new ArrayList<>();
    public final List<KBProximityDmRecord> dmRecords = new ArrayList<>();
    private int mNextMessageID = 1;

    // Device seconds minus phone seconds.
    private long mClockOffset;

    // The KBeacon connected to this device, or null.
    KBeacon connection;

    public SimulatedBeacon(String mac, String name, String model) {
        this.mac = mac;
        this.name = name;
        this.model = model;
        factoryReset();
    }

    public void factoryReset() {
        password = FACTORY_PASSWORD;
        advFlags = 0x01;
        refPower = -59;
        majorID = 0;
        minorID = 0;
        triggerType = 4;
        triggerAction = 8;
        groupID = 0;
        rangeMode = 0;
        alarmInterval = 1500;
        alarmDuration = 250;
        alarmFactor = 20;
        alarmDistance = 20;
        sleepStartHour = 0;
        sleepStartMinute = 0;
        sleepEndHour = 0;
        sleepEndMinute = 0;
    }

    // The device clock in seconds; it advances with real time.
    public long getClock() {
        return UTCTime.getUTCTimeSeconds() + mClockOffset;
    }

    public void setClock(long seconds) {
        mClockOffset = seconds - UTCTime.getUTCTimeSeconds();
    }

    // Puts this beacon in range, in place of one with the same MAC.
    public void putInRange() {
        SimulatedBeacon old = inRange(mac);
        if (old != null) {
            sInRange.remove(old);
        }
        sInRange.add(this);
    }

    // Empties the range and forgets the manager's KBeacon objects.
    public static void clearRange() {
        for (SimulatedBeacon device : sInRange) {
            device.connection = null;
        }
        sInRange.clear();
        KBeaconsMgr.sBeacons.clear();
    }

    public static SimulatedBeacon inRange(String mac) {
        for (SimulatedBeacon device : sInRange) {
            if (device.mac.equals(mac)) {
                return device;
            }
        }
        return null;
    }

    // Stores a proximity record stamped with the device clock.
    public KBProximityRecord addRecord(String nearbyMac, int nearbyMajorID, int nearbyMinorID, int nearbySeconds) {
        KBProximityRecord record = new KBProximityRecord();
        record.mNearbyUtcTime = getClock();
        record.mMacAddress = nearbyMac;
        record.mMajorID = nearbyMajorID;
        record.mMinorID = nearbyMinorID;
        record.mNearbyTime = nearbySeconds;
        records.add(record);
        return record;
    }

    // Stores a DM proximity record stamped with the device clock, under the next message ID.
    public KBProximityDmRecord addDmRecord(int nearbyDeviceID, int distance, int nearbySeconds) {
        KBProximityDmRecord record = new KBProximityDmRecord();
        record.mMessageID = mNextMessageID++;
        record.mDeviceID = nearbyDeviceID;
        record.mDistance = distance;
        record.mNearbyTime = nearbySeconds;
        record.mNearbyUtcTime = getClock();
        dmRecords.add(record);
        return record;
    }

    // Sends a proximity notification (type 1) to the connected KBeacon, if it subscribed.
    public void notifyProximity(String nearbyMac, int nearbyMajorID, int nearbyMinorID, int nearbySeconds, int distance) {
        if (connection == null) {
            return;
        }
        KBProximityNotifyData data = new KBProximityNotifyData();
        data.nearbyEventUTCTime = getClock();
        data.nearbyDeviceMac = nearbyMac;
        data.nearbyDeviceMajorID = nearbyMajorID;
        data.nearbyDeviceMinorID = nearbyMinorID;
        data.nearbySeconds = nearbySeconds;
        data.nearbyDistance = distance;
        connection.notifyData(1, data);
    }

    // Ends the connection from the device side: the KBeacon goes to state 0 and its delegate hears it.
    public void dropConnection() {
        KBeacon beacon = connection;
        connection = null;
        if (beacon != null) {
            beacon.linkClosed(KBeacon.REASON_LINK_LOST);
        }
    }

    private static int intOr(HashMap<String, Object> dict, String key, int current) {
        Object value = dict.get(key);
        return value == null ? current : (Integer) value;
    }

    KBCfgCommon readCommon() {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put(KBCfgCommon.MODEL, model);
        dict.put(KBCfgCommon.VERSION, firmwareVersion);
        dict.put(KBCfgCommon.SUPPORT_DM, supportDM);
        dict.put(KBCfgCommon.SUPPORT_ENHANCED_PROXIMITY, supportEnhancedProximity);
        dict.put(KBCfgCommon.ADV_FLAGS, advFlags);
        dict.put(KBCfgCommon.REF_POWER_1M, refPower);
        KBCfgCommon cfg = new KBCfgCommon();
        cfg.updateConfig(dict);
        return cfg;
    }

    void writeCommon(HashMap<String, Object> dict) {
        advFlags = intOr(dict, KBCfgCommon.ADV_FLAGS, advFlags);
        refPower = intOr(dict, KBCfgCommon.REF_POWER_1M, refPower);
        if (dict.get(KBCfgCommon.PASSWORD) != null) {
            password = (String) dict.get(KBCfgCommon.PASSWORD);
        }
    }

    KBCfgIBeacon readIBeacon() {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put(KBCfgIBeacon.MAJOR_ID, majorID);
        dict.put(KBCfgIBeacon.MINOR_ID, minorID);
        KBCfgIBeacon cfg = new KBCfgIBeacon();
        cfg.updateConfig(dict);
        return cfg;
    }

    void writeIBeacon(HashMap<String, Object> dict) {
        majorID = intOr(dict, KBCfgIBeacon.MAJOR_ID, majorID);
        minorID = intOr(dict, KBCfgIBeacon.MINOR_ID, minorID);
    }

    KBCfgNearbyTrigger readTrigger() {
        HashMap<String, Object> dict = new HashMap<>();
        dict.put(KBCfgNearbyTrigger.TRIGGER_TYPE, triggerType);
        dict.put(KBCfgNearbyTrigger.TRIGGER_ACTION, triggerAction);
        dict.put(KBCfgNearbyTrigger.GROUP_ID, groupID);
        dict.put(KBCfgNearbyTrigger.RANGE_MODE, rangeMode);
        dict.put(KBCfgNearbyTrigger.ALM_INTERVAL, alarmInterval);
        dict.put(KBCfgNearbyTrigger.ALM_DURATION, alarmDuration);
        dict.put(KBCfgNearbyTrigger.ALM_FACTOR, alarmFactor);
        dict.put(KBCfgNearbyTrigger.ALM_DISTANCE, alarmDistance);
        dict.put(KBCfgNearbyTrigger.SLEEP_START_HOUR, sleepStartHour);
        dict.put(KBCfgNearbyTrigger.SLEEP_START_MINUTE, sleepStartMinute);
        dict.put(KBCfgNearbyTrigger.SLEEP_END_HOUR, sleepEndHour);
        dict.put(KBCfgNearbyTrigger.SLEEP_END_MINUTE, sleepEndMinute);
        KBCfgNearbyTrigger cfg = new KBCfgNearbyTrigger();
        cfg.updateConfig(dict);
        return cfg;
    }

    void writeTrigger(HashMap<String, Object> dict) {
        triggerType = intOr(dict, KBCfgNearbyTrigger.TRIGGER_TYPE, triggerType);
        triggerAction = intOr(dict, KBCfgNearbyTrigger.TRIGGER_ACTION, triggerAction);
        groupID = intOr(dict, KBCfgNearbyTrigger.GROUP_ID, groupID);
        rangeMode = intOr(dict, KBCfgNearbyTrigger.RANGE_MODE, rangeMode);
        alarmInterval = intOr(dict, KBCfgNearbyTrigger.ALM_INTERVAL, alarmInterval);
        alarmDuration = intOr(dict, KBCfgNearbyTrigger.ALM_DURATION, alarmDuration);
        alarmFactor = intOr(dict, KBCfgNearbyTrigger.ALM_FACTOR, alarmFactor);
        alarmDistance = intOr(dict, KBCfgNearbyTrigger.ALM_DISTANCE, alarmDistance);
        sleepStartHour = intOr(dict, KBCfgNearbyTrigger.SLEEP_START_HOUR, sleepStartHour);
        sleepStartMinute = intOr(dict, KBCfgNearbyTrigger.SLEEP_START_MINUTE, sleepStartMinute);
        sleepEndHour = intOr(dict, KBCfgNearbyTrigger.SLEEP_END_HOUR, sleepEndHour);
        sleepEndMinute = intOr(dict, KBCfgNearbyTrigger.SLEEP_END_MINUTE, sleepEndMinute);
    }
}
