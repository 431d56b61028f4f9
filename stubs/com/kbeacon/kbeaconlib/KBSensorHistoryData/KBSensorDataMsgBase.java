// Stand-in for the beacon SDK: base of the history readers; the records come from the simulated device.
package com.kbeacon.kbeaconlib.KBSensorHistoryData;

import android.os.Handler;
import android.os.Looper;

import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBeacon;
import com.kbeacon.kbeaconlib.SimulatedBeacon;

import java.util.function.Function;

public abstract class KBSensorDataMsgBase {
    public interface ReadSensorCallback {
        void onReadComplete(boolean isSuccess, Object object, KBException error);
    }

    // Answers later on the main looper with what read finds on the connected device, or fails when not connected.
    static void answer(KBeacon beacon, ReadSensorCallback callback, Function<SimulatedBeacon, Object> read) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SimulatedBeacon device = beacon.getState() == KBeacon.STATE_CONNECTED ? SimulatedBeacon.inRange(beacon.getMac()) : null;
            if (device == null) {
                callback.onReadComplete(false, null, new KBException(KBException.ERR_NOT_CONNECTED, "beacon not connected"));
            } else {
                callback.onReadComplete(true, read.apply(device), null);
            }
        });
    }
}
