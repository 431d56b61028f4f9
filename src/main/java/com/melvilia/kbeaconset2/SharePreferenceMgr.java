package com.melvilia.kbeaconset2;

import android.content.Context;
import android.content.SharedPreferences;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;

import java.util.HashMap;

/**
 * One per app. Keeps each beacon's password and last trigger action in SharedPreferences, and
 * buffers the nearby trigger config read when connecting, so every screen shares one object.
 */
public class SharePreferenceMgr {
    private static SharePreferenceMgr sPrefMgr;

    private final Context mCtx;
    private final SharedPreferences mPref;
    private final HashMap<String, KBCfgNearbyTrigger> mBufferTriggerCfg = new HashMap<>();

    private SharePreferenceMgr(Context ctx) {
        mCtx = ctx;
        mPref = ctx.getSharedPreferences("kbeaconset2", Context.MODE_PRIVATE);
    }

    public static synchronized SharePreferenceMgr shareInstance(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        if (sPrefMgr == null || sPrefMgr.mCtx != appCtx) {
            sPrefMgr = new SharePreferenceMgr(appCtx);
        }
        return sPrefMgr;
    }

    public void setBufferTriggerCfg(String mac, KBCfgNearbyTrigger cfg) {
        mBufferTriggerCfg.put(mac, cfg);
    }

    public KBCfgNearbyTrigger getBufferTriggerCfg(String mac) {
        return mBufferTriggerCfg.get(mac);
    }

    public void setSingleBeaconPassword(String mac, String password) {
        mPref.edit().putString("pwd_" + mac, password).apply();
    }

    /**
     * Returns null when no password was saved for the beacon.
     */
    public String getSingleBeaconPassword(String mac) {
        return mPref.getString("pwd_" + mac, null);
    }

    public void setDeviceTriggerAction(String mac, int triggerType, int action) {
        mPref.edit().putInt("action_" + mac + "_" + triggerType, action).apply();
    }

    /**
     * Returns -1 when no action was saved.
     */
    public int getDeviceTriggerAction(String mac, int triggerType) {
        return mPref.getInt("action_" + mac + "_" + triggerType, -1);
    }
}
