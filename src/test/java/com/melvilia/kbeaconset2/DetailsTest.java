package com.melvilia.kbeaconset2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import com.kbeacon.kbeaconlib.KBeaconsMgr;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class DetailsTest extends AppTestBase {

    static String firstMenuRow(NBBeaconDetailsActivity screen) {
        ListView menu = screen.findViewById(R.id.listMenuView);
        return text(menu, 0, R.id.cellTitle);
    }

    @Test
    public void showsTheBeaconAndItsSettingsMenu() {
        device.batteryPercent = 87;
        device.majorID = 2;
        device.minorID = 5;
        device.sleepStartHour = 20;
        device.sleepEndHour = 7;
        device.sleepEndMinute = 30;
        NBBeaconDetailsActivity screen = open(tapInLauncher(MAC), NBBeaconDetailsActivity.class);

        assertEquals("Desk_K58", text(screen, R.id.textViewDeviceName));
        assertEquals("Battery: 87%", text(screen, R.id.textViewBattery));
        assertEquals(MAC, text(screen, R.id.textViewMacAddress));
        assertEquals("Group ID: 2", text(screen, R.id.textViewGroupID));
        assertEquals("Serial ID: 131077", text(screen, R.id.textViewSerialID));
        assertEquals("Sleep time: 20:00 - 07:30", text(screen, R.id.textViewSleepTime));
        assertEquals("Model: K58", text(screen, R.id.textViewModel));
        assertEquals("Version: v6.1", text(screen, R.id.textViewVer));
        ImageView picture = screen.findViewById(R.id.imageViewDevice);
        assertEquals(R.drawable.k58, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals("ID", firstMenuRow(screen));
        assertEquals(5, ((ListView) screen.findViewById(R.id.listMenuView)).getAdapter().getCount());

        device.dropConnection();
        device.majorID = 40000;
        screen = open(tapInLauncher(MAC), NBBeaconDetailsActivity.class);
        assertEquals("Serial ID: 2621440005", text(screen, R.id.textViewSerialID));
    }

    @Test
    public void dmBeaconShowsTheTriggerGroupIdAndItsMenuRow() {
        device.supportDM = true;
        device.groupID = 300;
        device.majorID = 2;
        NBBeaconDetailsActivity screen = open(tapInLauncher(MAC), NBBeaconDetailsActivity.class);

        assertEquals("Group ID: 300", text(screen, R.id.textViewGroupID));
        assertEquals("Group ID", firstMenuRow(screen));
    }

    @Test
    public void alarmButtonTurnsTheNearbyAlarmOffAndBackOn() {
        device.triggerAction = 10;
        device.alarmInterval = 3000;
        NBBeaconDetailsActivity screen = open(tapInLauncher(MAC), NBBeaconDetailsActivity.class);

        screen.findViewById(R.id.activityNbBtn).performClick();
        idle();
        assertEquals(0, device.triggerAction);
        assertEquals(10, SharePreferenceMgr.shareInstance(screen).getDeviceTriggerAction(MAC, 4));
        assertEquals("Turn nearby alarm on", text(screen, R.id.activityNbBtn));

        screen.findViewById(R.id.activityNbBtn).performClick();
        idle();
        assertEquals(10, device.triggerAction);
        assertEquals(1500, device.alarmInterval);
        assertEquals(250, device.alarmDuration);
        assertEquals("Turn nearby alarm off", text(screen, R.id.activityNbBtn));
    }

    @Test
    public void alarmOnFallsBackToVibrateWithoutAUsableSavedAction() {
        device.triggerAction = 0;
        NBBeaconDetailsActivity screen = open(tapInLauncher(MAC), NBBeaconDetailsActivity.class);
        screen.findViewById(R.id.activityNbBtn).performClick();
        idle();
        assertEquals(8, device.triggerAction);

        screen.findViewById(R.id.activityNbBtn).performClick();
        idle();
        SharePreferenceMgr.shareInstance(screen).setDeviceTriggerAction(MAC, 4, 1);
        screen.findViewById(R.id.activityNbBtn).performClick();
        idle();
        assertEquals(8, device.triggerAction);
    }

    @Test
    public void proximityNotificationsAreLogged() {
        open(tapInLauncher(MAC), NBBeaconDetailsActivity.class);
        device.notifyProximity("DD:33:0A:11:15:09", 3, 4, 12, 2);
        idle();

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NBActivity")) {
            logged |= item.msg.contains("mac:DD:33:0A:11:15:09") && item.msg.contains("second:12");
        }
        assertTrue(logged);
    }

    @Test
    public void droppedConnectionShowsTheNoticeAndLeavingDisconnects() {
        NBBeaconDetailsActivity screen = open(tapInLauncher(MAC), NBBeaconDetailsActivity.class);
        device.dropConnection();
        idle();
        assertEquals("The connection to the beacon was lost.", dialogMessage());
        pressOk();
        assertTrue(screen.isFinishing());

        ActivityController<NBBeaconDetailsActivity> controller =
                Robolectric.buildActivity(NBBeaconDetailsActivity.class, tapInLauncher(MAC)).setup();
        idle();
        assertEquals(3, KBeaconsMgr.sharedBeaconManager(RuntimeEnvironment.getApplication()).getBeacon(MAC).getState());
        controller.pause().stop().destroy();
        idle();
        assertEquals(0, KBeaconsMgr.sharedBeaconManager(RuntimeEnvironment.getApplication()).getBeacon(MAC).getState());
    }
}
