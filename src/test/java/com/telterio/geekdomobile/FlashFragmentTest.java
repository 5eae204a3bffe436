/*
 * Robolectric tests of GeekdoMain's first page, run against a stub ProviderServer and the fake
 * phone set up by Phone. One test waits until the page reports ready, then checks the build, root,
 * battery and storage fields. The other switches off the network and removes the SD card by
 * broadcast. It checks that the flash button and its reason text follow each change.
 */
package com.telterio.geekdomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telterio.flashmachine.R;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.ProviderServer;

/** Job 2: the device page, GeekdoMain's tab 0. */
@RunWith(RobolectricTestRunner.class)
public class FlashFragmentTest {

    @Before
    public void setUp() {
        ProviderServer.start();
        Phone.setUp();
    }

    @After
    public void tearDown() {
        ProviderServer.stop();
    }

    @Test
    public void devicePageShowsPhoneBatteryAndStorage() throws IOException {
        Path apk = Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        // Clearing write access for others first means the later check sees only what the root
        // check does to the file.
        Files.setPosixFilePermissions(apk, PosixFilePermissions.fromString("rw-r--r--")); // as installed
        GeekdoMain main = Robolectric.buildActivity(GeekdoMain.class).setup().get();
        // BatteryReceiver writes this level extra into the battery text as 57%.
        main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        FlashFragment page = (FlashFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.content + ":0");
        Phone.idleUntil(() -> page.ready); // the device's solution fetched in the background, the page redrawn

        assertEquals(Build.MODEL, text(main, R.id.flash_title));
        assertEquals(Build.DISPLAY, text(main, R.id.firmware_version));
        assertEquals(Build.VERSION.RELEASE, text(main, R.id.android_version));
        // The expected text follows GeekdoMain.rooted, so the check holds whether or not the run
        // sees root.
        assertEquals(main.getString(GeekdoMain.rooted ? R.string.root_yes : R.string.root_no), text(main, R.id.rooted));
        // the root check leaves the app's own package file unwritable by other apps
        assertFalse(Files.getPosixFilePermissions(apk).contains(PosixFilePermission.OTHERS_WRITE));
        assertEquals("57%", text(main, R.id.battery));
        // Phone: 600 of 1000 blocks of 4096 bytes used; SD card: 500 of 2000.
        assertEquals("2M used of 4M", text(main, R.id.phone_storage_stats));
        // In bytes that is 2457600 of 4096000 and 2048000 of 8192000. At 1048576 bytes to an M,
        // that is about 2.3M of 3.9M and 1.95M of 7.8M.
        assertEquals("2M used of 8M", text(main, R.id.sd_storage_stats));
    }

    @Test
    public void flashButtonNeedsNetworkAndSdCard() {
        GeekdoMain main = Robolectric.buildActivity(GeekdoMain.class).setup().get();
        View flash = main.findViewById(R.id.btn_custom_flash);
        TextView reason = (TextView) main.findViewById(R.id.error_text);
        assertTrue(flash.isEnabled());
        assertEquals(View.GONE, reason.getVisibility());

        Phone.setNetwork(false);
        // Idling the main looper delivers the broadcast and runs the page's refresh before the
        // asserts.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(flash.isEnabled());
        assertEquals(View.VISIBLE, reason.getVisibility());
        assertEquals(main.getString(R.string.can_not_flash_no_network), reason.getText().toString());

        // The network comes back but the SD card is reported removed. The reason therefore
        // switches to the SD card message and the no_media view appears.
        Phone.setNetwork(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Phone.SDCARD)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(flash.isEnabled());
        assertEquals(main.getString(R.string.can_not_flash_no_sd), reason.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_media).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
