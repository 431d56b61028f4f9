/*
 * Edits the beacon's nearby group ID. The current value from the saved nearby config fills a text
 * field. The upload menu item parses that text, checks the upper limit and sends the value in a
 * nearby trigger through modifyTrigger. A successful upload ends in a dialog that closes the
 * screen, and a failure shows the error code in a toast.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import com.kbeacon.kbeaconlib.KBException;

/**
 * activity for configuring the beacon nearby group ID
 *
 */
public class CfgNBGroupID extends CfgNBBeaconBase  {
    EditText mFieldEditGroupID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        setContentView(R.layout.activity_cfg_nb_groupid);

        mFieldEditGroupID = this.findViewById(R.id.beacon_group_id);
        mFieldEditGroupID.setText(String.valueOf(mSavedNearbyCfg.getNbGroupID()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_upload) {

            String groupID = mFieldEditGroupID.getText().toString();
            int iGroupID;
            try {
                // Integer.valueOf parses decimal text such as "12"; text with letters or spaces
                // throws and lands in the catch.
                iGroupID = Integer.valueOf(groupID);
            } catch (NumberFormatException e) {
                // An empty entry or one beyond int range is refused the same way as a large one.
                iGroupID = Integer.MAX_VALUE;
            }
            // Only the upper bound is checked here: 4095 is sent, while 4096 shows the tip and
            // nothing is uploaded.
            if (iGroupID > 4095) {
                toastShow(getString(R.string.cfg_beacon_nb_group_id_tip));
                return super.onOptionsItemSelected(item);
            }

            // The trigger carries only the group ID.
            KBCfgNearbyTrigger cfgNearby = new KBCfgNearbyTrigger();
            try {
                // A value rejected here is only logged, and the trigger is still handed to
                // modifyTrigger.
                cfgNearby.setNbGroupID(iGroupID);
            }
            catch (KBException e) {
                e.printStackTrace();
            }

            this.modifyTrigger(cfgNearby, new ConfigCallback() {
                public void onConfigComplete(boolean bSuccess, KBException error){
                    if (bSuccess) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CfgNBGroupID.this, R.style.AlertDialogStyle);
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
