/*
 * Screen for choosing the nearby alarm interval from five fixed millisecond options and writing it
 * to the beacon. On creation it preselects the first option at or above the interval held in the
 * saved trigger config, and shows the options through a single-selection adapter with an "ms"
 * suffix. The upload menu item reads the chosen row, puts its value into a fresh trigger config
 * and hands it to the shared modifyTrigger, which fills in the remaining fields. Success shows a
 * dialog whose OK closes the screen; failure shows the error code.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import com.kbeacon.kbeaconlib.KBException;

public class CfgNBAlarmInterval extends CfgNBBeaconBase
{
    /**
     * Number of options. The title and value arrays below are index-aligned and hold exactly this
     * many entries.
     */
    public  static  final int MAX_SELECT_OPTION = 5;

    ListView mListView;
    CfgSingleElementAdapter mListViewAdapter;
    private int mSelectedIndex;

    private int[] mSelectionValues;
    private String[] mSelectionTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_cfg_beacon_single_sel);

        int valTrigerInterval = mSavedNearbyCfg.getNbAlmInterval();

        mSelectionTitle = new String[]{"500","1000","2000",
                "3000","4000"};

        mSelectionValues = new int[]{500,1000,2000,3000,4000};
        // Picks the first value not below the saved interval; for example, a saved 1500 gives
        // index 2 (2000). If the saved value exceeds 4000, no option matches and the index keeps
        // its default 0.
        for (int i=0; i<MAX_SELECT_OPTION; i++){
            if (mSelectionValues[i] >= valTrigerInterval){
                mSelectedIndex = i;
                break;
            }
        }

        mListView = findViewById(R.id.beaconListView);
        mListViewAdapter = new CfgSingleElementAdapter(this, mSelectionTitle, "ms", mSelectedIndex);
        mListView.setAdapter(mListViewAdapter);

        TextView tips = findViewById(R.id.beaconListTips);
        tips.setText(R.string.nb_alarm_interval_description);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //  upload data to beacon
        if (item.getItemId() == R.id.menu_upload) {

            final KBCfgNearbyTrigger newNearbyTriggerCfg = new KBCfgNearbyTrigger();
            try {
                int cellIndex = mListViewAdapter.getSlectIndex();
                // -1 means no row is selected, and then nothing is sent.
                if (cellIndex != -1 && cellIndex < MAX_SELECT_OPTION){
                    // Only the interval is set here. When this config carries no action,
                    // modifyTrigger copies the saved one into it.
                    newNearbyTriggerCfg.setNbALmInterval(mSelectionValues[cellIndex]);
                    this.modifyTrigger(newNearbyTriggerCfg, new ConfigCallback() {
                        @Override
                        public void onConfigComplete(boolean isSuccess, KBException error) {
                            if (isSuccess){
                                AlertDialog.Builder builder = new AlertDialog.Builder(CfgNBAlarmInterval.this,R.style.AlertDialogStyle);
                                builder.setTitle(CfgNBAlarmInterval.this.getString(R.string.upload_command_title));
                                builder.setMessage(CfgNBAlarmInterval.this.getString(R.string.upload_command_success));
                                builder.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        CfgNBAlarmInterval.this.finish();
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
            } catch (KBException e) {
                e.printStackTrace();
            }
        }
        // The menu event goes on to the base handler whether or not an upload started.
        return super.onOptionsItemSelected(item);
    }
}
