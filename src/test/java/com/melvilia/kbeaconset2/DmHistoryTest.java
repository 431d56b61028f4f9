package com.melvilia.kbeaconset2;

import static com.melvilia.kbeaconset2.HistoryTest.pullToRefresh;
import static com.melvilia.kbeaconset2.HistoryTest.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.kbeacon.kbeaconlib.SimulatedBeacon;
import com.kbeacon.kbeaconlib.UTCTime;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class DmHistoryTest extends AppTestBase {

    static File recordFile(String macName) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), macName + "record_.txt");
    }

    static CfgNBBeaconDmHistory reopen(String mac) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CfgNBBeaconDmHistory.class);
        return open(intent.putExtra("INTENT_PARA_MAC_ADDRESS", mac), CfgNBBeaconDmHistory.class);
    }

    static ListView list(CfgNBBeaconDmHistory screen) {
        return screen.findViewById(R.id.lstMovingRcd);
    }

    @Test
    public void readsPagesIntoTheBeaconFileAndOnlyNewOnesWhenReopened() throws Exception {
        for (int i = 0; i < 40; i++) {
            device.addDmRecord(500 + i, 3, 20);
        }
        CfgNBBeaconDmHistory screen = connectAndOpen(CfgNBBeaconDmHistory.class);
        assertEquals(31, list(screen).getAdapter().getCount());
        pullToRefresh(screen);
        assertEquals(41, list(screen).getAdapter().getCount());
        assertEquals("10 records loaded, no more data", toast());
        assertEquals("Serial ID: 539", text(list(screen), 0, R.id.deviceID));
        assertEquals("Distance: 3", text(list(screen), 0, R.id.nbDistance));
        assertEquals("20 s", text(list(screen), 0, R.id.nearbyTimeID));
        assertEquals(40, Files.readAllLines(recordFile("dd330a111501").toPath()).size());

        device.addDmRecord(600, 4, 5);
        ShadowToast.reset();
        CfgNBBeaconDmHistory again = reopen(MAC);
        assertEquals(41, list(again).getAdapter().getCount());
        assertNull(toast());
        pullToRefresh(again);
        assertEquals(42, list(again).getAdapter().getCount());
        assertEquals("Serial ID: 600", text(list(again), 0, R.id.deviceID));
        List<String> lines = Files.readAllLines(recordFile("dd330a111501").toPath());
        assertEquals(41, lines.size());
        assertTrue(lines.get(40).startsWith("41\t4\t5\t"));
    }

    @Test
    public void refreshOnTheOpenScreenReadsRecordsAddedAfterTheLastPage() {
        device.addDmRecord(500, 3, 20);
        CfgNBBeaconDmHistory screen = connectAndOpen(CfgNBBeaconDmHistory.class);
        device.addDmRecord(501, 3, 20);
        pullToRefresh(screen);
        assertEquals(3, list(screen).getAdapter().getCount());
        assertEquals("Serial ID: 501", text(list(screen), 0, R.id.deviceID));
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deviceTimesAreShiftedAndBeaconsKeepTheirOwnRecords() throws Exception {
        long phone = UTCTime.getUTCTimeSeconds();
        device.setClock(1000);
        device.addDmRecord(500, 3, 20);
        device.addDmRecord(501, 3, 20).mNearbyUtcTime = 1700000000L;
        SimulatedBeacon other = new SimulatedBeacon("DD:33:0A:11:15:02", "Door_K59", "K59_NB");
        other.putInRange();
        other.addDmRecord(900, 1, 1);

        connectAndOpen(CfgNBBeaconDmHistory.class);
        List<String> lines = Files.readAllLines(recordFile("dd330a111501").toPath());
        assertEquals(phone, Long.parseLong(lines.get(0).split("\t")[3]), 1);
        assertEquals("2\t3\t20\t1700000000\t501", lines.get(1));

        tapInLauncher(other.mac);
        CfgNBBeaconDmHistory second = reopen(other.mac);
        assertEquals(2, list(second).getAdapter().getCount());
        assertEquals("Serial ID: 900", text(list(second), 0, R.id.deviceID));
        assertEquals(1, Files.readAllLines(recordFile("dd330a111502").toPath()).size());
    }

    @Test
    public void exportsRowsAsTextAndClearsDeviceListAndFile() {
        device.addDmRecord(500, 3, 20).mNearbyUtcTime = 1700000000L;
        device.addDmRecord(501, 4, 0).mNearbyUtcTime = 1700000060L;
        CfgNBBeaconDmHistory screen = connectAndOpen(CfgNBBeaconDmHistory.class);

        clickMenu(screen, R.id.menu_export);
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("DeviceID\tUTC\tTimes\tDistance\tMessageID\n500\t" + time(1700000000L) + "\t20\t3\t1\n"
                + "501\t" + time(1700000060L) + "\t0\t4\t2\n", send.getStringExtra(Intent.EXTRA_TEXT));

        clickMenu(screen, R.id.menu_clear);
        pressOk();
        assertTrue(device.dmRecords.isEmpty());
        assertEquals(1, list(screen).getAdapter().getCount());
        assertFalse(recordFile("dd330a111501").exists());
        assertEquals("History cleared", toast());
    }

    @Test
    public void storedFileSkipsMalformedLinesAndExportsToItsOwnFile() throws Exception {
        Files.write(recordFile("dd330a111501").toPath(), ("1\t3\t20\t1700000000\t500\nbroken\n"
                + "2\t4\t0\t1700000060\t501\t9\n3\t5\t7\t1700000120\t502\n").getBytes());
        CfgNBBeaconDmHistory screen = connectAndOpen(CfgNBBeaconDmHistory.class);
        assertEquals(3, list(screen).getAdapter().getCount());
        assertEquals("Serial ID: 502", text(list(screen), 0, R.id.deviceID));

        File export = screen.mRecordFileMgr.writeHistoryToFile();
        assertEquals("500\t" + time(1700000000L) + "\t20\t3\t1\n502\t" + time(1700000120L) + "\t7\t5\t3\n",
                new String(Files.readAllBytes(export.toPath())));
    }
}
