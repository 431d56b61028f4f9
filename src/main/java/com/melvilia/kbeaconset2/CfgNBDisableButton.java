/*
 * Offers a two-row list to enable or disable the beacon's button and uploads the choice as the
 * advertising flags of the common configuration. onCreate reads the current flags to preselect a
 * row. The upload menu item takes the adapter's selected row, maps it through mSelectionValues and
 * sends a one-item config list straight to the beacon with modifyConfig.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgBase;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon;
import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBeacon;

import java.util.ArrayList;

public class CfgNBDisableButton extends CfgNBBeaconBase {

    /**
     * The two flag values written for the two list rows, in the same order as mSelectionTitle.
     */
    public static final int ADV_FLAG_ENABLE_ALWAYS_POWER_ON = 0x01;
    public static final int ADV_FLAG_DISABLE_ALWAYS_POWER_ON = 0x05;
    /**
     * Number of rows; a selection at or past this index is refused on upload.
     */
    public static final int MAX_SELECT_OPTION = 2;

    ListView mListView;
    CfgSingleElementAdapter mListViewAdapter;

    private String [] mSelectionTitle;
    private int  [] mSelectionValues;
    private int mSelectedIndex ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_cfg_beacon_single_sel);

        //32 is the common configuration type
        KBCfgCommon cfgCommon = (KBCfgCommon) mBeacon.getConfigruationByType(32);
        int advFlags = cfgCommon.getAdvFlags();

        mSelectionTitle = new String [] {
                getString(R.string.ENABLE_BUTTON_TEXT),
                getString(R.string.DISABLE_BUTTON_TEXT)};
        mSelectionValues = new int [] {ADV_FLAG_ENABLE_ALWAYS_POWER_ON,
            ADV_FLAG_DISABLE_ALWAYS_POWER_ON};

        // Only an exact match with the enable value selects the first row; any other flags value,
        // including one with extra bits set, preselects the disable row.
        if (advFlags == ADV_FLAG_ENABLE_ALWAYS_POWER_ON)
            mSelectedIndex = 0;
        else
            mSelectedIndex = 1;

        this.mListView = findViewById(R.id.beaconListView);
        mListViewAdapter = new CfgSingleElementAdapter(this, mSelectionTitle, "",mSelectedIndex);
        mListView.setAdapter(mListViewAdapter);

        //set tips
        TextView tipViews = findViewById(R.id.beaconListTips);
        tipViews.setText(R.string.BUTTON_ENABLE_TIPS);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_upload) {
            KBCfgCommon cfgParams = new KBCfgCommon();
            // -1 means no row is selected; in that case, or for an out-of-range index, nothing is
            // sent and the menu falls through to the superclass.
            int selected = mListViewAdapter.getSlectIndex();
            if ((selected == -1) || (selected >= MAX_SELECT_OPTION))
                return super.onOptionsItemSelected(item);

            ArrayList<KBCfgBase> cfgList = new  ArrayList<KBCfgBase>(1);
            cfgList.add(cfgParams);
            // The row index maps to flags by position, so row 1 sends
            // ADV_FLAG_DISABLE_ALWAYS_POWER_ON.
            cfgParams.setAdvFlags(mSelectionValues[selected]);

            // This goes through the beacon's own modifyConfig with a list holding just the common
            // config, not through modifyTrigger.
            this.mBeacon.modifyConfig(cfgList, new KBeacon.ActionCallback() {
                public void onActionComplete(boolean success, KBException error) {

                    // Success shows a dialog whose OK button closes the screen; failure toasts the
                    // error code.
                    if (success) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CfgNBDisableButton.this, R.style.AlertDialogStyle);
                        builder.setTitle(getString(R.string.upload_command_title));
                        builder.setMessage(getString(R.string.upload_command_success));
                        builder.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                               finish();
                            }
                        });
                        builder.show();
                    } else {
                        String msg = getString(R.string.nearby_command_execute_error, error.errorCode);
                        toastShow(msg);
                    }
                }
            });

        }

        return super.onOptionsItemSelected(item);
    }
}
