// Stand-in for the beacon SDK: reads and clears the device's proximity records with distance (DM).
package com.kbeacon.kbeaconlib.KBSensorHistoryData;

import com.kbeacon.kbeaconlib.KBeacon;

import java.util.ArrayList;
import java.util.List;

public class KBProximityDmDataMsg extends KBSensorDataMsgBase {
    public static class ReadDmSensorInfoRsp {
        public int firstMessageID;
        public int lastMessageID;
        public int readInfoRecordNumber;
        public long readInfoUtcSeconds;
    }

    public static class ReadSensorDmDataRsp {
        public ArrayList<KBProximityDmRecord> readDataRspNearbyList = new ArrayList<>();
        // ID to go on from; 0xFFFFFFFF when nothing is left after this page.
        public long readDataNextMsgID;
    }

    // Answers the first and last message ID (0 when empty), the record count and the device clock.
    public void readSensorDataInfo(KBeacon beacon, ReadSensorCallback callback) {
        answer(beacon, callback, device -> {
            List<KBProximityDmRecord> records = device.dmRecords;
            ReadDmSensorInfoRsp rsp = new ReadDmSensorInfoRsp();
            if (!records.isEmpty()) {
                rsp.firstMessageID = records.get(0).mMessageID;
                rsp.lastMessageID = records.get(records.size() - 1).mMessageID;
            }
            rsp.readInfoRecordNumber = records.size();
            rsp.readInfoUtcSeconds = device.getClock();
            return rsp;
        });
    }

    // Answers up to maxNum copies of the records with message ID >= msgID, in ascending ID order.
    // The DM history screen asks with readOrder 0 only.
    public void readSensorRecord(KBeacon beacon, long msgID, int readOrder, int maxNum, ReadSensorCallback callback) {
        answer(beacon, callback, device -> {
            ReadSensorDmDataRsp rsp = new ReadSensorDmDataRsp();
            rsp.readDataNextMsgID = 0xFFFFFFFFL;
            for (KBProximityDmRecord stored : device.dmRecords) {
                if (stored.mMessageID < msgID) {
                    continue;
                }
                if (rsp.readDataRspNearbyList.size() == maxNum) {
                    rsp.readDataNextMsgID = stored.mMessageID;
                    break;
                }
                KBProximityDmRecord record = new KBProximityDmRecord();
                record.mMessageID = stored.mMessageID;
                record.mDistance = stored.mDistance;
                record.mNearbyTime = stored.mNearbyTime;
                record.mNearbyUtcTime = stored.mNearbyUtcTime;
                record.mDeviceID = stored.mDeviceID;
                rsp.readDataRspNearbyList.add(record);
            }
            return rsp;
        });
    }

    public void clearSensorRecord(KBeacon beacon, ReadSensorCallback callback) {
        answer(beacon, callback, device -> {
            device.dmRecords.clear();
            return null;
        });
    }
}
