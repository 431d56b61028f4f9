/*
 * Shows a list of further settings for one beacon and routes each tap either to its own screen or,
 * for factory reset, to a confirm-and-send flow here. getMenuList builds the rows as MenuValue
 * objects, and onItemClick switches on the tapped row's action value. Every settings screen is
 * started with FINISH_DEVICE_REBOOT as its request code. When a screen returns that same value as
 * its result, this screen passes it to its own caller and closes, so a device reboot unwinds the
 * whole chain. A successful reset ends the same way, after the default password is saved for the
 * beacon.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon;
import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBeacon;

import java.util.ArrayList;
import java.util.HashMap;

public class CfgNBBeaconMoreDetails extends CfgNBBeaconBase implements AdapterView.OnItemClickListener {

    /**
     * These values name the action of each row and are matched in onItemClick through
     * MenuValue.mMenuIndex, not through list position. The display order in getMenuList differs:
     * reset is value 6 but shown in row 6, after range mode. Rows can therefore be reordered
     * without touching these values.
     */
    static final int Cell_index_moving_history = 1;
    static final int Cell_index_modifypwd = 2;
    static final int Cell_index_dfu = 3;
    static final int Cell_index_alarm_interval = 4;
    static final int Cell_index_disable_button = 5;
    static final int Cell_index_reset_cfg = 6;
    static final int Cell_index_environment_factor = 7;
    /**
     * The values must stay distinct, because they are case labels of one switch in onItemClick and
     * Java rejects duplicate labels.
     */
    static final int Cell_index_range_mode = 8;

    private ListView mListView;
    /**
     * onItemClick indexes this list by the tapped row position, so it must be the very list handed
     * to the adapter in onCreate.
     */
    ArrayList<MenuValue> mMenuListValue;
    private MenuAdapter menuAdapter;

    /**
     * Used both as the request code for every child screen and as the result code that signals a
     * reboot.
     */
    public static final int FINISH_DEVICE_REBOOT = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when the base class onCreate has already finished the activity, so no
        // layout is built for a screen that is closing.
        if (isFinishing()) return;
        setContentView(R.layout.beacon_detail_config);

        mListView = findViewById(R.id.beaconDetailList);

        TextView textViewVersion = findViewById(R.id.textViewVersion);
        String version = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        textViewVersion.setText(getString(R.string.copy_right_version, version));

        // Built once. The adapter and the click handler share this list, so each row stays matched
        // to its action.
        mMenuListValue = getMenuList();
        menuAdapter = new MenuAdapter(this, mBeacon, mMenuListValue);
        mListView.setAdapter(menuAdapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Rows are built in display order: history, alarm interval, environment, range mode, disable
     * button, password, reset, DFU.
     */
    private ArrayList<MenuValue> getMenuList() {
        ArrayList<MenuValue> listValues = new ArrayList<>(4);

        //设置项目
        String description = getString(R.string.track_menu_nb_history);
        MenuValue moving_his = new MenuValue(description, null, Cell_index_moving_history);
        listValues.add(moving_his);

        description = getString(R.string.nb_menu_item_alarm_interval);
        MenuValue alarm_interval = new MenuValue(description, null, Cell_index_alarm_interval);
        listValues.add(alarm_interval);

        description = getString(R.string.nb_menu_environment_configuration);
        MenuValue environment_cfg = new MenuValue(description, null, Cell_index_environment_factor);
        listValues.add(environment_cfg);

        description = getString(R.string.nb_menu_item_range_mode);
        MenuValue range_mode_cfg = new MenuValue(description, null, Cell_index_range_mode);
        listValues.add(range_mode_cfg);

        description = getString(R.string.nb_menu_item_disable_button);
        MenuValue disable_button_cfg = new MenuValue(description, null, Cell_index_disable_button);
        listValues.add(disable_button_cfg);


        description = getString(R.string.modify_password_title);
        MenuValue password_cfg = new MenuValue(description, null, Cell_index_modifypwd);
        listValues.add(password_cfg);

        description = getString(R.string.device_reset_configuration);
        MenuValue reset_cfg = new MenuValue(description, null, Cell_index_reset_cfg);
        listValues.add(reset_cfg);

        description = getString(R.string.DEVICE_DFU_TITLE);
        MenuValue dfu = new MenuValue(description, null, Cell_index_dfu);
        listValues.add(dfu);

        return listValues;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any child that returns FINISH_DEVICE_REBOOT closes
        // this screen and passes the same result up.
        if(resultCode == FINISH_DEVICE_REBOOT)
        {
            this.setResult(FINISH_DEVICE_REBOOT);
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is added to the menu here, so this screen shows no upload item.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long position) {
        // pos is the row position. For example, a tap on row 3 yields the range-mode entry, whose
        // action value is 8.
        MenuValue mvObj = mMenuListValue.get(pos);
        if (mvObj != null) {
            switch (mvObj.mMenuIndex) {
                case Cell_index_moving_history:{
                    Intent intent;
                    // Beacons whose common config reports enhanced proximity get the DM history
                    // screen; all others get the plain history screen.
                    KBCfgCommon commCfg = (KBCfgCommon)mBeacon.getConfigruationByType(32);
                    if(commCfg.isSupportEnhancedProximity()){
                        intent = new Intent(this, CfgNBBeaconDmHistory.class);
                    }
                    else {
                        intent = new Intent(this, CfgNBBeaconHistory.class);
                    }
                    intent.putExtra("INTENT_PARA_MAC_ADDRESS", mBeacon.getMac());
                    // Every settings screen uses the same request code, so onActivityResult treats
                    // all of them alike.
                    this.startActivityForResult(intent, FINISH_DEVICE_REBOOT);
                    break;
                }
                case Cell_index_dfu:{
                    Intent dfuIntent = new Intent(this, CfgBeaconDFUActivity.class);
                    // The DFU screen takes the MAC address under its own extra key instead of
                    // "INTENT_PARA_MAC_ADDRESS".
                    dfuIntent.putExtra(CfgBeaconDFUActivity.DEVICE_MAC_ADDRESS, mBeacon.getMac());
                    startActivityForResult(dfuIntent, FINISH_DEVICE_REBOOT);
                    break;
                }
                case Cell_index_modifypwd: {
                    Intent intent = new Intent(this, CfgBeaconPasswordActivity.class);
                    intent.putExtra("INTENT_PARA_MAC_ADDRESS", mBeacon.getMac());
                    this.startActivityForResult(intent, FINISH_DEVICE_REBOOT);
                    break;
                }
                case Cell_index_alarm_interval:{
                    Intent intent = new Intent(this, CfgNBAlarmInterval.class);
                    intent.putExtra("INTENT_PARA_MAC_ADDRESS", mBeacon.getMac());
                    this.startActivityForResult(intent, FINISH_DEVICE_REBOOT);
                    break;
                }
                case Cell_index_disable_button:{
                    Intent intent = new Intent(this, CfgNBDisableButton.class);
                    intent.putExtra("INTENT_PARA_MAC_ADDRESS", mBeacon.getMac());
                    this.startActivityForResult(intent, FINISH_DEVICE_REBOOT);
                    break;
                }
                case Cell_index_reset_cfg:{
                    // Reset opens no screen. It first asks for confirmation in a dialog and sends
                    // nothing until OK is pressed.
                    resetConfigToFactory();
                    break;
                }
                case Cell_index_environment_factor:{
                    Intent intent = new Intent(this, CfgNBBeaconEnvActivity.class);
                    intent.putExtra("INTENT_PARA_MAC_ADDRESS", mBeacon.getMac());
                    this.startActivityForResult(intent, FINISH_DEVICE_REBOOT);
                    break;
                }
                case Cell_index_range_mode:{
                    Intent intent = new Intent(this, CfgNBBeaconRangeMode.class);
                    intent.putExtra("INTENT_PARA_MAC_ADDRESS", mBeacon.getMac());
                    this.startActivityForResult(intent, FINISH_DEVICE_REBOOT);
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            // Logged with the fixed tag "DotsMarquee" and the row position when the row has no
            // entry.
            Log.e("DotsMarquee", "beacon field not exist:" + pos);
        }
    }

    private void resetConfigToFactory()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(R.string.make_sure_reset_device);
        // Cancel has no listener, so it only closes the dialog and no command is sent.
        builder.setNegativeButton(R.string.Dialog_Cancel, null);
        builder.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int i) {
                //发送重置命令
                HashMap<String, Object> mapCmd = new HashMap<>(3);
                mapCmd.put("msg", "reset");
                mBeacon.setConnStateDelegate(null);

                //show prompt information dialog
                mProgressDialog = new ProgressDialog(CfgNBBeaconMoreDetails.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setTitle(getString(R.string.upload_write_parameters));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                //sent command
                mBeacon.sendCommand(mapCmd, new KBeacon.ActionCallback() {
                    @Override
                    public void onActionComplete(boolean bConfigSuccess, KBException error) {
                        // Dismissed first on both outcomes, so the spinner is gone before the
                        // result dialog or toast appears.
                        mProgressDialog.dismiss();
                        if(bConfigSuccess) {
                            // The beacon is back on its factory password, so the next connection uses it too.
                            mPrefMgr.setSingleBeaconPassword(mDeviceMacAddress, MainActivity.DEFAULT_PASSWORD);
                            //show success dialog
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CfgNBBeaconMoreDetails.this, R.style.AlertDialogStyle);
                            alertBuilder.setMessage(R.string.reset_device_success);
                            // The OK choice is attached to the negative button. Pressing it sets
                            // the reboot result and ends this screen.
                            alertBuilder.setNegativeButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // This is the same result a child screen uses to signal a
                                    // reboot, so the caller closes too.
                                    setResult(FINISH_DEVICE_REBOOT);
                                    finish();
                                }
                            });
                            alertBuilder.show();
                        }
                        else
                        {
                            // On failure the screen stays open and the stored password is left as
                            // it was.
                            toastShow(R.string.reset_device_fail);
                        }
                    }
                });

            }

        });
        builder.show();
    }
}
