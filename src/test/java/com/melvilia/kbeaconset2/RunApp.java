/*
 * A main method runs the single start test through JUnitCore, prints each failure's trace and
 * exits with 0 or 1. The test resets the simulated range and puts two beacons in it. It builds the
 * launcher, prints each row's two lines, then follows the first row to the details screen and
 * prints its text fields and menu titles. The main looper is idled after each step so posted UI
 * work has run before views are read.
 */
package com.melvilia.kbeaconset2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kbeacon.kbeaconlib.SimulatedBeacon;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users run it here, under Robolectric (README): two simulated beacons in
 * range, the launcher lists them, a tap on the first opens its details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(RunApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // Clearing first keeps beacons left by earlier code in the same process out of the list,
        // so only the two added here are listed.
        SimulatedBeacon.clearRange();
        new SimulatedBeacon("DD:33:0A:11:15:01", "Desk_K58", "K58_NB").putInRange();
        new SimulatedBeacon("DD:33:0A:11:15:02", "Door_K59", "K59_NB").putInRange();

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = launcher.findViewById(R.id.listBeacons);
        ListAdapter rows = list.getAdapter();
        System.out.println("Beacons in range:");
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row view is built fresh, with no recycled view. Its lines are read through
            // android.R.id.text1 and text2, the ids of the platform's two-line list layouts.
            View row = rows.getView(i, null, list);
            System.out.println("  " + text(row, android.R.id.text1) + "  " + text(row, android.R.id.text2));
        }

        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The tap is expected to start the details screen; that intent is taken from the
        // launcher's shadow and used to build the activity.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        NBBeaconDetailsActivity details = Robolectric.buildActivity(NBBeaconDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = details.getWindow().getDecorView();
        System.out.println("Details of the first:");
        for (int id : new int[]{R.id.textViewDeviceName, R.id.textViewBattery, R.id.textViewMacAddress,
                R.id.textViewGroupID, R.id.textViewSerialID, R.id.textViewSleepTime, R.id.textViewModel,
                R.id.textViewVer, R.id.activityNbBtn}) {
            System.out.println("  " + text(screen, id));
        }
        ListView menu = details.findViewById(R.id.listMenuView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            System.out.println("  > " + text(menu.getAdapter().getView(i, null, menu), R.id.cellTitle));
        }
    }

    /**
     * Assumes the id names a TextView inside parent; a missing view or a view of another type
     * throws.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
