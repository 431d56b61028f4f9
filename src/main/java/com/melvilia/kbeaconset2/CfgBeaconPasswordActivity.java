/*
 * Lets the user set a new beacon password from the upload menu item. The two text fields are
 * checked for length and equality, then the password is put into a new KBCfgCommon and sent
 * through mBeacon.modifyConfig. A spinner dialog blocks input while the write runs and is closed
 * in the asynchronous callback, which also saves the password through mPrefMgr on success.
 * onCreate must bind the fields before any menu press reaches onOptionsItemSelected.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgBase;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon;
import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBeacon;

import java.util.ArrayList;

public class CfgBeaconPasswordActivity extends CfgNBBeaconBase {
    EditText mFieldEditPwd;
    EditText mFieldNewPwdCfm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfg_newpassword);

        mFieldEditPwd = findViewById(R.id.beacon_new_pwd);
        mFieldNewPwdCfm = findViewById(R.id.beacon_new_confirm_pwd);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item falls through to the base class handler at the end.
        if (item.getItemId() == R.id.menu_upload) {
            String newPwd = mFieldEditPwd.getText().toString();
            String newPwdCfm = mFieldNewPwdCfm.getText().toString();

            //check the new password is match len
            if( newPwdCfm.length() < 8 || newPwdCfm.length() > 16) {
                // Only the confirmation length is tested, but the equality check that follows
                // carries the 8 to 16 range over to the first field. For example, 7 or 17
                // characters are rejected, while 8 or 16 pass. Returning true marks the menu event
                // as handled without uploading.
                new AlertDialog.Builder(this, R.style.AlertDialogStyle).setTitle(R.string.common_error_title)
                        .setMessage(R.string.password_length_error)
                        .setPositiveButton(R.string.Dialog_OK, null).show();
                return true;
            }

            //check the two input is equal
            if (!newPwdCfm.equals(newPwd)) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyle).setTitle(R.string.common_error_title)
                        .setMessage(R.string.password_not_equal)
                        .setPositiveButton(R.string.Dialog_OK, null).show();
                return true;
            }

            // A null configuration for type 32 is taken to mean no connected beacon, so the method
            // returns false without writing anything.
            KBCfgCommon commonCfg = (KBCfgCommon) mBeacon.getConfigruationByType(32);
            if (commonCfg == null) {
                this.toastShow(this.getString(R.string.device_is_not_connected));
                return false;
            }

            //set password
            KBCfgCommon config = new KBCfgCommon();
            try {
                // setPassword can throw KBException, which skips the dialog and the upload and
                // goes to the catch block.
                config.setPassword(newPwdCfm);

                //show progress dialog
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setTitle(this.getString(R.string.upload_write_paramaters));
                mProgressDialog.setIndeterminate(false);
                // Being non-cancelable keeps the user on the spinner until the callback dismisses
                // it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                //upload the configuration
                ArrayList<KBCfgBase> cfglist = new ArrayList<KBCfgBase>(3);
                // The change list holds only this one config object.
                cfglist.add(config);
                mBeacon.modifyConfig(cfglist, new KBeacon.ActionCallback() {
                    @Override
                    public void onActionComplete(boolean bConfig, KBException error) {
                        //dismiss the process dialog
                        if (mProgressDialog != null && (mProgressDialog.isShowing()) ){
                            // The check skips a dialog that is null or already closed by the time
                            // the callback runs.
                            mProgressDialog.dismiss();
                        }

                        //on upload config complete.
                        if (bConfig){
                            // Stored once the beacon holds it, for the next connection.
                            mPrefMgr.setSingleBeaconPassword(mDeviceMacAddress, newPwdCfm);
                            //show the upload result information,
                            new AlertDialog.Builder(CfgBeaconPasswordActivity.this, R.style.AlertDialogStyle).setTitle(R.string.upload_data_title)
                                    .setMessage(R.string.upload_data_success)
                                    .setPositiveButton(R.string.Dialog_OK, null).show();
                        }
                        else {
                            // Error code 7 gets its own message, and any other code is shown as a
                            // number in the toast.
                            if (error.errorCode == 7){
                                CfgBeaconPasswordActivity.this.toastShow(CfgBeaconPasswordActivity.this.getString(R.string.upload_config_no_needed));
                            }
                            else {
                                CfgBeaconPasswordActivity.this.toastShow("config failed for error:" + error.errorCode);
                            }
                        }
                    }
                });
            }
            catch (KBException exception){
                exception.printStackTrace();
                // The exception may be thrown before this call created the progress dialog, hence
                // the null and showing check.
                if (mProgressDialog != null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                new AlertDialog.Builder(this, R.style.AlertDialogStyle).setTitle(R.string.common_error_title)
                        .setMessage(exception.getMessage())
                        .setPositiveButton(R.string.Dialog_OK, null).show();
            }
            // True is returned once the upload has started or failed locally, and the beacon's
            // answer arrives later through the callback.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
