// Stand-in for the beacon SDK: finds the simulated beacons in range (SimulatedBeacon) instead of scanning over BLE.
package com.kbeacon.kbeaconlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public class KBeaconsMgr {
    public interface KBeaconMgrDelegate {
        void onBeaconDiscovered(KBeacon[] beacons);
    }

    private static KBeaconsMgr sInstance;
    // One KBeacon per MAC, emptied by SimulatedBeacon.clearRange().
    static final HashMap<String, KBeacon> sBeacons = new HashMap<>();

    private KBeaconMgrDelegate mDelegate;
    private boolean mScanning;

    public static KBeaconsMgr sharedBeaconManager(Context ctx) {
        if (sInstance == null) {
            sInstance = new KBeaconsMgr();
        }
        return sInstance;
    }

    public KBeacon getBeacon(String mac) {
        if (SimulatedBeacon.inRange(mac) == null) {
            return null;
        }
        KBeacon beacon = sBeacons.get(mac);
        if (beacon == null) {
            beacon = new KBeacon(mac);
            sBeacons.put(mac, beacon);
        }
        return beacon;
    }

    public void setDelegate(KBeaconMgrDelegate delegate) {
        mDelegate = delegate;
    }

    // Reports the beacons in range once, later on the main looper.
    public int startScanning() {
        mScanning = true;
        // This stub reports the beacons in range only once per call, whereas the SDK keeps calling
        // onBeaconDiscovered while its BLE scan runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mScanning || mDelegate == null || SimulatedBeacon.sInRange.isEmpty()) {
                return;
            }
            ArrayList<KBeacon> found = new ArrayList<>();
            for (SimulatedBeacon device : SimulatedBeacon.sInRange) {
                found.add(getBeacon(device.mac));
            }
            mDelegate.onBeaconDiscovered(found.toArray(new KBeacon[0]));
        });
        // This stub always returns 0, whereas the SDK's startScanning can return a nonzero error
        // code, for instance when Bluetooth is off or the scan permission is missing.
        return 0;
    }

    public void stopScanning() {
        mScanning = false;
    }
}
