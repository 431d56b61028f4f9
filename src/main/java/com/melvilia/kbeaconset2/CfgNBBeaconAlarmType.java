/*
 * Screen for choosing which alarm actions the nearby trigger fires, shown as checkboxes that each
 * stand for one bit of the trigger action value. On creation the saved action is split into
 * checkbox states, and the adapter writes taps into that same state array. Upload ORs the checked
 * bits back together, adds bit 4 every time, records the result in preferences and sends it
 * through modifyTrigger. Success shows a dialog whose OK closes the screen.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import com.kbeacon.kbeaconlib.KBException;

public class CfgNBBeaconAlarmType extends CfgNBBeaconBase
{
    /**
     * Number of action rows. onCreate raises it from 2 to 3 for some models, before the arrays
     * below are sized from it.
     */
    private int     MAX_TRIGGER_ALARM_TYPE = 2;

    ListView mListView;
    CfgCheckboxAdapter mListViewAdapter;

    private boolean[] mSelectedSwitch;
    private int     mSelectedValues;

    private int[] mSelectionValues;
    private String[] mSelectionTitles;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base has closed the screen when no MAC was passed; mBeacon is not set then.
        if (isFinishing()) return;
        setContentView(R.layout.activity_cfg_beacon_single_sel);

        //  models containing "t" also offer the advertisement action
        if (mBeacon.model().indexOf("t")>= 0){
            MAX_TRIGGER_ALARM_TYPE = 3;
        }

        mSelectedSwitch = new boolean[MAX_TRIGGER_ALARM_TYPE];
        mSelectionValues = new int[MAX_TRIGGER_ALARM_TYPE];
        // Bit masks per row, aligned with the titles: vibrate is 8, sound is 2, and advertisement
        // is 1 when that row exists.
        mSelectionValues[0] = 8;
        mSelectionValues[1] = 2;
        if (MAX_TRIGGER_ALARM_TYPE == 3) {
            mSelectionValues[2] = 1;
        }

        mSelectionTitles = new String[MAX_TRIGGER_ALARM_TYPE];
        mSelectionTitles[0] = getString(R.string.track_alarm_type_virbriate);
        mSelectionTitles[1] = getString(R.string.track_alarm_type_sound);
        if (MAX_TRIGGER_ALARM_TYPE == 3) {
            mSelectionTitles[2] = getString(R.string.track_alarm_type_advertisement);
        }
        mSelectedValues = mSavedNearbyCfg.getTriggerAction();

        updateSwitchFromValue();
        mListView = findViewById(R.id.beaconListView);
        mListViewAdapter = new CfgCheckboxAdapter(this, mSelectionTitles, mSelectedSwitch);
        mListView.setAdapter(mListViewAdapter);
    }

    /**
     * Sets a row's switch when its bit is present in the action; for example, a saved action of 10
     * (8|2) checks vibrate and sound. It never clears a switch and relies on the newly created
     * array starting all false.
     */
    private void updateSwitchFromValue(){
        for (int i=0; i<mSelectionValues.length; i++){
            if ((mSelectionValues[i] & this.mSelectedValues) > 0){
                mSelectedSwitch[i] = true;
            }
        }
    }

    /**
     * Rebuilds the action from scratch as the OR of the checked rows' bits; for example, checking
     * only sound gives 2.
     */
    private void updateValueFromSwitch(){
        mSelectedValues = 0;
        for (int i=0; i<mSelectedSwitch.length; i++){
            if (mSelectedSwitch[i]){
                mSelectedValues |= mSelectionValues[i];
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //  upload data to beacon
        if (item.getItemId() == R.id.menu_upload) {

            updateValueFromSwitch();

            KBCfgNearbyTrigger newNearbyTriggerCfg = new KBCfgNearbyTrigger();
            // Bit 4 is added whatever was checked, so sound alone becomes 6 and nothing checked
            // becomes 4.
            int curTriggerAction = mSelectedValues | 4;
            try {
                // The action is recorded in preferences before the beacon write starts. If either
                // call throws, setTriggerAction may not have run, and modifyTrigger then copies
                // the saved action into a config that has none.
                mPrefMgr.setDeviceTriggerAction(mBeacon.getMac(), 4, curTriggerAction);
                newNearbyTriggerCfg.setTriggerAction(curTriggerAction);
            } catch (KBException e) {
                e.printStackTrace();
            }

            this.modifyTrigger(newNearbyTriggerCfg, new ConfigCallback() {
                @Override
                public void onConfigComplete(boolean isSuccess, KBException error) {
                    if (isSuccess){
                        AlertDialog.Builder builder = new AlertDialog.Builder(CfgNBBeaconAlarmType.this,R.style.AlertDialogStyle);
                        builder.setTitle(CfgNBBeaconAlarmType.this.getString(R.string.upload_command_title));
                        builder.setMessage(CfgNBBeaconAlarmType.this.getString(R.string.upload_command_success));
                        builder.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                CfgNBBeaconAlarmType.this.finish();
                            }
                        });
                        builder.show();
                    }
                    else{
                        toastShow("send command to beacon error:"+error.errorCode);
                    }
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }
}
