/*
 * Lets the user set a daily sleep window for the beacon's nearby trigger and upload it. onCreate
 * turns the saved hour and minute pairs into milliseconds since midnight, and a start equal to the
 * end means sleep mode is off. Tapping a time cell points the one shared time picker at that cell.
 * Each picker change then rewrites whichever time mModifyStartTime selects and redraws both cells.
 * The upload menu item turns the times back into hours and minutes, or into all zeros when the
 * checkbox is clear, and sends them through modifyTrigger.
 */
package com.melvilia.kbeaconset2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgNearbyTrigger;
import com.kbeacon.kbeaconlib.KBCfgPackage.KBCfgSleepTime;
import com.kbeacon.kbeaconlib.KBException;

public class CfgNBBeaconSleepMode extends CfgNBBeaconBase
        implements View.OnClickListener, TimePicker.OnTimeChangedListener,
                    CompoundButton.OnCheckedChangeListener {

    private TimePicker mTimePicker;

    private TextView mTextViewTitle;
    private TextView mStartTimeTxtView;
    private TextView mEndTimeTxtView;

    private RelativeLayout mStartTimeLayout;
    private RelativeLayout mEndTimeLayout;

    private Button mBtnDone;
    private Button mBtnCancel;

    /**
     * When true the picker edits the start time, otherwise the end time; onClick switches it and
     * onTimeChanged reads it.
     */
    private boolean mModifyStartTime = true;
    /**
     * Start and end are held as milliseconds since midnight, e.g. 20:00 is 20*3,600,000 =
     * 72,000,000.
     */
    private long mNewStartTime;
    private long mNewEndTime;

    private CheckBox mSleepModeCheckbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        setContentView(R.layout.activity_cfg_nb_sleep_time);

        //get start and end time layout
        mStartTimeLayout = this.findViewById(R.id.time_select_start_layout);
        mEndTimeLayout = this.findViewById(R.id.time_select_end_layout);

        mStartTimeLayout.setOnClickListener(this);
        mEndTimeLayout.setOnClickListener(this);

        //get start and end time TextView
        mStartTimeTxtView = this.findViewById(R.id.start_time_pick_result);
        mEndTimeTxtView = this.findViewById(R.id.textview_alert_tone_name);


        //get time picker and init listener
        mTimePicker = this.findViewById(R.id.startTimePicker);
        mTimePicker.setIs24HourView(true);
        mTimePicker.setOnTimeChangedListener(this);

        KBCfgSleepTime sleeptime = mSavedNearbyCfg.getNBSleepTime();
        //init start and end time
        mNewStartTime = ((sleeptime.mSleepStartHour * 60)
                + sleeptime.mSleepStartMinute) * 60 * 1000;

        mNewEndTime = ((sleeptime.mSleepEndHour * 60)
                + sleeptime.mSleepEndMinute) * 60 * 1000;

        //init sleep start checkbox
        mSleepModeCheckbox = this.findViewById(R.id.sleepModeSwitch);
        // Equal start and end mean sleep mode is disabled, and this includes the all-zero value
        // that the upload writes when sleep is off; the defaults below only give the cells
        // something to show.
        if (mNewStartTime == mNewEndTime) {
            //disable sleep mode, fill start time to 20:00, end time to 08:00
            mNewStartTime = 20*60*60*1000;
            mNewEndTime = 8*60*60*1000;
            updateStartAndEndTimeCell();
            mSleepModeCheckbox.setChecked(false);

            mStartTimeLayout.setEnabled(false);
            mEndTimeLayout.setEnabled(false);
        }
        else {
            mSleepModeCheckbox.setChecked(true);

            mStartTimeLayout.setEnabled(true);
            mEndTimeLayout.setEnabled(true);
            updateStartAndEndTimeCell();
        }
        // The picker starts on the start time, which it writes until a cell is tapped.
        updatePick2Time(mNewStartTime);

        // The listener is attached only after the initial setChecked above, so that call does not
        // run onCheckedChanged.
        mSleepModeCheckbox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
           //enable time cell
            mStartTimeLayout.setEnabled(true);
            mEndTimeLayout.setEnabled(true);

            // Times kept from before unchecking are reused; only an empty window, where start
            // equals end, is replaced by 20:00 to 08:00.
            if (mNewStartTime == mNewEndTime) {
                //fill start time to 20:00, end time to 08:00
                mNewStartTime = 20*60*60*1000;
                mNewEndTime = 8*60*60*1000;

                updateStartAndEndTimeCell();
            }
        }
        else {
            //disable time cell
            mStartTimeLayout.setEnabled(false);
            mEndTimeLayout.setEnabled(false);
        }
    }

    private void updatePick2Time(long timeMS)
    {
        // e.g. 49,500,000 ms gives hour 49,500,000/3,600,000 = 13 and minute
        // (49,500,000/60,000)%60 = 825%60 = 45, i.e. 13:45.
        int hour = (int)timeMS/(60*60*1000);
        int minute = (int)(timeMS/60000)%60;

        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
    }

    /**
     * Formats both times as zero-padded 24-hour HH:mm, so 8:05 shows as 08:05.
     */
    private void updateStartAndEndTimeCell()
    {
        //update time cell
        long time = mNewStartTime;
        int hour = (int)time/(60*60*1000);
        int minute = (int)(time/60000)%60;
        String showText = String.format("%02d:%02d",hour, minute);
        mStartTimeTxtView.setText(showText);

        time = mNewEndTime;
        hour = (int)time/(60*60*1000);
        minute = (int)(time/60000)%60;
        showText = String.format("%02d:%02d",hour, minute);
        mEndTimeTxtView.setText(showText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.time_select_start_layout:
                mModifyStartTime = true;
                // The selected cell gets the highlight colour and the other goes white, showing
                // which time the picker now writes.
                mStartTimeLayout.setBackgroundResource(R.color.air_condition_info_bkg_color);
                mEndTimeLayout.setBackgroundResource(R.color.white);
                // Moving the picker may itself run onTimeChanged, which only writes the same value
                // back into the selected time.
                updatePick2Time(mNewStartTime);
                break;

            case R.id.time_select_end_layout:
                mModifyStartTime = false;
                mStartTimeLayout.setBackgroundResource(R.color.white);
                mEndTimeLayout.setBackgroundResource(R.color.air_condition_info_bkg_color);
                updatePick2Time(mNewEndTime);
                break;

            default:
                break;
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        // Only the sleep picker is handled; the hour and minute are read back from the picker and
        // stored as milliseconds, e.g. 8:30 becomes (8*60+30)*60,000 = 30,600,000.
        if(view.getId() == R.id.startTimePicker)
        {
            int hour = mTimePicker.getCurrentHour();
            int minutes = mTimePicker.getCurrentMinute();

            if (mModifyStartTime) {
                mNewStartTime = (hour * 60 + minutes) * 60 * 1000;
            }
            else {
                mNewEndTime = (hour * 60 + minutes) * 60 * 1000;
            }
            updateStartAndEndTimeCell();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_upload) {

            // The trigger carries only the sleep time; no other nearby setting is set on it here.
            KBCfgNearbyTrigger cfg = new KBCfgNearbyTrigger();

            KBCfgSleepTime sleepCfg = new KBCfgSleepTime();
            //config sleep time
            if (mSleepModeCheckbox.isChecked())
            {
                // Dividing by whole hours and minutes reverses the millisecond form; 72,000,000 ms
                // gives hour 20, minute 0.
                sleepCfg.mSleepStartHour = (byte)(mNewStartTime/(60*60*1000));
                sleepCfg.mSleepStartMinute = (byte)((mNewStartTime/(60*1000))%60);

                sleepCfg.mSleepEndHour = (byte)(mNewEndTime/(60*60*1000));
                sleepCfg.mSleepEndMinute = (byte)((mNewEndTime/(60*1000))%60);
            }
            else
            {
                // All zeros make start equal end, which onCreate reads back as sleep off.
                sleepCfg.mSleepStartHour = 0;
                sleepCfg.mSleepStartMinute = 0;
                sleepCfg.mSleepEndHour = 0;
                sleepCfg.mSleepEndMinute = 0;
            }

            try {
                // A value rejected here is only logged, and the trigger is still passed to
                // modifyTrigger below.
                cfg.setNbSleepTime(sleepCfg);
            }
            catch (KBException e)
            {
                e.printStackTrace();
            }

            modifyTrigger(cfg, new ConfigCallback() {
                @Override
                public void onConfigComplete(boolean bSuccess, KBException error) {
                    // On success the dialog's OK button closes this screen; on failure a toast
                    // shows the error code and the screen stays open.
                    if (bSuccess)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CfgNBBeaconSleepMode.this, R.style.AlertDialogStyle);
                        builder.setTitle(getString(R.string.upload_command_title));
                        builder.setMessage(getString(R.string.upload_command_success));
                        builder.setPositiveButton(R.string.Dialog_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.show();
                    }
                    else {
                        String msg =getString(R.string.nearby_command_execute_error, error.errorCode);
                        toastShow(msg);
                    }
                }
            });
        }

        // The superclass handler runs for every menu item, the upload item included.
        return super.onOptionsItemSelected(item);
    }

}
