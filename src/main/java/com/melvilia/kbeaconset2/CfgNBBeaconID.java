/*
 * Lets the user edit the iBeacon major and minor values of one beacon, shown here as group and
 * serial IDs, and write them back to it. onCreate finds the beacon by the MAC address passed in
 * the intent and fills both fields from its iBeacon config. Choosing the upload menu item runs
 * sendCfgToDevice. That method checks the text, shows a spinner and sends a one-entry config list
 * through modifyConfig. Its callback removes the spinner, then either shows a success dialog that
 * closes the screen on OK or toasts the error code.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgBase;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgIBeacon;
import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBeacon;
import com.kbeacon.kbeaconlib.KBeaconsMgr;

import java.util.ArrayList;

//配置 beacon major和minor
public class CfgNBBeaconID extends AppBaseActivity{
	
	EditText mFieldEditGroupID;
	EditText mFieldEditSerialID;
	
	String mDeviceMacAddress;
	KBeacon mBeacon;
	ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cfg_nb_beacon_id);
		
		//获取需要配置的设备
		this.mDeviceMacAddress = this.getIntent().getStringExtra("INTENT_PARA_MAC_ADDRESS");
		this.mBeacon = KBeaconsMgr.sharedBeaconManager(this).getBeacon(this.mDeviceMacAddress);
		//config type 4: iBeacon
		KBCfgIBeacon ibeaconCfg = (KBCfgIBeacon)this.mBeacon.getConfigruationByType(4);
		
		this.mFieldEditGroupID = this.findViewById(R.id.beacon_group_id);
		// A zero ID leaves the field empty. On upload an empty group field becomes 0 again, so a
		// beacon with major 0 keeps it unchanged.
		if(ibeaconCfg.getMajorID() != 0)
			this.mFieldEditGroupID.setText(String.valueOf(ibeaconCfg.getMajorID()));
		this.mFieldEditSerialID = this.findViewById(R.id.beacon_serial_id);
		if(ibeaconCfg.getMinorID() != 0)
			this.mFieldEditSerialID.setText(String.valueOf(ibeaconCfg.getMinorID()));
		
		TextView hintTips = this.findViewById(R.id.beacon_input_tip);
		hintTips.setText(R.string.cfg_beacon_majorid_tip);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		int id = item.getItemId();
		// Only the upload item is handled here; every other item goes to the base class.
		if (id == R.id.menu_upload) {
			this.sendCfgToDevice();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void sendCfgToDevice()
	{
		KBCfgIBeacon newCfg = new KBCfgIBeacon();
		Integer newGroupID, newSerialID;
		// The serial (minor) field is required, while an empty group (major) field is accepted and
		// treated as 0.
		if(this.mFieldEditSerialID.getText().toString().equals("")) {
			new AlertDialog.Builder(this,R.style.AlertDialogStyle)
					.setTitle(R.string.common_error_title)
					.setMessage(R.string.IBEACON_NB_ID_FMT_ERROR)
					.setPositiveButton(R.string.Dialog_OK, null)
					.show();
			return;
		}

		//valid the input data format
		try {
			if(this.mFieldEditGroupID.getText().toString().equals("")) {
				newGroupID = 0;
			}
			else {
				// Non-numeric text makes Integer.valueOf throw NumberFormatException, which the
				// catch below turns into the same format error dialog.
				newGroupID = Integer.valueOf( this.mFieldEditGroupID.getText().toString());
			}
			newSerialID = Integer.valueOf( this.mFieldEditSerialID.getText().toString());
			// 65535 is the largest 16-bit value an iBeacon major or minor can hold; for example
			// "70000" in either field is rejected here.
			if(newGroupID > 65535 || newSerialID > 65535)
			{
				new AlertDialog.Builder(this,R.style.AlertDialogStyle)
						.setTitle(R.string.common_error_title)
						.setMessage(R.string.IBEACON_NB_ID_FMT_ERROR)
						.setPositiveButton(R.string.Dialog_OK, null)
						.show();
				return;
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
			new AlertDialog.Builder(this,R.style.AlertDialogStyle)
					.setTitle(R.string.common_error_title)
					.setMessage(R.string.IBEACON_NB_ID_FMT_ERROR)
					.setPositiveButton(R.string.Dialog_OK, null)
					.show();
			return;
		}

		try {
			// The setters can throw KBException before the spinner has been created, which is why
			// the catch checks the dialog for null before dismissing it.
			newCfg.setMajorID(newGroupID);
			newCfg.setMinorID(newSerialID);

			// Not cancelable, so the user cannot leave while the write is in flight; the callback
			// or the catch below closes it.
			this.mProgressDialog = new ProgressDialog(this);
			this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.mProgressDialog.setTitle(this.getString(R.string.upload_write_paramaters));
			this.mProgressDialog.setIndeterminate(false);
			this.mProgressDialog.setCancelable(false);
			this.mProgressDialog.show();

			ArrayList<KBCfgBase> cfgList = new ArrayList<>(1);
			cfgList.add(newCfg);
			this.mBeacon.modifyConfig(cfgList, new KBeacon.ActionCallback() {
				@Override
				public void onActionComplete(boolean bChgSuccess, KBException error)
				{
					if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
					if(bChgSuccess)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(CfgNBBeaconID.this,R.style.AlertDialogStyle);
						builder.setTitle(CfgNBBeaconID.this.getString(R.string.upload_command_title));
						builder.setMessage(CfgNBBeaconID.this.getString(R.string.upload_command_success));
						builder.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								// The screen closes only after OK is pressed. On failure it stays
								// open so the user can correct the values and upload again.
								finish();
							}
						});
						builder.show();
					}
					else
					{
						String showInfo = CfgNBBeaconID.this.getString(R.string.nearby_command_execute_error,
								error.errorCode);
						CfgNBBeaconID.this.toastShow(showInfo);
					}
				}
			});
		}
		catch (KBException exception)
		{
			exception.printStackTrace();
			// The write never started, so its progress dialog is taken down and the error told.
			if(mProgressDialog != null && mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			this.toastShow(this.getString(R.string.nearby_command_execute_error, exception.errorCode));
		}

	}
}
