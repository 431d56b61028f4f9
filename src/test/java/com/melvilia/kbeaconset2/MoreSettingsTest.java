/*
 * Exercises the "More settings" screen of a connected beacon and the screens it opens: range mode,
 * proximity history, factory reset and firmware update. Each test reaches the screen through a
 * launcher tap or connectAndOpen, then drives rows, dialogs or broadcasts. It checks both the
 * simulated beacon's fields and how the screens close. FINISH_DEVICE_REBOOT ties the chain
 * together: a child screen returns it, and each parent that receives it finishes with the same
 * code, back to the launcher.
 */
package com.melvilia.kbeaconset2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kbeacon.kbeaconlib.SimulatedBeacon;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

public class MoreSettingsTest extends AppTestBase {

    /**
     * Reads every row's title in adapter order. clickRow relies on this order to turn a title into
     * a position, and the tests compare the whole list to check which rows a screen offers.
     */
    static ArrayList<String> rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuValue) list.getAdapter().getItem(i)).mMenuTitle);
        }
        return titles;
    }

    /** Clicks the row with this title; returns what it starts for result, null when nothing. */
    static IntentForResult clickRow(Activity screen, int listId, String title) {
        ListView list = screen.findViewById(listId);
        shadowOf(list).performItemClick(rows(screen, listId).indexOf(title));
        // Idling the main looper lets work posted by the click run before the started activity is
        // read.
        idle();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void rangeModeRowUploadsAndResult10ClosesTheChain() {
        // Opening details through a launcher tap keeps the real intent chain, so the reboot result
        // can later be fed back to this screen.
        NBBeaconDetailsActivity details = open(tapInLauncher(MAC), NBBeaconDetailsActivity.class);
        IntentForResult toMore = clickRow(details, R.id.listMenuView, "More settings");
        CfgNBBeaconMoreDetails more = open(toMore.intent, CfgNBBeaconMoreDetails.class);

        assertEquals("Version 1.0", text(more, R.id.textViewVersion));
        assertEquals(Arrays.asList("Proximity history", "Alarm interval", "Environment factor", "Range mode",
                "Button", "Change password", "Factory reset", "Firmware update"), rows(more, R.id.beaconDetailList));

        IntentForResult toRange = clickRow(more, R.id.beaconDetailList, "Range mode");
        assertEquals(CfgNBBeaconRangeMode.class.getName(), toRange.intent.getComponent().getClassName());
        // The request code is the value fed back as the result later, so the parent can tell this
        // child's reboot result apart.
        assertEquals(CfgNBBeaconMoreDetails.FINISH_DEVICE_REBOOT, toRange.requestCode);
        CfgNBBeaconRangeMode range = open(toRange.intent, CfgNBBeaconRangeMode.class);
        ListView choices = range.findViewById(R.id.beaconListView);
        // Row 0 is the first range choice, which the upload must write as range mode 1.
        choices.getAdapter().getView(0, null, choices).findViewById(R.id.radio_single_ele_btn).performClick();
        clickMenu(range, R.id.menu_upload);
        assertEquals(1, device.rangeMode);

        // Robolectric does not pass results between activities by itself, so each child's result
        // is handed back with receiveResult. More settings must then finish with the same code,
        // and details in turn.
        shadowOf(more).receiveResult(toRange.intent, CfgNBBeaconMoreDetails.FINISH_DEVICE_REBOOT, null);
        assertTrue(more.isFinishing());
        assertEquals(CfgNBBeaconMoreDetails.FINISH_DEVICE_REBOOT, shadowOf(more).getResultCode());
        shadowOf(details).receiveResult(toMore.intent, CfgNBBeaconMoreDetails.FINISH_DEVICE_REBOOT, null);
        assertTrue(details.isFinishing());
    }

    @Test
    public void historyRowOpensDmHistoryOnlyWhenEnhancedProximityIsSupported() {
        CfgNBBeaconMoreDetails more = connectAndOpen(CfgNBBeaconMoreDetails.class);
        Intent plain = clickRow(more, R.id.beaconDetailList, "Proximity history").intent;
        assertEquals(CfgNBBeaconHistory.class.getName(), plain.getComponent().getClassName());
        assertEquals(MAC, plain.getStringExtra("INTENT_PARA_MAC_ADDRESS"));

        // The connection is dropped and reopened after enhanced proximity is switched on, so the
        // new screen opens on a connection that reports the changed capability.
        device.dropConnection();
        device.supportEnhancedProximity = true;
        more = connectAndOpen(CfgNBBeaconMoreDetails.class);
        Intent dm = clickRow(more, R.id.beaconDetailList, "Proximity history").intent;
        assertEquals(CfgNBBeaconDmHistory.class.getName(), dm.getComponent().getClassName());
    }

    @Test
    public void factoryResetRestoresTheBeaconAndClosesTheChain() {
        // Non-default values are set first so the reset shows: afterwards the password, group ID
        // and trigger action must be back to the factory password, 0 and 8.
        device.password = "abcd1234";
        device.groupID = 77;
        device.triggerAction = 2;
        prefs().setSingleBeaconPassword(MAC, "abcd1234");
        CfgNBBeaconMoreDetails more = connectAndOpen(CfgNBBeaconMoreDetails.class);

        // This row starts nothing for result; it only shows a confirmation dialog.
        clickRow(more, R.id.beaconDetailList, "Factory reset");
        assertEquals("Reset the beacon to factory settings?", dialogMessage());
        pressOk();
        assertEquals(SimulatedBeacon.FACTORY_PASSWORD, device.password);
        assertEquals(0, device.groupID);
        assertEquals(8, device.triggerAction);
        assertEquals("The beacon was reset to factory settings.", dialogMessage());
        // The dialog after the reset puts its OK on the negative button, so that button is the one
        // pressed.
        assertEquals("OK", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(more.isFinishing());
        assertEquals(CfgNBBeaconMoreDetails.FINISH_DEVICE_REBOOT, shadowOf(more).getResultCode());
        // A tap must still open details although the beacon's password went back to the factory
        // one.
        assertEquals(NBBeaconDetailsActivity.class.getName(), tapInLauncher(MAC).getComponent().getClassName());
    }

    @Test
    public void factoryResetOnALostBeaconIsToldAndChangesNothing() {
        device.groupID = 77;
        device.password = "abcd1234";
        prefs().setSingleBeaconPassword(MAC, "abcd1234");
        CfgNBBeaconMoreDetails more = connectAndOpen(CfgNBBeaconMoreDetails.class);

        clickRow(more, R.id.beaconDetailList, "Factory reset");
        // The link drops after the confirmation opens but before OK, so the reset command itself
        // fails.
        device.dropConnection();
        pressOk();
        assertEquals("Factory reset failed.", toast());
        assertEquals(77, device.groupID);
        // The saved password must stay as it was, since the reset never reached the beacon.
        assertEquals("abcd1234", prefs().getSingleBeaconPassword(MAC));
        assertFalse(more.isFinishing());
    }

    @Test
    public void firmwareUpdateStartsTheDfuServiceShowsErrorsAndClosesOnCompletion() {
        CfgNBBeaconMoreDetails more = connectAndOpen(CfgNBBeaconMoreDetails.class);
        IntentForResult toDfu = clickRow(more, R.id.beaconDetailList, "Firmware update");
        assertEquals(MAC, toDfu.intent.getStringExtra(CfgBeaconDFUActivity.DEVICE_MAC_ADDRESS));
        CfgBeaconDFUActivity dfu = open(toDfu.intent, CfgBeaconDFUActivity.class);
        assertEquals("Model: K58_NB", text(dfu, R.id.dfuModel));
        assertEquals("Version: v6.1", text(dfu, R.id.dfuVersion));

        dfu.findViewById(R.id.dfuStart).performClick();
        // Start with no package picked is refused with a toast.
        assertEquals("Select a firmware package first", toast());

        dfu.findViewById(R.id.dfuSelectFile).performClick();
        Intent pick = shadowOf(dfu).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri file = Uri.parse("content://files/k58_v62.zip");
        // The picker result comes back as RESULT_OK with the file URI as data, and the screen
        // keeps it for the start button.
        shadowOf(dfu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        dfu.findViewById(R.id.dfuStart).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(MAC, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(file, service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));

        // The DFU service reports errors and progress as local broadcasts carrying the beacon's
        // MAC. They are sent by hand here, and idle() lets the screen's receiver handle each one.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(dfu);
        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_INVALID)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC));
        idle();
        // An error is shown in the status text, worded through GattError.parse, and it must not
        // close the screen.
        assertEquals("Firmware update failed: " + GattError.parse(DfuBaseService.ERROR_FILE_INVALID), text(dfu, R.id.dfuStatus));
        assertFalse(dfu.isFinishing());

        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC));
        idle();
        // PROGRESS_COMPLETED closes the screen with FINISH_DEVICE_REBOOT, the code that also
        // closes the More settings chain.
        assertTrue(dfu.isFinishing());
        assertEquals(CfgNBBeaconMoreDetails.FINISH_DEVICE_REBOOT, shadowOf(dfu).getResultCode());
    }
}
