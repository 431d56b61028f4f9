/*
 * Base for the nearby-trigger settings screens. On creation it looks up the beacon and the cached
 * trigger config for the MAC passed in the intent, and modifyTrigger is the shared path by which
 * subclasses write a partial trigger config to the beacon. modifyTrigger fills in missing fields,
 * shows a blocking progress dialog and sends the config over the beacon connection. On success it
 * merges the sent fields into the cached config, so later screens preselect from it, and then it
 * reports the outcome to the caller's callback.
 */
package com.melvilia.kbeaconset2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBeacon;
import com.kbeacon.kbeaconlib.KBeaconsMgr;

public class CfgNBBeaconBase extends AppBaseActivity
{
    KBeacon   mBeacon;
    String    mDeviceMacAddress;
    KBCfgNearbyTrigger    mSavedNearbyCfg;
    SharePreferenceMgr     mPrefMgr;
    ProgressDialog    mProgressDialog;

    /**
     * Reports the write result; the subclasses read error only on failure.
     */
    public interface ConfigCallback{
        void onConfigComplete(boolean isSuccess, KBException error);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        mDeviceMacAddress = intent.getStringExtra("INTENT_PARA_MAC_ADDRESS");
        // Without a MAC the screen closes, returning before mBeacon, mPrefMgr and mSavedNearbyCfg
        // are set; the screens built on this one return from onCreate too when isFinishing().
        if (mDeviceMacAddress == null){
            this.finish();
            return;
        }

        KBeaconsMgr mBeaconMgr = KBeaconsMgr.sharedBeaconManager(this);
        mBeacon = mBeaconMgr.getBeacon(mDeviceMacAddress);

        mPrefMgr = SharePreferenceMgr.shareInstance(this);
        // Cached trigger settings that each screen preselects from and that modifyTrigger merges
        // into.
        mSavedNearbyCfg = mPrefMgr.getBufferTriggerCfg(mDeviceMacAddress);
    }


    /*
        修改Trigger参数
     */
    void modifyTrigger(final KBCfgNearbyTrigger newCfgTrigger, final ConfigCallback configCallback){

        //  设置Trigger类型
        try {
            // A config without an action takes the saved one, and the trigger type is always
            // forced to 4.
            if (newCfgTrigger.getTriggerAction() == null){
                newCfgTrigger.setTriggerAction(this.mSavedNearbyCfg.getTriggerAction());
            }
            newCfgTrigger.setTriggerType(4);
        } catch (KBException e) {
            e.printStackTrace();
            // On this failure the method returns without calling configCallback.
            return;
        }

        //update parameter
        mProgressDialog = new ProgressDialog(CfgNBBeaconBase.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(getString(R.string.upload_write_paramaters));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // 通过BLE连接修改配置参数
        mBeacon.modifyTrigger(newCfgTrigger, new KBeacon.ActionCallback() {
            @Override
            public void onActionComplete(boolean bSuccess, KBException error) {
                if (mProgressDialog != null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }

                if (bSuccess){
                    //  修改保存的Trigger
                    try {
                        // Merges only after a successful write, so the cache matches what the
                        // beacon accepted.
                        mSavedNearbyCfg.updateConfig(newCfgTrigger.toDictionary());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called on both outcomes, after the progress dialog has been dismissed.
                configCallback.onConfigComplete(bSuccess, error);
            }
        });
    }
}
