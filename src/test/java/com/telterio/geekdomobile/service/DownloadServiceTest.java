/*
 * Robolectric tests of DownloadService, driven the way a user would drive it from the ROM market
 * list in GeekdoMain. openMarket starts the fake file server, binds RomDao and opens the activity,
 * then waits until the market shows at least three rows. tapDownload clicks Download buttons,
 * checks each row's status and takes the service intent the tap sent. run() hands that intent to a
 * new DownloadService, since Robolectric records started services instead of running them. Each
 * test then waits with Phone.idleUntil for the statuses and checks the zip on the SD card, the
 * broadcasts and the toast.
 */
package com.telterio.geekdomobile.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoMain;
import com.telterio.geekdomobile.Phone;
import com.telterio.geekdomobile.db.RomDao;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /** The first three rows of the market, in the order it lists them. */
    private static final String[] ROWS = { "5101", "5102", "5105" };

    private Application app;
    private RomDao dao;
    private ListView market;

    @Before
    public void openMarket() {
        Phone.setUp();
        // Stopped again in tearDown, so each test gets a new server.
        ProviderServer.start();
        app = RuntimeEnvironment.getApplication();
        dao = new RomDao(app).bind();
        GeekdoMain main = Robolectric.buildActivity(GeekdoMain.class, new Intent().putExtra("id", 1)).setup().get();
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.romViewFlipper);
        // The market list is the flipper's first child.
        market = (ListView) flipper.getChildAt(0);
        // Rows arrive asynchronously. This waits until page 0 is shown and at least three rows are
        // laid out, so getChildAt works for each of ROWS.
        Phone.idleUntil(() -> flipper.getDisplayedChild() == 0 && market.getChildCount() >= ROWS.length);
    }

    @After
    public void tearDown() {
        ProviderServer.stop();
    }

    /** Taps Download on the first rows of the market; returns the service intent the last tap sent. */
    private Intent tapDownload(int rows) {
        Intent intent = null;
        for (int i = 0; i < rows; i++) {
            market.getChildAt(i).findViewById(R.id.btn_download).performClick();
            // Takes the intent from Robolectric's queue of started services; nothing runs the
            // service until run() is called.
            intent = shadowOf(app).getNextStartedService();
            // The tap alone writes this status, before any service has run.
            assertEquals(RomDao.STATUSES[4], dao.queryStatus(ROWS[i]));
        }
        // Only the last intent is returned. atMostTwoDownloadsRunAtOnce expects one run of it to
        // finish all three rows.
        return intent;
    }

    /** Runs DownloadService as Android runs a started service. */
    private static void run(Intent intent) {
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private static File zip(String id) {
        return new File(Phone.SDCARD, "Telterio/Geekdo/rom/" + id + ".zip");
    }

    /** Leaves what a download stopped after these bytes leaves: the part file and its stored size. */
    private void stoppedAfter(String id, byte[] part) throws IOException {
        zip(id).getParentFile().mkdirs();
        // The partial file starts at the zip's path, as a stopped download leaves it.
        Files.write(zip(id).toPath(), part);
        // The stored size is what the service resumes from.
        dao.updateDownloadedSize(id, part.length);
    }

    private int count(String status) {
        int n = 0;
        for (String id : ROWS) {
            // Counts only the three rows in ROWS.
            n += dao.queryStatus(id).equals(status) ? 1 : 0;
        }
        return n;
    }

    private boolean broadcast(String action) {
        // Looks through every broadcast sent so far in this test.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void downloadFetchesCheckedZipMarksItAndReportsIt() throws IOException {
        // Read first, so the wait below proves exactly one new request for the zip.
        long before = ProviderServer.downloadCount("5101");
        run(tapDownload(1));

        Phone.idleUntil(() -> dao.queryStatus("5101").equals(RomDao.STATUSES[1])
                && ProviderServer.downloadCount("5101") == before + 1);
        assertArrayEquals(ProviderServer.romZip("5101"), Files.readAllBytes(zip("5101").toPath()));
        assertTrue(broadcast("intent_download_COMPLETE"));
    }

    @Test
    public void atMostTwoDownloadsRunAtOnce() {
        AtomicInteger most = new AtomicInteger();
        // Called on the thread that changes a row, right after the change.
        app.getContentResolver().registerContentObserver(RomDao.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // Keeps the highest number of rows in STATUSES[0] seen after any change.
                most.accumulateAndGet(count(RomDao.STATUSES[0]), Math::max);
            }
        });
        run(tapDownload(3));

        Phone.idleUntil(() -> count(RomDao.STATUSES[1]) == 3);
        // All three rows finish, and the peak of exactly 2 means the limit was reached but never
        // passed.
        assertEquals(2, most.get());
    }

    @Test
    public void stoppedDownloadResumesFromTheStoredSize() throws IOException {
        byte[] whole = ProviderServer.romZip("5101");
        Intent intent = tapDownload(1);
        // The file holds the zip's first 4096 bytes and the stored size is 4096.
        stoppedAfter("5101", Arrays.copyOf(whole, 4096));
        run(intent);

        Phone.idleUntil(() -> dao.queryStatus("5101").equals(RomDao.STATUSES[1]));
        // Byte equality shows that only the rest was fetched and appended after the 4096 stored
        // bytes.
        assertArrayEquals(whole, Files.readAllBytes(zip("5101").toPath()));
    }

    @Test
    public void resumeAnsweredWithTheWholeFileStartsOver() throws IOException {
        byte[] whole = ProviderServer.romZip("5101");
        // The server now answers a Range request with the whole file.
        ProviderServer.setRangesIgnored(true);
        Intent intent = tapDownload(1);
        stoppedAfter("5101", Arrays.copyOf(whole, 4096));
        run(intent);

        // Waits for success or failure, so a failed run also ends the wait. Appending the whole
        // file to the stored part would leave 4096 extra bytes and fail the comparison below.
        Phone.idleUntil(() -> Arrays.asList(RomDao.STATUSES[1], RomDao.STATUSES[2]).contains(dao.queryStatus("5101")));
        assertArrayEquals(whole, Files.readAllBytes(zip("5101").toPath()));
        assertEquals(RomDao.STATUSES[1], dao.queryStatus("5101"));
    }

    @Test
    public void zipWhoseMd5DoesNotMatchIsNotMarkedDownloaded() throws IOException {
        byte[] whole = ProviderServer.romZip("5101");
        Intent intent = tapDownload(1);
        // 4096 zero bytes with a stored size of 4096, so the resumed file starts with the wrong
        // bytes.
        stoppedAfter("5101", new byte[4096]); // not the zip's first bytes
        run(intent);

        // the toast's message is sent just after the status is written
        Phone.idleUntil(() -> dao.queryStatus("5101").equals(RomDao.STATUSES[2]) && ShadowToast.getTextOfLatestToast() != null);
        byte[] file = Files.readAllBytes(zip("5101").toPath());
        // Only the rest was fetched (Range from the stored size), so the file's MD5 is wrong.
        assertArrayEquals(Arrays.copyOfRange(whole, 4096, whole.length), Arrays.copyOfRange(file, 4096, file.length));
        assertFalse(broadcast("intent_download_COMPLETE"));
        // The toast shows the download error tip.
        assertEquals(app.getString(R.string.tip_download_error), ShadowToast.getTextOfLatestToast());
    }
}
