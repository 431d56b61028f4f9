package com.melvilia.kbeaconset2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityRecord;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

public class HistoryTest extends AppTestBase {

    /** Scrolls the list to its footer as the ListView reports it to the screen's listener. */
    static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getCount();
        listener.onScroll(list, 0, count, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    static void pullToRefresh(Activity screen) {
        SwipeRefreshLayout.OnRefreshListener listener =
                ReflectionHelpers.getField(screen.findViewById(R.id.swipe_container), "mListener");
        listener.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
    }

    /** The options menu as the window builds it. */
    static Menu optionsMenu(Activity screen) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    /** The list shows count records, newest first, minor IDs from newest down; the footer follows. */
    static void assertRows(ListView list, int newest, int count) {
        assertEquals(count + 1, list.getAdapter().getCount());
        assertEquals("Serial ID:" + newest, text(list, 0, R.id.minorID));
        for (int i = 0; i < count; i++) {
            assertEquals(newest - i, ((KBProximityRecord) list.getAdapter().getItem(i)).mMinorID);
        }
    }

    @Test
    public void readsPagesNewestFirstOnScrollLoadAllAndRefresh() {
        for (int i = 0; i < 350; i++) {
            device.addRecord("C2:00:00:00:00:01", 1, i, 10);
        }
        CfgNBBeaconHistory screen = connectAndOpen(CfgNBBeaconHistory.class);
        ListView list = screen.findViewById(R.id.lstMovingRcd);
        assertRows(list, 349, 100);
        assertEquals("C2:00:00:00:00:01 10s", text(list, 0, R.id.nbRecordMacAddress));

        scrollToEnd(list);
        assertRows(list, 349, 200);
        clickMenu(screen, R.id.load_all);
        assertRows(list, 349, 350);
        assertEquals("150 records loaded", toast());

        scrollToEnd(list);
        assertEquals("All records loaded", ((TextView) screen.mLoadMoreView.findViewById(R.id.footer_text)).getText());
        assertEquals(View.VISIBLE, screen.mLoadMoreView.getVisibility());
        clickMenu(screen, R.id.load_all);
        assertEquals("All records loaded", toast());

        device.addRecord("C2:00:00:00:00:01", 1, 350, 10);
        pullToRefresh(screen);
        assertRows(list, 350, 100);
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void exportsCsvThroughFileProviderAndClearsTheDevice() throws Exception {
        device.addRecord("C2:00:00:00:00:07", 2, 3, 15).mNearbyUtcTime = 1700000000L;
        device.addRecord("C2:00:00:00:00:08", 2, 4, 0).mNearbyUtcTime = 1700000060L;
        CfgNBBeaconHistory screen = connectAndOpen(CfgNBBeaconHistory.class);

        clickMenu(screen, R.id.menu_export);
        assertEquals("Export 2 records?", dialogMessage());
        pressOk();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.melvilia.kbeaconset2.fileprovider", uri.getAuthority());
        File csv = new File(screen.getFilesDir(), uri.getLastPathSegment());
        assertEquals("MAC,UTC,Times,GroupID,DeviceID\n"
                + "C2:00:00:00:00:08," + time(1700000060L) + ",0,2,131076\n"
                + "C2:00:00:00:00:07," + time(1700000000L) + ",15,2,131075\n",
                new String(Files.readAllBytes(csv.toPath())));

        assertTrue(optionsMenu(screen).findItem(R.id.menu_clear).isVisible());
        clickMenu(screen, R.id.menu_clear);
        pressOk();
        assertTrue(device.records.isEmpty());
        assertEquals(1, ((ListView) screen.findViewById(R.id.lstMovingRcd)).getAdapter().getCount());
        assertEquals("History cleared", toast());
    }

    @Test
    public void clearIsHiddenBelowFirmwareV6() {
        device.firmwareVersion = "v5.2";
        CfgNBBeaconHistory screen = connectAndOpen(CfgNBBeaconHistory.class);
        assertFalse(optionsMenu(screen).findItem(R.id.menu_clear).isVisible());
    }

    @Test
    public void readOfALostBeaconFailsWithAToastAndKeepsTheList() {
        for (int i = 0; i < 150; i++) {
            device.addRecord("C2:00:00:00:00:01", 1, i, 10);
        }
        CfgNBBeaconHistory screen = connectAndOpen(CfgNBBeaconHistory.class);
        ListView list = screen.findViewById(R.id.lstMovingRcd);
        device.dropConnection();
        idle();

        scrollToEnd(list);
        assertTrue(ShadowToast.showedToast("read data failed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ShadowToast.showedToast("Reading records timed out."));
        assertRows(list, 149, 100);
    }
}
