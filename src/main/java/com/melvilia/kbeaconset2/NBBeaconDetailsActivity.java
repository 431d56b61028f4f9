/*
 * Shows a connected beacon's identity, battery level, group and serial IDs, sleep window and
 * nearby-trigger state, and offers a menu that opens one settings screen per item. onCreate takes
 * the inherited mBeacon and mPrefMgr, registers the connection and notify delegates, builds the
 * menu and fills the views through updateDeviceInfo; onResume calls updateDeviceInfo again when
 * the screen comes back. The button switches the nearby trigger by building a KBCfgNearbyTrigger
 * and passing it to modifyTrigger. Before switching off, the current action is saved in
 * preferences so that switching on can restore it. A drop from connected to disconnected shows a
 * dialog that closes the screen, and onDestroy ends the connection.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgCommon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgIBeacon;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgSleepTime;
import com.kbeacon.kbeaconlib.KBException;
import com.kbeacon.kbeaconlib.KBSensorNotifyData.KBNotifyData;
import com.kbeacon.kbeaconlib.KBSensorNotifyData.KBProximityNotifyData;
import com.kbeacon.kbeaconlib.KBeacon;

import java.util.ArrayList;
import java.util.Locale;

public class NBBeaconDetailsActivity extends CfgNBBeaconBase implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Menu cell codes are stored in each MenuValue and matched in the onItemClick switch, so each
     * value must stay distinct; only one of the first two is ever added to the menu.
     */
    static final String LOG_TAG = "NBActivity";
    static final int Cell_index_id_seeting = 1;
    static final int Cell_index_group_id_setting = 2;
    static final int Cell_index_alarm_distance = 3;
    static final int Cell_index_alarm_type = 4;
    static final int Cell_index_sleep_time = 5;
    static final int Cell_index_more_setting = 6;

    /**
     * Last connection state seen, compared in the connection delegate to detect a drop from
     * connected to disconnected.
     */
    private int mConnectionState;
    private TextView mDeviceNameView;
    private ImageView mImageView;
    private Button mActiveButton;
    private TextView mBatteryLevelView;
    private TextView mMacAddressView;
    private TextView mSerialIDView;
    private TextView mGroupIDView;
    private TextView mSleepModeView;
    private TextView mDeviceModelView;
    private TextView mDeviceVerView;
    /**
     * Buffered trigger settings read once in onCreate; updateDeviceInfo takes the group ID, the
     * sleep window and the button label from it, and onClick reads its action.
     */
    private KBCfgNearbyTrigger mNearbyTriggerCfg;

    //menu
    private ListView mMenuListView;
    private MenuAdapter menuAdapter;
    ArrayList<MenuValue> mMenuListValue;
    private ProgressDialog mProgressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // super.onCreate can leave the activity already finishing, for example when no beacon was
        // found; returning here keeps mBeacon and the views from being touched.
        if (isFinishing()) return;
        setContentView(R.layout.activity_cfg_nb_beacon_details);

        // Seeding with the current state lets the delegate catch the first disconnect; the int
        // default of 0 would never match the connected value 3.
        this.mConnectionState = this.mBeacon.getState();
        this.mBeacon.setConnStateDelegate(this.mBeaconConnEvtCallback);

        //set sensor notify data callback delegate, subscribe proximity notify (type 1)
        this.mBeacon.setSensorDataNotifyDelegate(this.mBeaconNtfDataCallback);
        // Subscribes to type 1 with its data class, the same type the notify delegate checks
        // before casting.
        this.mBeacon.subscribeSensorDataNotify(1, KBProximityNotifyData.class);

        this.mImageView=findViewById(R.id.imageViewDevice);
        this.mDeviceNameView = findViewById(R.id.textViewDeviceName);
        this.mBatteryLevelView = findViewById(R.id.textViewBattery);
        this.mMacAddressView = findViewById(R.id.textViewMacAddress);
        this.mGroupIDView = findViewById(R.id.textViewGroupID);
        this.mSerialIDView = findViewById(R.id.textViewSerialID);
        this.mSleepModeView = findViewById(R.id.textViewSleepTime);
        this.mDeviceModelView = findViewById(R.id.textViewModel);
        this.mDeviceVerView = findViewById(R.id.textViewVer);
        //Trigger配置
        this.mNearbyTriggerCfg=this.mPrefMgr.getBufferTriggerCfg(this.mBeacon.getMac());
        //active button
        this.mActiveButton=findViewById(R.id.activityNbBtn);
        // The activity listens for clicks itself, so onClick filters by view id.
        this.mActiveButton.setOnClickListener(this);

        //Menu列表部分
        this.mMenuListView=findViewById(R.id.listMenuView);
        // Kept as a field because onItemClick looks entries up by list position; the adapter gets
        // the same list, so positions match the rows shown.
        this.mMenuListValue = this.getMenuList();
        this.menuAdapter=new MenuAdapter(this, mBeacon, mMenuListValue);
        this.mMenuListView.setAdapter(menuAdapter);
        this.mMenuListView.setOnItemClickListener(this);

        this.updateDeviceInfo();
    }

    private ArrayList<MenuValue> getMenuList(){

        ArrayList<MenuValue> list = new ArrayList<MenuValue>(4);
        //add group id (config type 32 is the common config)
        KBCfgCommon common = (KBCfgCommon) mBeacon.getConfigruationByType(32);
        // Exactly one ID entry is chosen by isSupportDM, so the menu always has five entries.
        if(common.isSupportDM()) {
            list.add(new MenuValue(getString(R.string.track_menu_group_id_setting), null, Cell_index_group_id_setting));
        }else {
            list.add(new MenuValue(getString(R.string.track_menu_id_setting), null, Cell_index_id_seeting));
        }

        //add alarm distance
        list.add(new MenuValue(getString(R.string.track_menu_alarm_distance), null, Cell_index_alarm_distance));
        //add alarm type
        list.add(new MenuValue(getString(R.string.track_menu_alm_type), null, Cell_index_alarm_type));
        //add sleep time
        list.add(new MenuValue(getString(R.string.track_menu_sleep_time), null, Cell_index_sleep_time));
        //add more details
        list.add(new MenuValue(getString(R.string.track_menu_more_details), null, Cell_index_more_setting));

        return list;
    }

    private void updateDeviceInfo()
    {
        String deviceName=this.mBeacon.getName();
        this.mDeviceNameView.setText(deviceName);

        Integer percent = this.mBeacon.getBatteryPercent();
        String text = this.getString(R.string.battery_level) + " " + percent + "%";
        this.mBatteryLevelView.setText(text);

        text =  this.mBeacon.getMac();
        this.mMacAddressView.setText(text);

        //config type 4 is the iBeacon config, 32 the common config
        KBCfgIBeacon iBeacon = (KBCfgIBeacon)this.mBeacon.getConfigruationByType(4);
        KBCfgCommon common = (KBCfgCommon)this.mBeacon.getConfigruationByType(32);

        text = this.getString(R.string.track_group_id) + " " ;
        // Follows the same isSupportDM choice as the menu: DM-capable beacons show the group ID
        // from the trigger settings, others show the iBeacon major ID.
        if(common.isSupportDM()){
            text += this.mNearbyTriggerCfg.getNbGroupID();
        }else {
            text += iBeacon.getMajorID();
        }
        this.mGroupIDView.setText(text);

        // Packs major into the high 16 bits and minor into the low ones, e.g. major 2, minor 5
        // gives 2*65536+5 = 131077; the 65536L keeps the product in long, so major 65535, minor
        // 65535 gives 4294967295 without int overflow.
        long serialID = iBeacon.getMajorID() * 65536L + iBeacon.getMinorID();
        text = this.getString(R.string.track_serial_id) + " " + String.valueOf(serialID);
        this.mSerialIDView.setText(text);

        KBCfgSleepTime sleepTime=this.mNearbyTriggerCfg.getNBSleepTime();
        // Equal start and end times mean no sleep window, so 22:00 to 22:00 shows N/A, while 22:30
        // to 6:05 shows "22:30 - 06:05"; Locale.ENGLISH keeps the digits ASCII.
        if(sleepTime.mSleepStartHour == sleepTime.mSleepEndHour && sleepTime.mSleepStartMinute == sleepTime.mSleepEndMinute){
            text = this.getString(R.string.track_sleep_time) + " N/A";
        }else {
            text = String.format(Locale.ENGLISH,"%s %02d:%02d - %02d:%02d", getString(R.string.track_sleep_time),
                    sleepTime.mSleepStartHour, sleepTime.mSleepStartMinute,
                    sleepTime.mSleepEndHour, sleepTime.mSleepEndMinute);
        }

        this.mSleepModeView.setText(text);

        //update trigger state
        if(this.mNearbyTriggerCfg.getTriggerAction() > 0){
            this.mActiveButton.setText(R.string.activity_nb_feature_off);
        }else{
            this.mActiveButton.setText(R.string.activity_nb_feature_on);
        }

        KBCfgCommon cfgCommon = (KBCfgCommon)this.mBeacon.getConfigruationByType(32);
        // Only the part of the model before the first underscore is shown, e.g. "ABC_1" shows
        // "ABC"; with no underscore, the model, version and image are all left as they were.
        int index= cfgCommon.getModel().indexOf("_");
        if(index != -1){
            text = this.getString(R.string.track_model) + " " + cfgCommon.getModel().substring(0,index);
            this.mDeviceModelView.setText(text);

            text = this.getString(R.string.track_version) + " " + cfgCommon.getVersion();
            this.mDeviceVerView.setText(text);

            String model = cfgCommon.getModel();
            if(model != null){
                // The image is picked by substring: K58 and K59 get their own pictures, and any
                // other model uses the k18 picture.
                if(model.contains("K58")){
                    this.mImageView.setImageResource(R.drawable.k58);
                }else if(model.contains("K59")){
                    this.mImageView.setImageResource(R.drawable.k59);
                }else{
                    this.mImageView.setImageResource(R.drawable.k18);
                }
            }
        }
    }

    //toggle the nearby trigger (type 4) on or off
    @Override
    public void onClick(View button)
    {
        if(button.getId() == R.id.activityNbBtn)
        {
            // A new config carrying only the nearby trigger type and the action fields set below
            // is sent, not the buffered one.
            KBCfgNearbyTrigger cfgTrigger=new KBCfgNearbyTrigger();
            cfgTrigger.setTriggerType(4);
            try {
                //disable
                if (this.mNearbyTriggerCfg.getTriggerAction() > 0) {
                    //backup trigger state
                    this.mPrefMgr.setDeviceTriggerAction(this.mBeacon.getMac(),
                            4,
                            this.mNearbyTriggerCfg.getTriggerAction());

                    // Action 0 is what updateDeviceInfo reads as off.
                    cfgTrigger.setTriggerAction(0);
                } else {
                    // -1 from preferences means no action was saved for this beacon.
                    int lastState = this.mPrefMgr.getDeviceTriggerAction(this.mBeacon.getMac(),
                            4);

                    // A saved action is restored only if it has at least one of bits 8, 2 or 4,
                    // e.g. saved 10 (8|2) is sent again, while saved 0, 1 or -1 falls back to
                    // action 8; both branches send interval 1500 and duration 250.
                    if (lastState == -1 ||
                            ((lastState & 8) == 0 && (lastState & 2) == 0 && (lastState & 4) == 0)) {
                        //no usable saved alarm action, use default action 8
                        cfgTrigger.setTriggerAction(8);
                        cfgTrigger.setNbALmInterval(1500);
                        cfgTrigger.setNbALmDuration(250);
                    } else {
                        cfgTrigger.setTriggerAction(lastState);
                        cfgTrigger.setNbALmInterval(1500);
                        cfgTrigger.setNbALmDuration(250);
                    }
                }
            } catch (KBException e) {
                // A failing setter only produces a toast here.
                this.toastShow(getString(R.string.trigger_send_cfg_failed));
            }
            // modifyTrigger, from the base class, reports back through the callback: on success
            // the views are redrawn and a confirmation dialog opens, otherwise the error code is
            // toasted.
            modifyTrigger(cfgTrigger, new CfgNBBeaconBase.ConfigCallback() {
                @Override
                public void onConfigComplete(boolean success, KBException error) {
                    if(success){
                        NBBeaconDetailsActivity.this.updateDeviceInfo();
                        new AlertDialog.Builder(NBBeaconDetailsActivity.this, R.style.AlertDialogStyle)
                                .setTitle(R.string.upload_command_title)
                                .setMessage(R.string.upload_command_success)
                                .setPositiveButton(R.string.Dialog_OK, null)
                                .show();
                    }else{
                        NBBeaconDetailsActivity.this.toastShow("send command to beacon error:" + error.errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
                            int index, long arg3) {
        // index is the row position and maps straight into mMenuListValue because the adapter was
        // built from that list.
        MenuValue value = this.mMenuListValue.get(index);
        if(value == null){
            Log.e(LOG_TAG, "beacon field not exist:" + index);
            return;
        }

        // Routing uses the stored cell code, not the position, so the menu order can change
        // without breaking it; every screen gets the beacon's MAC under the same extra key.
        switch (value.mMenuIndex){
            case Cell_index_id_seeting: {
                Intent intent = new Intent(this, CfgNBBeaconID.class);
                intent.putExtra("INTENT_PARA_MAC_ADDRESS", this.mBeacon.getMac());
                this.startActivity(intent);
                break;
            }
            case Cell_index_group_id_setting: {
                Intent intent = new Intent(this, CfgNBGroupID.class);
                intent.putExtra("INTENT_PARA_MAC_ADDRESS", this.mBeacon.getMac());
                this.startActivity(intent);
                break;
            }
            case Cell_index_alarm_distance: {
                Intent intent = new Intent(this, CfgNBBeaconAlarmDistance.class);
                intent.putExtra("INTENT_PARA_MAC_ADDRESS", this.mBeacon.getMac());
                this.startActivity(intent);
                break;
            }
            case Cell_index_alarm_type: {
                Intent intent = new Intent(this, CfgNBBeaconAlarmType.class);
                intent.putExtra("INTENT_PARA_MAC_ADDRESS", this.mBeacon.getMac());
                this.startActivity(intent);
                break;
            }
            case Cell_index_sleep_time: {
                Intent intent = new Intent(this, CfgNBBeaconSleepMode.class);
                intent.putExtra("INTENT_PARA_MAC_ADDRESS", this.mBeacon.getMac());
                this.startActivity(intent);
                break;
            }
            case Cell_index_more_setting: {
                Intent intent = new Intent(this, CfgNBBeaconMoreDetails.class);
                intent.putExtra("INTENT_PARA_MAC_ADDRESS", this.mBeacon.getMac());
                // Only this screen is started for a result (request code 1), so that a reboot
                // reported from it can close this screen in onActivityResult.
                this.startActivityForResult(intent, 1);
                break;
            }
            default:
                break;
        }
        Log.e(LOG_TAG,"click id:"+index);
    }

    private void showDisconnectDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(this.getString(R.string.disconnect_notice));
        builder.setMessage(this.getString(R.string.disconnection_description));
        builder.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishing leads to onDestroy, which disconnects the beacon and clears the
                // connection delegate.
                NBBeaconDetailsActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Proximity records are only logged; nothing on screen changes when they arrive.
     */
    private final KBeacon.NotifyDataDelegate mBeaconNtfDataCallback = new KBeacon.NotifyDataDelegate() {
        @Override
        public void onNotifyDataReceived(KBeacon beacon, int type, KBNotifyData data) {
            //type 1 is proximity notify data
            if(type == 1){
                KBProximityNotifyData pxNtfData = (KBProximityNotifyData)data;
                Log.v(LOG_TAG, "receive notify, utc:" + pxNtfData.nearbyEventUTCTime +
                        ", mac:" + pxNtfData.nearbyDeviceMac +
                        ", major:" + pxNtfData.nearbyDeviceMajorID +
                        ", minor:" + pxNtfData.nearbyDeviceMinorID +
                        ", second:" + pxNtfData.nearbySeconds +
                        ", distance:" + pxNtfData.nearbyDistance);
            }
        }
    };
    //call back for device’s state change. eg: connected devices for disconnected
    private final KBeacon.ConnStateDelegate mBeaconConnEvtCallback = new KBeacon.ConnStateDelegate() {
        @Override
        public void onConnStateChange(KBeacon beacon, int state, int nReason) {
            String devMac = beacon.getMac();
            // Events for any other beacon are ignored by comparing MAC addresses.
            if (!devMac.equals(mBeacon.getMac())) {
                return;
            }

            //state 3: connected, state 0: disconnected
            if (mConnectionState == 3 && state == 0) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                showDisconnectDlg();
            }
            // Stored after every event, so the next callback compares against the latest state.
            mConnectionState = state;
        }
    };

    @Override
    public void toastShow(String text)
    {
        Toast toast=Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving this screen ends the connection, then clears the delegate so later state changes
        // are not handled here. A screen closed for want of a MAC has no beacon.
        if (this.mBeacon == null) return;
        this.mBeacon.disconnect();
        this.mBeacon.setConnStateDelegate(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checks only resultCode, not requestCode; the only screen started for a result is the
        // more-details screen.
        if(resultCode == CfgNBBeaconMoreDetails.FINISH_DEVICE_REBOOT){
            finish();
        }
    }

    /**
     * called when context gets visible and activity can communicate with user,or return to current page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so on first start updateDeviceInfo fills the views twice; later
        // it redraws them when a settings screen closes.
        this.updateDeviceInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding any items.
        return true;
    }
}
