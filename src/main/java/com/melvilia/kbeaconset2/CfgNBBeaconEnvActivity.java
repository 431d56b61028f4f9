/*
 * Lets the user edit the nearby alarm factor and upload it to the beacon. onCreate fills the field
 * from mSavedNearbyCfg. The upload menu item runs sendCfgToDevice, which checks that the text is a
 * whole number from 10 to 30, puts it in a new KBCfgNearbyTrigger and passes that to
 * modifyTrigger. The screen closes once the user acknowledges the success dialog.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import com.kbeacon.kbeaconlib.KBException;

public class CfgNBBeaconEnvActivity  extends CfgNBBeaconBase {

    EditText mEnvironmentFactor;
    ProgressDialog mProgressDialog;
    String mDeviceMacAddress;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        setContentView(R.layout.activity_cfg_nb_environment);
        mDeviceMacAddress = getIntent().getStringExtra("INTENT_PARA_MAC_ADDRESS");
        mEnvironmentFactor = this.findViewById(R.id.beacon_enviroment_factory_id);
        // When the saved config has no factor, the field is left empty.
        Integer envFactor = mSavedNearbyCfg.getNbAlmFactory();
        if(envFactor != null) {
            mEnvironmentFactor.setText(String.valueOf(envFactor));
        }
        TextView tip = findViewById(R.id.beacon_input_tip);
        tip.setText(R.string.cfg_beacon_majorid_tip);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_upload: {
                sendCfgToDevice();
            }
            break;
            default:
                // Items other than upload go to the base class; upload returns true itself.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void sendCfgToDevice(){
        String envFactor = mEnvironmentFactor.getText().toString();
        // Empty text is rejected with the same error dialog before any parsing.
        if (envFactor.equals("")) {
            //show error alert
            new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setTitle(R.string.common_error_title)
                    .setMessage(R.string.BEACON_FACTOR_ID_FMT_ERROR)
                    .setPositiveButton(R.string.Dialog_OK,null)
                    .show();
            return;
        }

        KBCfgNearbyTrigger nearbyCfg = new KBCfgNearbyTrigger();
        try{
            // A non-numeric value throws and is caught below with the same dialog; the range is
            // inclusive, so 10 and 30 pass while 9 and 31 are rejected.
            Integer factorValue = Integer.valueOf(mEnvironmentFactor.getText().toString());
            if(factorValue >30 || factorValue < 10){
                new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                        .setTitle(R.string.common_error_title)
                        .setMessage(R.string.BEACON_FACTOR_ID_FMT_ERROR)
                        .setPositiveButton(R.string.Dialog_OK,null)
                        .show();
                return;
            }
            nearbyCfg.setNbAlmFactory(factorValue);
        }
        catch (Exception e){
            new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setTitle(R.string.common_error_title)
                    .setMessage(R.string.BEACON_FACTOR_ID_FMT_ERROR)
                    .setPositiveButton(R.string.Dialog_OK,null)
                    .show();
            return;
        }


        // Only the factor is set on the new trigger object passed here; on failure, the error code
        // from the exception is shown in a toast.
        this.modifyTrigger(nearbyCfg, new ConfigCallback() {
            @Override
            public void onConfigComplete(boolean result, KBException e) {
                if (result){
                    AlertDialog.Builder builder = new
                            AlertDialog.Builder(CfgNBBeaconEnvActivity.this, R.style.AlertDialogStyle);
                    builder.setTitle(getString(R.string.upload_command_title));
                    builder.setMessage(getString(R.string.upload_command_success));
                    builder.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CfgNBBeaconEnvActivity.this.finish();
                        }
                    });
                    builder.show();
                }
                else{
                    String errorMsg = getString(R.string.nearby_command_execute_error,e.errorCode);
                    toastShow(errorMsg);
                }
            }
        });
        return;
    }

}
