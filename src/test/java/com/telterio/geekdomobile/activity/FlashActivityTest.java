/*
 * Drives the ROM flash flow end to end under Robolectric. A ROM zip is written to external storage
 * and chosen in ChooseRomActivity, either by walking RomBrowserActivity or from a downloads-list
 * intent. The backup question is answered no, and FlashActivity is built from the intent that
 * answer starts. Its step list is then read back as text rows and compared with the expected
 * success or failure rows. ProviderServer runs around each test and supplies the ROM ids and zips,
 * the plugin checksum behaviour and the record of feedback posts. setUp clears the two singletons
 * first so no device info or solution carries over between tests.
 */
package com.telterio.geekdomobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoPaths;
import com.telterio.geekdomobile.Phone;
import com.telterio.geekdomobile.model.DeviceInfo;
import com.telterio.geekdomobile.model.SolutionPrefs;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import stubs.ProviderServer;

/**
 * Job 3: a ROM zip picked in ChooseRomActivity is flashed by FlashActivity's installer steps.
 * The flash step runs the tools through su, so this needs su (util-linux) and a root user.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // a fresh process: no device info or solution kept from an earlier test's app
        for (Class<?> c : new Class<?>[] {DeviceInfo.class, SolutionPrefs.class}) {
            // Each class holds a static field named instance, and setAccessible lets it be written
            // even if it is not public. Passing null as the receiver works only because the field
            // is static.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ProviderServer.start();
    }

    @After
    public void tearDown() {
        ProviderServer.stop();
    }

    @Test
    public void flashesRomPickedInBrowserWithoutBackup() throws Exception {
        // Uses the first ROM id the server offers and writes the served zip under it, so
        // FlashActivity gets a ROM it accepts.
        String id = ProviderServer.romIds().get(0);
        File rom = writeRom(id, ProviderServer.romZip(id));
        ChooseRomActivity choose = Robolectric.buildActivity(ChooseRomActivity.class).setup().get();

        // The click only records the browser's start intent. The test builds RomBrowserActivity
        // itself from that recorded intent.
        choose.findViewById(R.id.btn_browse_rom).performClick();
        Intent browse = shadowOf(choose).getNextStartedActivity();
        RomBrowserActivity browser = Robolectric.buildActivity(RomBrowserActivity.class, browse).setup().get();
        // Each click opens one folder level, from the storage root down to the ROM file, following
        // the same path writeRom used.
        for (String name : new String[] {"Telterio", "Geekdo", "rom", id + ".zip"}) {
            clickFile(browser, name);
        }
        assertTrue(browser.isFinishing());
        // Hands the browser's result back to the chooser as onActivityResult would, so the chosen
        // path is set before Start is clicked.
        shadowOf(choose).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class, startAnsweringNo(choose)).setup().get();
        // All three steps must succeed, in the order solution, tools, flash.
        assertEquals(row(flash, R.string.flash_step_solution, R.string.state_success)
                + row(flash, R.string.flash_step_tools, R.string.state_success)
                + row(flash, R.string.flash_step_flash, R.string.state_success), rowsWhenEnded(flash));
        // The flash step leaves a command file in the tools folder whose single line names the
        // ROM's absolute path. trim drops the trailing newline.
        assertEquals("--update_package=" + rom.getAbsolutePath(),
                new String(Files.readAllBytes(new File(GeekdoPaths.TOOLS_DIR, "command").toPath()), "UTF-8").trim());
        // A successful flash posts no feedback.
        assertEquals(0, ProviderServer.feedbackPosts().size());
    }

    @Test
    public void wrongPluginMd5FailsToolsStepSendsFeedbackAndBackCloses() throws Exception {
        // With the served plugin checksum wrong, the tools step fails and the flash step never
        // runs, so only two rows appear.
        ProviderServer.setPluginMd5Wrong(true);
        FlashActivity flash = flashFromDownloads();
        assertEquals(row(flash, R.string.flash_step_solution, R.string.state_success)
                + row(flash, R.string.flash_step_tools, R.string.state_failed), rowsWhenEnded(flash));
        // A tools-step failure posts feedback with error code 1002. The solution-step failure in
        // the next test posts 1001 instead.
        assertEquals("1002", awaitFeedback().get("errorcode"));
        // The wake lock must be released once the flash has ended in failure.
        assertFalse(flash.wakeLock.isHeld());

        flash.onBackPressed();
        assertTrue(flash.isFinishing());
    }

    @Test
    public void unsupportedDeviceFailsSolutionStepOnly() throws Exception {
        // An unknown model makes the solution step fail, so no tools or flash row is ever added.
        ShadowBuild.setModel("unknown-model");
        FlashActivity flash = flashFromDownloads();
        assertEquals(row(flash, R.string.flash_step_solution, R.string.state_failed), rowsWhenEnded(flash));
        assertEquals("1001", awaitFeedback().get("errorcode"));
    }

    @Test
    public void refusesMissingOrNonRomZip() throws Exception {
        String id = ProviderServer.romIds().get(0);
        Context app = RuntimeEnvironment.getApplication();
        // No file exists at the path yet, so Start shows the invalid-path dialog.
        assertEquals(app.getString(R.string.error_invalid_rom_path), clickStart(downloadsIntent(id)));

        // The file now exists, but a zip holding only a build.prop entry is refused as not a ROM.
        writeRom(id, zipOf("system/build.prop"));
        assertEquals(app.getString(R.string.error_invalid_rom), clickStart(downloadsIntent(id)));
    }

    @Test(timeout = 20000)
    public void rootCommandPrintingMoreThanAPipeHoldsEndsAndIsLogged() throws Exception {
        // about 108 KB on stdout, as a flash tool's progress may be; a pipe holds 64 KB
        assertTrue(DeviceUtil.runSuCommand("seq 1 20000", true));
        // All of the command's output is written to the flash log, and the tail check shows
        // nothing was cut off at the end.
        String log = new String(Files.readAllBytes(GeekdoPaths.FLASH_LOG.toPath()), "UTF-8");
        assertTrue(log.endsWith("\n19999\n20000\n"));
    }

    // ---- helpers ----

    /** The intent the Flash button of the downloads list starts ChooseRomActivity with. */
    private static Intent downloadsIntent(String id) {
        // Builds the path from the storage root just as writeRom does, so both name the same file.
        return new Intent(RuntimeEnvironment.getApplication(), ChooseRomActivity.class)
                .putExtra("rom_path", Environment.getExternalStorageDirectory() + "/Telterio/Geekdo/rom/" + id + ".zip")
                .putExtra("rom_name", "ROM " + id);
    }

    /**
     * Writes the zip bytes at the path downloadsIntent names, creating folders as needed. An
     * existing file there is overwritten.
     */
    private static File writeRom(String id, byte[] zip) throws IOException {
        File rom = new File(Environment.getExternalStorageDirectory(), "Telterio/Geekdo/rom/" + id + ".zip");
        rom.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(rom)) {
            out.write(zip);
        }
        return rom;
    }

    /**
     * Reaches FlashActivity through the downloads path, without the browser.
     */
    private static FlashActivity flashFromDownloads() throws IOException {
        String id = ProviderServer.romIds().get(0);
        writeRom(id, ProviderServer.romZip(id));
        ChooseRomActivity choose = Robolectric.buildActivity(ChooseRomActivity.class, downloadsIntent(id)).setup().get();
        return Robolectric.buildActivity(FlashActivity.class, startAnsweringNo(choose)).setup().get();
    }

    /** Start flashing, "no" to the backup question; returns the intent FlashActivity gets. */
    private static Intent startAnsweringNo(ChooseRomActivity choose) {
        // Clicking Start shows the backup question. After the negative button is clicked, idling
        // the looper lets the chooser start FlashActivity.
        choose.findViewById(R.id.btn_start_flashing).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(choose.getString(R.string.ask_backup), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(choose).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks Start and returns the title of the dialog shown; FlashActivity must not start. */
    private static String clickStart(Intent intent) {
        ChooseRomActivity choose = Robolectric.buildActivity(ChooseRomActivity.class, intent).setup().get();
        choose.findViewById(R.id.btn_start_flashing).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing may be started when the ROM is refused.
        assertNull(shadowOf(choose).getNextStartedActivity());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Clicks the first item that is a File with this exact name and skips items of any other type.
     * A name that is not listed fails the test.
     */
    private static void clickFile(RomBrowserActivity browser, String name) {
        ListView list = (ListView) browser.findViewById(R.id.zip_list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof File && ((File) item).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** One row as rows() shows it. */
    private static String row(FlashActivity flash, int step, int state) {
        // Mirrors the text that rows() builds: the description, a colon and space, the state, then
        // a newline.
        return flash.getString(step) + ": " + flash.getString(state) + "\n";
    }

    /** Idles the main looper until the flash has ended (three rows done or a row failed); returns the rows. */
    private static String rowsWhenEnded(FlashActivity flash) {
        String failed = flash.getString(R.string.state_failed);
        String running = flash.getString(R.string.state_running);
        // Stops on any failed row, or when there are exactly three rows and none is still running.
        // A flash that fails early never reaches three rows, which is why the failed check comes
        // first.
        Phone.idleUntil(() -> rows(flash).contains(failed)
                || rows(flash).split("\n").length == 3 && !rows(flash).contains(running));
        return rows(flash);
    }

    /** The rows of the screen, "description: state" each. */
    private static String rows(FlashActivity flash) {
        ListView list = (ListView) flash.findViewById(R.id.flash_details);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built through the adapter rather than taken from the list's children, so
            // rows not laid out on screen are still included.
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.detail_desc)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.detail_state)).getText()).append("\n");
        }
        return rows.toString();
    }

    private static Map<String, String> awaitFeedback() {
        // Waits for the first feedback post, then requires that there be exactly one.
        Phone.idleUntil(() -> !ProviderServer.feedbackPosts().isEmpty());
        assertEquals(1, ProviderServer.feedbackPosts().size());
        return ProviderServer.feedbackPosts().get(0);
    }

    /** A zip holding one empty entry. */
    private static byte[] zipOf(String entry) throws IOException {
        // Closing the zip stream writes the central directory. No bytes are written for the entry,
        // so it is empty.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
        }
        return bytes.toByteArray();
    }
}
