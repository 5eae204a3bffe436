/*
 * Robolectric tests of GeekdoMain's downloads tab. Setup opens the activity with id extra 2 and
 * stores four ROMs through RomDao, each with a different status and byte count. It writes a stub
 * zip for each ROM under the fake SD card and waits until the list shows four rows. The tests then
 * press row buttons and long-press menu items. They check the rows, the stored statuses, the
 * started service or activity, the files on disk and the tab badge. ProviderServer serves the ROM
 * URLs and hashes and is stopped after each test.
 */
package com.telterio.geekdomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.activity.ChooseRomActivity;
import com.telterio.geekdomobile.db.RomDao;
import com.telterio.geekdomobile.service.DownloadService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp") // a phone tall enough to show the four rows
public class DownloadsFragmentTest {
    /** One row per status: downloading, downloaded, paused, wait; with the button each shows. */
    private static final String[] IDS = { "5101", "5102", "5105", "5103" };
    /**
     * IDS, STATUSES and BUTTONS are parallel: index i gives a row's id, its stored status and the
     * one button expected to be visible. STATUSES[3] is not stored here; pausing a row stores it.
     */
    private static final String[] STATUSES = { RomDao.STATUSES[0], RomDao.STATUSES[1], RomDao.STATUSES[2],
            RomDao.STATUSES[4] };
    private static final int[] BUTTONS = { R.id.btn_pause, R.id.btn_flash, R.id.btn_continue, R.id.btn_wait };

    private GeekdoMain main;
    private RomDao dao;
    private ViewFlipper flipper;
    private ListView list;

    /** GeekdoMain on its downloads tab, then one row per status stored as the downloads go on. */
    @Before
    public void openDownloadsWithRows() throws IOException {
        Phone.setUp();
        ProviderServer.start();
        main = Robolectric.buildActivity(GeekdoMain.class, new Intent().putExtra("id", 2)).setup().get();
        flipper = (ViewFlipper) main.findViewById(R.id.downloadViewFlipper);
        list = (ListView) flipper.getChildAt(0);
        dao = new RomDao(main).bind();
        for (int i = 0; i < IDS.length; i++) {
            dao.insertRom(IDS[i], STATUSES[i], "ROM " + IDS[i], ProviderServer.baseUrl() + "/files/rom/" + IDS[i]
                    + ".zip", 100000, null, ProviderServer.romMd5(IDS[i]));
            // Row i gets 25000 * i bytes: 0, 25000, 50000 and 75000 of the 100000 total.
            dao.updateDownloadedSize(IDS[i], 25000 * i);
            zip(IDS[i]).getParentFile().mkdirs();
            // Ten bytes are enough for the zip to exist, which the flash and delete tests rely on.
            Files.write(zip(IDS[i]).toPath(), new byte[10]);
        }
        // Holds every test back until all four rows are laid out as list children.
        Phone.idleUntil(() -> list.getChildCount() == IDS.length);
    }

    @After
    public void tearDown() {
        ProviderServer.stop();
    }

    /**
     * Expected place of a ROM's zip on the fake SD card. The flash test also expects it as the
     * rom_path extra.
     */
    private static File zip(String id) {
        return new File(Phone.SDCARD, "Telterio/Geekdo/rom/" + id + ".zip");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the id of the single visible button among BUTTONS, or 0 when none is visible. A
     * second visible button fails the assertion.
     */
    private static int shownButton(View row) {
        int shown = 0;
        for (int button : BUTTONS) {
            if (row.findViewById(button).getVisibility() == View.VISIBLE) {
                assertEquals("one button only", 0, shown);
                shown = button;
            }
        }
        return shown;
    }

    /** Long-presses a row and picks the context menu item with this label. */
    private void chooseFromMenu(int row, int label) {
        list.getChildAt(row).performLongClick();
        // The long press is expected to open an AlertDialog whose list holds the menu labels. Each
        // entry whose text equals the label is clicked.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(main.getString(label))) {
                shadowOf(items).performItemClick(i);
            }
        }
        // Runs the chosen action's pending main-looper work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsShowTheirProgressAndTheButtonForTheirStatus() {
        for (int i = 0; i < IDS.length; i++) {
            View row = list.getChildAt(i);
            ProgressBar bar = (ProgressBar) row.findViewById(R.id.download_progress);
            assertEquals("ROM " + IDS[i], text(row, R.id.titleTextView));
            assertEquals(100000, bar.getMax());
            // A downloaded row shows full, whatever byte count was stored last.
            assertEquals(i == 1 ? 100000 : 25000 * i, bar.getProgress());
            assertEquals(BUTTONS[i], shownButton(row));
        }
        // At 1024 bytes to a K, row 2's 50000 of 100000 bytes are 48.8K of 97.7K, shown as 49K/
        // and 98K.
        assertEquals("49K/", text(list.getChildAt(2), R.id.current_size));
        assertEquals("98K", text(list.getChildAt(2), R.id.total_size));
    }

    @Test
    public void pauseAndContinueChangeTheStatusAndContinueRestartsTheService() {
        list.getChildAt(0).findViewById(R.id.btn_pause).performClick();
        list.getChildAt(2).findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Pausing row 0 stores STATUSES[3] and continuing row 2 stores STATUSES[4], and both rows
        // then show the wait button. The next started service is DownloadService with the
        // DOWNLOAD_ROM action and the continued ROM's id.
        assertEquals(RomDao.STATUSES[3], dao.queryStatus("5101"));
        assertEquals(RomDao.STATUSES[4], dao.queryStatus("5105"));
        assertEquals(R.id.btn_wait, shownButton(list.getChildAt(0)));
        assertEquals(R.id.btn_wait, shownButton(list.getChildAt(2)));
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.telterio.geekdomobile.DOWNLOAD_ROM", service.getAction());
        assertEquals("5105", service.getStringExtra("romId"));
    }

    @Test
    public void flashOpensChooseRomWithTheZip() {
        // Row 1 holds the downloaded ROM, so its flash button hands the zip path and the title to
        // ChooseRomActivity.
        list.getChildAt(1).findViewById(R.id.btn_flash).performClick();

        Intent flash = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseRomActivity.class.getName(), flash.getComponent().getClassName());
        assertEquals(zip("5102").getPath(), flash.getStringExtra("rom_path"));
        assertEquals("ROM 5102", flash.getStringExtra("rom_name"));
    }

    @Test
    public void deleteAndDeleteAllRemoveRowsAndZips() {
        // Deleting row 1 removes its record and its zip and leaves the others. Delete-all then
        // empties the list, so the flipper shows its child 2.
        chooseFromMenu(1, R.string.menu_download_deleted);
        assertEquals(3, list.getChildCount());
        assertFalse(dao.existsRom("5102"));
        assertFalse(zip("5102").exists());
        assertTrue(zip("5101").exists());

        chooseFromMenu(0, R.string.menu_download_deleted_all);
        assertEquals(2, flipper.getDisplayedChild()); // the empty view
        for (String id : IDS) {
            assertFalse(dao.existsRom(id));
            assertFalse(zip(id).exists());
        }
    }

    @Test
    public void tabBadgeCountsActiveDownloads() {
        View badge = main.findViewById(R.id.tab_downloadingCounts);
        // At the start, two of the four rows count toward the badge. Pausing row 0 lowers the
        // count by one.
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", ((TextView) badge).getText().toString());

        list.getChildAt(0).findViewById(R.id.btn_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) badge).getText().toString());
    }
}
