// Stand-in for the beacon SDK: reads and clears the device's plain proximity records.
package com.kbeacon.kbeaconlib.KBSensorHistoryData;

import com.kbeacon.kbeaconlib.KBeacon;

import java.util.ArrayList;
import java.util.List;

public class KBProximityDataMsg extends KBSensorDataMsgBase {
    public static class ReadSensorInfoRsp {
        public Integer readInfoRecordNumber;
        public long readInfoUtcSeconds;
    }

    public static class ReadSensorDataRsp {
        public ArrayList<KBProximityRecord> readDataRspNearbyList = new ArrayList<>();
        // Position to go on from; 0 once none are left.
        public Long readDataNextNum;
    }

    // Answers the record count and the device clock.
    public void readSensorDataInfo(KBeacon beacon, ReadSensorCallback callback) {
        answer(beacon, callback, device -> {
            ReadSensorInfoRsp rsp = new ReadSensorInfoRsp();
            rsp.readInfoRecordNumber = device.records.size();
            rsp.readInfoUtcSeconds = device.getClock();
            return rsp;
        });
    }

    // Answers up to maxNum copies of the records just before position pos (0 is the oldest), newest
    // first. The history screen asks with readOrder 1 only.
    public void readSensorRecord(KBeacon beacon, long pos, int readOrder, int maxNum, ReadSensorCallback callback) {
        answer(beacon, callback, device -> {
            List<KBProximityRecord> records = device.records;
            int end = (int) Math.min(pos, records.size());
            int start = Math.max(0, end - maxNum);
            ReadSensorDataRsp rsp = new ReadSensorDataRsp();
            for (int i = end - 1; i >= start; i--) {
                KBProximityRecord stored = records.get(i);
                KBProximityRecord record = new KBProximityRecord();
                record.mNearbyUtcTime = stored.mNearbyUtcTime;
                record.mMacAddress = stored.mMacAddress;
                record.mNearbyTime = stored.mNearbyTime;
                record.mMajorID = stored.mMajorID;
                record.mMinorID = stored.mMinorID;
                rsp.readDataRspNearbyList.add(record);
            }
            rsp.readDataNextNum = (long) start;
            return rsp;
        });
    }

    public void clearSensorRecord(KBeacon beacon, ReadSensorCallback callback) {
        answer(beacon, callback, device -> {
            device.records.clear();
            return null;
        });
    }
}
