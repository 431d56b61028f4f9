/*
 * Drives the launcher against simulated beacons: it must list every beacon in range, and a tap
 * must either open the details screen with the MAC and the group ID stored in the buffered config,
 * or show a toast and open nothing when the connection is refused.
 */
package com.melvilia.kbeaconset2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.kbeacon.kbeaconlib.SimulatedBeacon;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class LauncherTest extends AppTestBase {

    @Test
    public void listsBeaconsAndOpensTheTappedOneWithItsSavedPassword() {
        // A second beacon joins the test's own device, so the list is expected to hold two rows,
        // this one second.
        new SimulatedBeacon("DD:33:0A:11:15:02", "Door_K59", "K59_NB").putInRange();
        device.password = "abcd1234";
        device.groupID = 77;
        prefs().setSingleBeaconPassword(MAC, "abcd1234");

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView list = launcher.findViewById(R.id.listBeacons);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Door_K59", ((Map<?, ?>) list.getAdapter().getItem(1)).get("name"));

        Intent intent = tapInLauncher(MAC);
        assertEquals(NBBeaconDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(MAC, intent.getStringExtra("INTENT_PARA_MAC_ADDRESS"));
        assertEquals(77, (int) SharePreferenceMgr.shareInstance(launcher).getBufferTriggerCfg(MAC).getNbGroupID());
    }

    @Test
    public void refusedConnectionIsToldAndOpensNothing() {
        // The beacon now expects a password the app was never given, so the connection is expected
        // to fail.
        device.password = "changed123";

        assertNull(tapInLauncher(MAC));
        assertEquals("Connection to " + MAC + " failed", toast());
    }
}
