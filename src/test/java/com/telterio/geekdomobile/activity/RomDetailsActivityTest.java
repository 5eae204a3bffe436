/*
 * Tests the ROM details screen opened from the first row of the market list. setUp starts
 * ProviderServer and builds the main activity with an id extra of 1. It then waits until the
 * flipper's first list is displayed and has rows, clicks row 0, and builds RomDetailsActivity from
 * the intent that click started. The tests check the shown text and screenshots, that the download
 * button queues the ROM and starts the service, and that the button does nothing when no ROM was
 * chosen.
 */
package com.telterio.geekdomobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoMain;
import com.telterio.geekdomobile.Phone;
import com.telterio.geekdomobile.RomListFragment;
import com.telterio.geekdomobile.db.RomDao;
import com.telterio.geekdomobile.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class RomDetailsActivityTest {
    private RomDetailsActivity details;

    @Before
    public void openFirstMarketRow() {
        Phone.setUp();
        ProviderServer.start();
        GeekdoMain main = Robolectric.buildActivity(GeekdoMain.class, new Intent().putExtra("id", 1)).setup().get();
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.romViewFlipper);
        ListView list = (ListView) flipper.getChildAt(0);
        // Rows appear only once the list data has loaded, so the looper is idled until the first
        // flipper child is displayed and has at least one row.
        Phone.idleUntil(() -> flipper.getDisplayedChild() == 0 && list.getChildCount() > 0);
        // Passes the row view, its position and its item id, as a tap on that row would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RomDetailsActivity.class.getName(), started.getComponent().getClassName());
        details = Robolectric.buildActivity(RomDetailsActivity.class, started).setup().get();
    }

    @After
    public void tearDown() {
        ProviderServer.stop();
    }

    private String text(int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /** The bitmap the gallery shows at a position. */
    private Bitmap screenshot(Gallery gallery, int position) {
        // Builds the item view through the adapter so any position can be read, shown or not. The
        // cast fails if the image is not a bitmap drawable.
        ImageView image = (ImageView) gallery.getAdapter().getView(position, null, gallery)
                .findViewById(R.id.galleryImageView);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void detailsShowIntroductionDownloadCountAndScreenshots() {
        Gallery gallery = (Gallery) details.findViewById(R.id.rom_screenShots);
        // The stand-in serves 96x160 screenshots; the default one is smaller.
        Phone.idleUntil(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3
                && screenshot(gallery, 0).getWidth() == 96 && screenshot(gallery, 1).getWidth() == 96
                && screenshot(gallery, 2).getWidth() == 96);

        assertEquals("A clean stock build with the original launcher.", text(R.id.rom_detail_description));
        // The count text must equal the count the server reports for ROM 5101, the first market
        // row.
        assertEquals("Downloads: " + ProviderServer.downloadCount("5101"), text(R.id.rom_downloadcounts));
        // One indicator point per screenshot, three in all.
        assertEquals(3, ((LinearLayout) details.findViewById(R.id.rom_storeScreenShotPoint))
                .getChildCount());
    }

    @Test
    public void downloadButtonQueuesTheRomAndStartsTheService() {
        details.findViewById(R.id.btn_rom_details).performClick();

        // The click stores status STATUSES[4] for the ROM in the database and starts
        // DownloadService with the ROM id as romId.
        assertEquals(RomDao.STATUSES[4], new RomDao(details).bind().queryStatus("5101"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("5101", service.getStringExtra("romId"));
    }

    @Test
    public void downloadOnDetailsRestoredInANewProcessDoesNothing() {
        RomListFragment.selectedRom = null; // a new process has no rom chosen from the list
        // Built without an intent and with the static selection cleared, so the download click has
        // no ROM and must start no service.
        RomDetailsActivity restored = Robolectric.buildActivity(RomDetailsActivity.class).setup().get();
        restored.findViewById(R.id.btn_rom_details).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
