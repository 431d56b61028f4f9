package com.melvilia.kbeaconset2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.SimulatedBeacon;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * A simulated beacon in range; screens are reached as the app reaches them: the launcher connects
 * and buffers the trigger, then each screen gets the intent its caller sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String MAC = "DD:33:0A:11:15:01";
    SimulatedBeacon device;

    @Before
    public void putBeaconInRange() {
        SimulatedBeacon.clearRange();
        device = new SimulatedBeacon(MAC, "Desk_K58", "K58_NB");
        device.putInRange();
    }

    /** Taps the beacon's row in the launcher; returns the intent it opens, null when none. */
    static Intent tapInLauncher(String mac) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView list = launcher.findViewById(R.id.listBeacons);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (mac.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("mac"))) {
                shadowOf(list).performItemClick(i);
            }
        }
        idle();
        return shadowOf(launcher).getNextStartedActivity();
    }

    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Connects through the launcher, then opens the screen with the beacon's MAC. */
    static <T extends Activity> T connectAndOpen(Class<T> screen) {
        tapInLauncher(MAC);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        return open(intent.putExtra("INTENT_PARA_MAC_ADDRESS", MAC), screen);
    }

    static SharePreferenceMgr prefs() {
        return SharePreferenceMgr.shareInstance(RuntimeEnvironment.getApplication());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(ListView list, int row, int viewId) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(viewId)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static void clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void clickDialog(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void pressOk() {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
