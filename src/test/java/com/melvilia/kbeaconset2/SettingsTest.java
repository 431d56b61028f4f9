/*
 * Tests each settings screen of a connected beacon. Values typed or picked in the UI are uploaded
 * and must land in the simulated beacon's fields and, where relevant, in the saved preferences.
 * Helpers reopen a screen for the same MAC, click list rows, fill text fields and run the
 * upload-and-confirm dialog steps. Further tests check three failure paths: bad entries are
 * refused with a message and nothing is written, screens started without a MAC finish at once, and
 * a write over a dropped link keeps the screen open with an error toast.
 */
package com.melvilia.kbeaconset2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.kbeacon.kbeaconlib.SimulatedBeacon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTestBase {

    /**
     * Builds a fresh intent that carries only the MAC extra, for opening another screen on the
     * beacon a test is already using.
     */
    static <T extends Activity> T reopen(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        return open(intent.putExtra("INTENT_PARA_MAC_ADDRESS", MAC), screen);
    }

    /**
     * Clicks the radio button in a freshly built row view; the row index follows the order in
     * which the screen lists its choices.
     */
    static void pick(Activity screen, int row) {
        ListView list = screen.findViewById(R.id.beaconListView);
        list.getAdapter().getView(row, null, list).findViewById(R.id.radio_single_ele_btn).performClick();
    }

    /** The row's view, recycled from the first row's as a scrolled list hands it back. */
    static View recycledRow(Activity screen, int row) {
        ListView list = screen.findViewById(R.id.beaconListView);
        // Passing row 0's view as convertView makes the adapter rebind a used view, so a click
        // must act on the row it was rebound to, not on row 0.
        return list.getAdapter().getView(row, list.getAdapter().getView(0, null, list), list);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Every successful upload shows the same confirmation; closes says whether pressing OK must
     * finish the screen.
     */
    static void uploadAndConfirm(Activity screen, boolean closes) {
        clickMenu(screen, R.id.menu_upload);
        assertEquals("The settings were written to the beacon.", dialogMessage());
        pressOk();
        assertEquals(closes, screen.isFinishing());
    }

    /**
     * A refused entry is reported in a dialog that is still showing; OK dismisses it so the next
     * case can be tried.
     */
    static void refused(String message) {
        assertTrue(dialog().isShowing());
        assertEquals(message, dialogMessage());
        pressOk();
    }

    @Test
    public void beaconIdWritesMajorAndMinor() {
        CfgNBBeaconID screen = connectAndOpen(CfgNBBeaconID.class);
        type(screen, R.id.beacon_group_id, "12");
        // 65535 is the top of the allowed range, so the largest value must pass.
        type(screen, R.id.beacon_serial_id, "65535");
        uploadAndConfirm(screen, true);
        assertEquals(12, device.majorID);
        assertEquals(65535, device.minorID);
    }

    @Test
    public void groupIdShowsSavedAndWritesNew() {
        device.groupID = 77;
        CfgNBGroupID screen = connectAndOpen(CfgNBGroupID.class);
        assertEquals("77", text(screen, R.id.beacon_group_id));
        type(screen, R.id.beacon_group_id, "4095");
        uploadAndConfirm(screen, true);
        assertEquals(4095, device.groupID);
        // The new group ID must also reach the buffered trigger config kept in preferences.
        assertEquals(4095, (int) prefs().getBufferTriggerCfg(MAC).getNbGroupID());
    }

    @Test
    public void alarmDistanceWritesDistanceThenReferencePower() {
        CfgNBBeaconAlarmDistance screen = connectAndOpen(CfgNBBeaconAlarmDistance.class);
        // Picking row 0 must write an alarm distance of 13 and a reference power of -51.
        pick(screen, 0);
        uploadAndConfirm(screen, true);
        assertEquals(13, device.alarmDistance);
        assertEquals(-51, device.refPower);
    }

    @Test
    public void referencePowerFollowsModelAndHardware() {
        // Each case gives the model, the hardware version and the reference power that row 2
        // (distance 30) must write. refPower starts at -70 so that a value left unwritten would
        // show.
        String[][] cases = {{"K58_NB", "V1.0", "-59"}, {"K59_NB", "V1.1", "-61"}, {"K18_NB", "V1.1", "-54"}};
        for (String[] c : cases) {
            // A new beacon with the same MAC replaces device for each case and is put in range
            // again.
            device = new SimulatedBeacon(MAC, "Tag", c[0]);
            device.hardwareVersion = c[1];
            device.refPower = -70;
            device.putInRange();
            CfgNBBeaconAlarmDistance screen = connectAndOpen(CfgNBBeaconAlarmDistance.class);
            pick(screen, 2);
            uploadAndConfirm(screen, true);
            assertEquals(30, device.alarmDistance);
            assertEquals(Integer.parseInt(c[2]), device.refPower);
            // The link is dropped and the looper idled so that each case connects anew.
            device.dropConnection();
            idle();
        }
    }

    @Test
    public void alarmTypeSavesTickedBitsBeforeUpload() {
        CfgNBBeaconAlarmType screen = connectAndOpen(CfgNBBeaconAlarmType.class);
        // The click goes through a view recycled from row 0 and must still tick row 1.
        CheckBox sound = recycledRow(screen, 1).findViewById(R.id.checkbox_multiple_ele);
        sound.setPressed(true);
        sound.performClick();

        // The menu is clicked without idling, so the asserts below see the state before the queued
        // write runs. The ticked mask 8|2|4 (14) is already saved in preferences, while the beacon
        // still holds 8.
        shadowOf(screen).clickMenuItem(R.id.menu_upload);
        assertEquals(8 | 2 | 4, prefs().getDeviceTriggerAction(MAC, 4));
        assertEquals(8, device.triggerAction);
        idle();
        assertEquals("The settings were written to the beacon.", dialogMessage());
        pressOk();
        assertTrue(screen.isFinishing());
        // After idling, the saved mask 14 has reached the beacon.
        assertEquals(8 | 2 | 4, device.triggerAction);
    }

    @Test
    public void sleepWindowPickedOnOnePickerIsWrittenAndUncheckedClearsIt() {
        CfgNBBeaconSleepMode screen = connectAndOpen(CfgNBBeaconSleepMode.class);
        // Start and end are both set on this one picker; clicking a time row chooses which field
        // the picker's changes go to.
        TimePicker picker = screen.findViewById(R.id.startTimePicker);
        screen.findViewById(R.id.sleepModeSwitch).performClick();
        screen.findViewById(R.id.time_select_start_layout).performClick();
        picker.setHour(21);
        picker.setMinute(15);
        screen.findViewById(R.id.time_select_end_layout).performClick();
        picker.setHour(6);
        picker.setMinute(45);
        assertEquals("21:15", text(screen, R.id.start_time_pick_result));
        // The end time is read from textview_alert_tone_name, the view where this screen shows it.
        assertEquals("06:45", text(screen, R.id.textview_alert_tone_name));
        uploadAndConfirm(screen, true);
        assertEquals(21, device.sleepStartHour);
        assertEquals(15, device.sleepStartMinute);
        assertEquals(6, device.sleepEndHour);
        assertEquals(45, device.sleepEndMinute);

        screen = reopen(CfgNBBeaconSleepMode.class);
        // On the reopened screen one click unchecks sleep mode, and the upload must zero all four
        // sleep fields.
        screen.findViewById(R.id.sleepModeSwitch).performClick();
        uploadAndConfirm(screen, true);
        assertEquals(0, device.sleepStartHour + device.sleepStartMinute + device.sleepEndHour + device.sleepEndMinute);
    }

    @Test
    public void alarmIntervalWritesPickedInterval() {
        CfgNBAlarmInterval screen = connectAndOpen(CfgNBAlarmInterval.class);
        // Row 4, reached through a recycled view, must write an interval of 4000.
        recycledRow(screen, 4).findViewById(R.id.radio_single_ele_btn).performClick();
        uploadAndConfirm(screen, true);
        assertEquals(4000, device.alarmInterval);
    }

    @Test
    public void environmentFactorWritesEntry() {
        CfgNBBeaconEnvActivity screen = connectAndOpen(CfgNBBeaconEnvActivity.class);
        // The entry starts at 20, the factor the beacon holds before any write.
        assertEquals("20", text(screen, R.id.beacon_enviroment_factory_id));
        type(screen, R.id.beacon_enviroment_factory_id, "10");
        uploadAndConfirm(screen, true);
        assertEquals(10, device.alarmFactor);
    }

    @Test
    public void disablingButtonWritesAdvFlags5() {
        CfgNBDisableButton screen = connectAndOpen(CfgNBDisableButton.class);
        // Row 1 disables the button, which the upload must write as adv flags 0x05.
        pick(screen, 1);
        uploadAndConfirm(screen, true);
        assertEquals(0x05, device.advFlags);
    }

    @Test
    public void passwordIsWrittenAndUsedForTheNextConnection() {
        CfgBeaconPasswordActivity screen = connectAndOpen(CfgBeaconPasswordActivity.class);
        type(screen, R.id.beacon_new_pwd, "abcdefgh12345678");
        type(screen, R.id.beacon_new_confirm_pwd, "abcdefgh12345678");
        // The confirmation is checked while it shows: the beacon and the preferences must already
        // hold the new password.
        clickMenu(screen, R.id.menu_upload);
        assertEquals("The new password was written to the beacon.", dialogMessage());
        assertEquals("abcdefgh12345678", device.password);
        assertEquals("abcdefgh12345678", prefs().getSingleBeaconPassword(MAC));

        device.dropConnection();
        idle();
        // A non-null intent means the launcher connected with the newly saved password.
        assertNotNull(tapInLauncher(MAC));
    }

    @Test
    public void rangeModePrecisionWrites1() {
        CfgNBBeaconRangeMode screen = connectAndOpen(CfgNBBeaconRangeMode.class);
        pick(screen, 0);
        uploadAndConfirm(screen, true);
        assertEquals(1, device.rangeMode);
    }

    @Test
    public void badEntriesAreRefusedAndNothingIsWritten() {
        CfgNBBeaconID id = connectAndOpen(CfgNBBeaconID.class);
        // A valid group ID is typed once, so only the serial entry decides the outcome: empty, one
        // past 65535, and non-numeric are each refused.
        type(id, R.id.beacon_group_id, "5");
        for (String serial : new String[]{"", "65536", "12a"}) {
            type(id, R.id.beacon_serial_id, serial);
            clickMenu(id, R.id.menu_upload);
            refused("The serial ID is required. Both IDs must be numbers from 0 to 65535.");
        }
        // Both IDs are still 0, so none of the attempts reached the beacon.
        assertEquals(0, device.majorID + device.minorID);

        CfgNBGroupID group = reopen(CfgNBGroupID.class);
        // 4096 is one past the top of the range, and the eleven-digit entry is too large for an
        // int. Group ID errors come as a toast, not a dialog.
        for (String groupID : new String[]{"4096", "", "99999999999"}) {
            type(group, R.id.beacon_group_id, groupID);
            clickMenu(group, R.id.menu_upload);
            assertEquals("The group ID must be between 0 and 4095.", toast());
        }
        assertEquals(0, device.groupID);

        CfgNBBeaconEnvActivity env = reopen(CfgNBBeaconEnvActivity.class);
        // 9 and 31 sit just outside 10..30, and the empty and non-numeric entries must be refused
        // too.
        for (String factor : new String[]{"", "9", "31", "x"}) {
            type(env, R.id.beacon_enviroment_factory_id, factor);
            clickMenu(env, R.id.menu_upload);
            refused("The environment factor must be a number from 10 to 30.");
        }
        assertEquals(20, device.alarmFactor);

        CfgBeaconPasswordActivity pwd = reopen(CfgBeaconPasswordActivity.class);
        // Passwords of 7 and 17 characters fall outside 8..16; the third pair differs only in its
        // last character.
        String[][] cases = {{"abcdefg", "abcdefg", "The password must be 8 to 16 characters long."},
                {"abcdefgh123456789", "abcdefgh123456789", "The password must be 8 to 16 characters long."},
                {"abcdefgh1", "abcdefgh2", "The two passwords are not the same."}};
        for (String[] c : cases) {
            type(pwd, R.id.beacon_new_pwd, c[0]);
            type(pwd, R.id.beacon_new_confirm_pwd, c[1]);
            clickMenu(pwd, R.id.menu_upload);
            refused(c[2]);
        }
        assertEquals(SimulatedBeacon.FACTORY_PASSWORD, device.password);
        // No password was ever saved for the MAC, so the store still returns null.
        assertNull(prefs().getSingleBeaconPassword(MAC));
    }

    @Test
    public void screensOpenedWithoutAMacCloseWithoutCrashing() {
        Class<?>[] screens = {NBBeaconDetailsActivity.class, CfgNBGroupID.class, CfgNBBeaconAlarmDistance.class,
                CfgNBBeaconAlarmType.class, CfgNBBeaconSleepMode.class, CfgNBBeaconMoreDetails.class,
                CfgNBBeaconHistory.class, CfgNBBeaconDmHistory.class, CfgNBAlarmInterval.class,
                CfgNBBeaconEnvActivity.class, CfgNBDisableButton.class, CfgNBBeaconRangeMode.class,
                CfgBeaconPasswordActivity.class};
        for (Class<?> screen : screens) {
            // create() alone is enough: with no MAC extra each screen must finish during onCreate,
            // and destroy() must then tear the half-built screen down without crashing.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen.asSubclass(Activity.class)).create();
            assertTrue(controller.get().isFinishing());
            controller.destroy();
        }
    }

    @Test
    public void failedWriteKeepsScreenOpenWithErrorToast() {
        CfgNBGroupID screen = connectAndOpen(CfgNBGroupID.class);
        // The link drops after the screen opens, so the entry passes its checks and only the write
        // fails.
        device.dropConnection();
        idle();
        type(screen, R.id.beacon_group_id, "9");
        clickMenu(screen, R.id.menu_upload);
        assertEquals("Sending the command to the beacon failed (error 1).", toast());
        assertFalse(screen.isFinishing());
        assertEquals(0, device.groupID);
        // On failure neither the beacon nor the buffered group ID in preferences may change.
        assertEquals(0, (int) prefs().getBufferTriggerCfg(MAC).getNbGroupID());

        CfgBeaconPasswordActivity pwd = reopen(CfgBeaconPasswordActivity.class);
        type(pwd, R.id.beacon_new_pwd, "abcdefgh");
        type(pwd, R.id.beacon_new_confirm_pwd, "abcdefgh");
        clickMenu(pwd, R.id.menu_upload);
        // The password screen reports the same failed send in its own wording.
        assertEquals("config failed for error:1", toast());
        // The launcher still connects, so the saved password was not replaced by the one that
        // failed to write.
        assertNotNull(tapInLauncher(MAC));
    }
}
