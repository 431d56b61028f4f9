// Stand-in for the beacon SDK: one beacon as the app sees it, talking to the simulated device (SimulatedBeacon) with its MAC.
package com.kbeacon.kbeaconlib;

import android.os.Handler;
import android.os.Looper;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgBase;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgIBeacon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import com.kbeacon.kbeaconlib.KBSensorNotifyData.KBNotifyData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every answer and state report comes later on the main looper, never inside the call.
 */
public class KBeacon {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 3;

    // Reasons given with a state change.
    public static final int REASON_NORMAL = 0;
    public static final int REASON_PASSWORD_WRONG = 1;
    public static final int REASON_LINK_LOST = 2;

    public interface ActionCallback {
        void onActionComplete(boolean bSuccess, KBException error);
    }

    public interface ConnStateDelegate {
        void onConnStateChange(KBeacon beacon, int state, int nReason);
    }

    public interface NotifyDataDelegate {
        void onNotifyDataReceived(KBeacon beacon, int type, KBNotifyData data);
    }

    public interface ReadConfigCallback {
        void onReadComplete(boolean bSuccess, KBCfgBase cfg, KBException error);
    }

    private final String mMac;
    private int mState = STATE_DISCONNECTED;
    private ConnStateDelegate mConnStateDelegate;
    private NotifyDataDelegate mNotifyDataDelegate;
    private final ArrayList<Integer> mSubscribedTypes = new ArrayList<>();
    // The configs read from the device at the last connection, merged with later successful writes.
    private KBCfgCommon mCommonCfg;
    private KBCfgIBeacon mIBeaconCfg;

    KBeacon(String mac) {
        mMac = mac;
    }

    private SimulatedBeacon device() {
        return SimulatedBeacon.inRange(mMac);
    }

    private SimulatedBeacon connectedDevice() {
        return mState == STATE_CONNECTED ? device() : null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void reportState(int state, int reason) {
        if (mConnStateDelegate != null) {
            mConnStateDelegate.onConnStateChange(this, state, reason);
        }
    }

    public String getMac() {
        return mMac;
    }

    public String getName() {
        return device().name;
    }

    public Integer getBatteryPercent() {
        return device().batteryPercent;
    }

    public String model() {
        return device().model;
    }

    public String hardwareVersion() {
        return device().hardwareVersion;
    }

    public int getState() {
        return mState;
    }

    // 32: common config, 4: iBeacon config; null before any connection.
    public KBCfgBase getConfigruationByType(int type) {
        if (type == 32) {
            return mCommonCfg;
        }
        if (type == 4) {
            return mIBeaconCfg;
        }
        return null;
    }

    public void setConnStateDelegate(ConnStateDelegate delegate) {
        mConnStateDelegate = delegate;
    }

    public void setSensorDataNotifyDelegate(NotifyDataDelegate delegate) {
        mNotifyDataDelegate = delegate;
    }

    // Reports state 1, then 3 with the configs read, or 0 when the password is not the device's.
    public boolean connect(String password, int timeoutMs, ConnStateDelegate delegate) {
        if (mState != STATE_DISCONNECTED) {
            return false;
        }
        mConnStateDelegate = delegate;
        // The timeoutMs argument is ignored in this stub, which settles the attempt on the next
        // main-looper turn, whereas the SDK gives up a connection attempt that has not finished
        // within that time.
        mState = STATE_CONNECTING;
        post(() -> {
            if (mState != STATE_CONNECTING) {
                return;
            }
            reportState(STATE_CONNECTING, REASON_NORMAL);
            SimulatedBeacon device = device();
            if (device == null || !device.password.equals(password)) {
                mState = STATE_DISCONNECTED;
                reportState(STATE_DISCONNECTED, device == null ? REASON_LINK_LOST : REASON_PASSWORD_WRONG);
                return;
            }
            mCommonCfg = device.readCommon();
            mIBeaconCfg = device.readIBeacon();
            device.connection = this;
            mState = STATE_CONNECTED;
            reportState(STATE_CONNECTED, REASON_NORMAL);
        });
        return true;
    }

    public void disconnect() {
        SimulatedBeacon device = device();
        if (device != null && device.connection == this) {
            device.connection = null;
        }
        linkClosed(REASON_NORMAL);
    }

    // Also called by SimulatedBeacon when the device drops the connection.
    void linkClosed(int reason) {
        if (mState == STATE_DISCONNECTED) {
            return;
        }
        mState = STATE_DISCONNECTED;
        mSubscribedTypes.clear();
        post(() -> reportState(STATE_DISCONNECTED, reason));
    }

    public void subscribeSensorDataNotify(int type, Class<? extends KBNotifyData> cls) {
        if (mState == STATE_CONNECTED && !mSubscribedTypes.contains(type)) {
            mSubscribedTypes.add(type);
        }
    }

    // Called by SimulatedBeacon for a notification the device sends.
    void notifyData(int type, KBNotifyData data) {
        post(() -> {
            if (mState == STATE_CONNECTED && mSubscribedTypes.contains(type) && mNotifyDataDelegate != null) {
                mNotifyDataDelegate.onNotifyDataReceived(this, type, data);
            }
        });
    }

    // Writes the fields set on each config (common or iBeacon) into the device.
    public void modifyConfig(ArrayList<KBCfgBase> cfgList, ActionCallback callback) {
        ArrayList<HashMap<String, Object>> dicts = new ArrayList<>();
        for (KBCfgBase cfg : cfgList) {
            dicts.add(cfg.toDictionary());
        }
        post(() -> {
            SimulatedBeacon device = connectedDevice();
            if (device == null) {
                callback.onActionComplete(false, new KBException(KBException.ERR_NOT_CONNECTED, "beacon not connected"));
                return;
            }
            int fieldNum = 0;
            for (int i = 0; i < cfgList.size(); i++) {
                if (!(cfgList.get(i) instanceof KBCfgCommon) && !(cfgList.get(i) instanceof KBCfgIBeacon)) {
                    callback.onActionComplete(false, new KBException(KBException.ERR_PARA_INVALID, "config type not writable here"));
                    return;
                }
                fieldNum += dicts.get(i).size();
            }
            if (fieldNum == 0) {
                callback.onActionComplete(false, new KBException(KBException.ERR_NO_PARAMETERS, "no parameters to write"));
                return;
            }
            for (int i = 0; i < cfgList.size(); i++) {
                if (cfgList.get(i) instanceof KBCfgCommon) {
                    device.writeCommon(dicts.get(i));
                    mCommonCfg.updateConfig(dicts.get(i));
                } else {
                    device.writeIBeacon(dicts.get(i));
                    mIBeaconCfg.updateConfig(dicts.get(i));
                }
            }
            callback.onActionComplete(true, null);
        });
    }

    // Writes the fields set on the nearby trigger (type 4) into the device.
    public void modifyTrigger(KBCfgNearbyTrigger trigger, ActionCallback callback) {
        HashMap<String, Object> dict = trigger.toDictionary();
        post(() -> {
            SimulatedBeacon device = connectedDevice();
            Object type = dict.get(KBCfgNearbyTrigger.TRIGGER_TYPE);
            if (device == null) {
                callback.onActionComplete(false, new KBException(KBException.ERR_NOT_CONNECTED, "beacon not connected"));
            } else if (dict.isEmpty()) {
                callback.onActionComplete(false, new KBException(KBException.ERR_NO_PARAMETERS, "no parameters to write"));
            } else if (type != null && !type.equals(4)) {
                callback.onActionComplete(false, new KBException(KBException.ERR_PARA_INVALID, "trigger type not supported"));
            } else {
                device.writeTrigger(dict);
                callback.onActionComplete(true, null);
            }
        });
    }

    // Answers a nearby trigger (type 4) holding all the device's trigger fields.
    public void readTriggerConfig(int triggerType, ReadConfigCallback callback) {
        post(() -> {
            SimulatedBeacon device = connectedDevice();
            if (device == null) {
                callback.onReadComplete(false, null, new KBException(KBException.ERR_NOT_CONNECTED, "beacon not connected"));
            } else if (triggerType != 4) {
                callback.onReadComplete(false, null, new KBException(KBException.ERR_PARA_INVALID, "trigger type not supported"));
            } else {
                callback.onReadComplete(true, device.readTrigger(), null);
            }
        });
    }

    // "msg" -> "reset": the device restores its factory settings, answers, then drops the connection.
    public void sendCommand(HashMap<String, Object> cmd, ActionCallback callback) {
        Object msg = cmd.get("msg");
        post(() -> {
            SimulatedBeacon device = connectedDevice();
            if (device == null) {
                callback.onActionComplete(false, new KBException(KBException.ERR_NOT_CONNECTED, "beacon not connected"));
            } else if (!"reset".equals(msg)) {
                callback.onActionComplete(false, new KBException(KBException.ERR_CMD_FAILED, "unknown command"));
            } else {
                device.factoryReset();
                callback.onActionComplete(true, null);
                device.dropConnection();
            }
        });
    }
}
