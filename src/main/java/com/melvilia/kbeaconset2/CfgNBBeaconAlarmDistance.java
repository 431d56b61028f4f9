/*
 * Screen for choosing how far the nearby alarm reaches, in three steps labeled near, middle and
 * far, and writing the choice to the beacon in two stages. For preselection the saved alarm
 * distance is mapped back to a step by thresholds, while uploading maps each step to a fixed
 * distance value. Upload first sends the new distance through modifyTrigger. Only when that
 * succeeds does modifyReferancePower send a common config with a per-model 1-meter reference
 * power, and only the second write's success shows the dialog that closes the screen. Either
 * failure shows a toast with the library error code.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgBase;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBeacon;

import java.util.ArrayList;

public class CfgNBBeaconAlarmDistance extends CfgNBBeaconBase
{
    ListView mListView;
    CfgSingleElementAdapter mListViewAdapter;

    /**
     * Step codes stored per list row. They are matched in the upload handler and are not sent to
     * the beacon.
     */
    public  static  final int WORK_MODE_NEAR     = 1;
    public  static  final int WORK_MODE_MIDDLE        = 2;
    public  static  final int WORK_MODE_FARWAY   = 3;

    private int[] mSelectionValues;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_cfg_beacon_single_sel);

        String[] sletionTitles = new String[]{getString(R.string.track_alarm_distance_near),
                getString(R.string.track_alarm_distance_middle), getString(R.string.track_alarm_distance_farway)};
        mSelectionValues = new int[3];
        mSelectionValues[0] = WORK_MODE_NEAR;
        mSelectionValues[1] = WORK_MODE_MIDDLE;
        mSelectionValues[2] = WORK_MODE_FARWAY;

        int selectIndex;
        // Maps the saved distance to a row: up to 16 is near, above 16 up to 23 is middle,
        // anything higher is far. The upload values 13, 20 and 30 each land in their own band, so
        // for example 20 reads back as middle.
        if (mSavedNearbyCfg.getNbAlmDistance() <= 16){
            selectIndex = 0;
        }
        else if (mSavedNearbyCfg.getNbAlmDistance() <= 23){
            selectIndex = 1;
        }
        else{
            selectIndex = 2;
        }

        if (mSelectionValues == null) {
            mSelectionValues = new int[sletionTitles.length];
            for (int i=0; i<mSelectionValues.length; i++){
                mSelectionValues[i] = i;
            }
        }

        mListView = findViewById(R.id.beaconListView);
        mListViewAdapter = new CfgSingleElementAdapter(this, sletionTitles,"",selectIndex);
        mListView.setAdapter(mListViewAdapter);

        TextView tips = findViewById(R.id.beaconListTips);
        tips.setText(R.string.track_alarm_distance_tips);
    }

    /**
     * Writes a common config in which the only field set here is the 1-meter reference power. The
     * power is chosen from the lower-cased model name and, for k58, also from the hardware
     * version. A model matching none of the names leaves the power unset, but the config is still
     * sent.
     */
    private void modifyReferancePower(){
        KBCfgCommon cfgCommon = new KBCfgCommon();
        ArrayList<KBCfgBase> cfgList = new ArrayList<>(1);
        cfgList.add(cfgCommon);

        try {
            String beaconModel = mBeacon.model().toLowerCase();
            if (beaconModel.contains("k58")){
                if (mBeacon.hardwareVersion().equals("V1.1")) {
                    cfgCommon.setRefPower1Meters(-51);
                }
                else{
                    cfgCommon.setRefPower1Meters(-59);
                }
            }
            else if (beaconModel.contains("k59")){
                cfgCommon.setRefPower1Meters(-61);
            }
            else if (beaconModel.contains("k18")){
                cfgCommon.setRefPower1Meters(-54);
            }
        } catch (KBException e) {
            // This ends the method before the progress dialog is shown or anything is written.
            e.printStackTrace();
            return;
        }

        //update parameter
        mProgressDialog = new ProgressDialog(CfgNBBeaconAlarmDistance.this);
        // Reuses the base class's progress dialog field. The dialog is not cancelable, so the
        // screen stays blocked until the callback dismisses it.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(getString(R.string.upload_write_paramaters));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // 通过BLE连接修改配置参数
        mBeacon.modifyConfig(cfgList, new KBeacon.ActionCallback() {
            @Override
            public void onActionComplete(boolean bSuccess, KBException error) {
                // The null and showing checks keep dismiss from running on a dialog that is
                // already gone.
                if (mProgressDialog != null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }

                if (bSuccess) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CfgNBBeaconAlarmDistance.this,R.style.AlertDialogStyle);
                    builder.setTitle(CfgNBBeaconAlarmDistance.this.getString(R.string.upload_command_title));
                    builder.setMessage(CfgNBBeaconAlarmDistance.this.getString(R.string.upload_command_success));
                    builder.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            CfgNBBeaconAlarmDistance.this.finish();
                        }
                    });
                    builder.show();
                }
                else {
                    // The error code is formatted into the localized message.
                    String keyError = getString(R.string.nearby_command_execute_error, error.errorCode);
                    toastShow(keyError);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //  upload data to beacon
        if (item.getItemId() == R.id.menu_upload) {
            KBCfgNearbyTrigger newNearbyTriggerCfg = new KBCfgNearbyTrigger();

            // -1 means no row is selected; returning false skips both the upload and the base
            // handler.
            int cellIndex = mListViewAdapter.getSlectIndex();
            if (cellIndex == -1 || cellIndex > 3){
                return false;
            }

            // The row's step code, not its index, picks the distance that is written.
            int userMode = mSelectionValues[cellIndex];
            if (userMode == WORK_MODE_NEAR) {
                newNearbyTriggerCfg.setNbAlmDistance(13);
            }
            else if (userMode == WORK_MODE_MIDDLE){
                newNearbyTriggerCfg.setNbAlmDistance(20);
            }
            else{
                newNearbyTriggerCfg.setNbAlmDistance(30);
            }

            //  修改Trigger的参数，
            this.modifyTrigger(newNearbyTriggerCfg, new ConfigCallback() {
                @Override
                public void onConfigComplete(boolean isSuccess, KBException error) {
                    if (isSuccess){
                        // The second stage runs only after the trigger write succeeded, so a
                        // failed trigger write leaves the reference power untouched.
                        CfgNBBeaconAlarmDistance.this.modifyReferancePower();
                    }
                    else{
                        String keyError = getString(R.string.nearby_command_execute_error, error.errorCode);
                        toastShow(keyError);
                    }
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }
}
