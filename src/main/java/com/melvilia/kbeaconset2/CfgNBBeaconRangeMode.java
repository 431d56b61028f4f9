/*
 * Lets the user pick one of two ranging modes, precision or normal, and write it to the beacon.
 * List rows map to device values through mSelectionValues, and the mode read from mSavedNearbyCfg
 * picks the starting row. On upload, a new KBCfgNearbyTrigger carrying only the chosen mode is
 * written with modifyTrigger. Success shows a dialog that closes the screen on OK; failure toasts
 * the error code.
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

public class CfgNBBeaconRangeMode extends CfgNBBeaconBase{
	ListView mListView;
	CfgSingleElementAdapter mListViewAdapter;
	
	//测距模式对应的参数 
	private int[] mSelectionValues;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_cfg_beacon_single_sel);
        
        //测距模式顺序：精准 普通
		//参数顺序：1 0 
        int currRangeMode;
		String[] itemValueArray ={
				this.getString(R.string.track_range_mode_precision),
				this.getString(R.string.track_range_mode_normal),
        };
		this.mSelectionValues = new int[2];
		this.mSelectionValues[0] = 1;
		this.mSelectionValues[1] = 0;
        // A stored mode of 1 preselects row 0 (precision); any other stored value, including 0,
        // preselects row 1 (normal).
        if( this.mSavedNearbyCfg.getNbRangeMode() == 1){
            currRangeMode = 0;
        }
        else{
            currRangeMode = 1;
        }

        this.mListView =this.findViewById(R.id.beaconListView);
        this.mListViewAdapter = new CfgSingleElementAdapter(this, itemValueArray, "", currRangeMode);
        this.mListView.setAdapter(mListViewAdapter);

        TextView tipsInfoView = this.findViewById(R.id.beaconListTips);
        tipsInfoView.setText(R.string.track_range_mode_tips);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the upload item builds and writes a trigger; other items go straight to the base
		// class.
		if (item.getItemId() == R.id.menu_upload) {
            KBCfgNearbyTrigger newTrigger = new KBCfgNearbyTrigger();
			try {
				int slectRow = this.mListViewAdapter.getSlectIndex();
				if(slectRow > this.mSelectionValues.length) {
					return false;
				}
                // The selected row picks the device value. For example, row 0 writes range mode 1
                // and row 1 writes 0.
                newTrigger.setNbRangeMode(this.mSelectionValues[slectRow]);
			}
			catch (KBException err) {
				err.printStackTrace();
			}
			
			//Write cfg to device
            this.modifyTrigger(newTrigger, new ConfigCallback()
            {
                @Override
                public void onConfigComplete(boolean bSuccess, KBException error){
                    if(bSuccess)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CfgNBBeaconRangeMode.this,R.style.AlertDialogStyle);
                        builder.setTitle(CfgNBBeaconRangeMode.this.getString(R.string.upload_command_title));
                        builder.setMessage(CfgNBBeaconRangeMode.this.getString(R.string.upload_command_success));
                        builder.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        });
                        builder.show();
                    }
                    else
                    {
                        String showInfo = CfgNBBeaconRangeMode.this.getString(R.string.nearby_command_execute_error, error.errorCode);
                        CfgNBBeaconRangeMode.this.toastShow(showInfo);
                    }
                }
            });
		}
		// The upload branch also reaches this call, so its return value comes from the base class
		// as well.
		return super.onOptionsItemSelected(item);
	}
}
