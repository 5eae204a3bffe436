/*
 * Tests BackupActivity: the four category rows with counts from PhoneProviders samples,
 * select-all, and a run that writes XML files and APK copies into a new folder under BACKUP_DIR.
 * It also covers the failed, empty, unmounted, cancelled and flash follow-up paths. setUp
 * registers the samples and installs one app whose APK is a small file in APP_DIR. Backup work
 * runs off the main thread, so each check after a start goes through awaitDialog or
 * Phone.idleUntil.
 */
package com.telterio.geekdomobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoMain;
import com.telterio.geekdomobile.GeekdoPaths;
import com.telterio.geekdomobile.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.w3c.dom.Element;

import stubs.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
    /** Where the installed apps' APKs live (the phone's /data/app; emptied with the card). */
    static final File APP_DIR = new File(Phone.SDCARD, "data-app");

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // Supplies the sample call logs, contacts and messages that the rows count as 3, 2 and 3.
        PhoneProviders.register().addSamples();
        APP_DIR.mkdirs();
        // The APK holds known bytes, so its copy in the backup can be compared.
        File apk = new File(APP_DIR, "a.apk");
        Files.write(apk.toPath(), "apk bytes".getBytes("UTF-8"));
        // Installs com.example.a with sourceDir set to that file, which gives the Apps row its 1
        // and the run its one APK.
        Phone.install("com.example.a", apk.getPath());
    }

    static String title(Dialog dialog) {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Idles until the latest dialog is a showing one with this title, and returns it. */
    static AlertDialog awaitDialog(Activity activity, int titleId) {
        String wanted = activity.getString(titleId);
        // The title must match too, because other dialogs, such as the progress dialog, also show
        // and only the latest one is looked at.
        Phone.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && wanted.equals(title(ShadowDialog.getLatestDialog())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button; its listener runs from the main looper, as on the phone. */
    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Drains the looper so the caller can check the press's effects right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File[] backupSets() {
        // Returns null if BACKUP_DIR is missing; Phone.setUp creates it, so tests get an array.
        return GeekdoPaths.BACKUP_DIR.listFiles();
    }

    static String[] rows(ListView list) {
        // Drains first, so the list reflects any tick or state change before its children are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only attached children are read, so the result holds just the rows on screen; the tests
        // expect all four there.
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            // Each row becomes "type quantity", with " x" added when ticked, for example "Contacts
            // (2) x".
            rows[i] = ((TextView) row.findViewById(R.id.backup_type)).getText() + " "
                    + ((TextView) row.findViewById(R.id.backup_quantity)).getText()
                    + (((CheckBox) row.findViewById(R.id.backup_checkbox)).isChecked() ? " x" : "");
        }
        return rows;
    }

    static Element root(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    static BackupActivity open(Intent intent) {
        // Takes an intent, so a test can pass the one that GeekdoMain or ChooseRomActivity
        // started.
        return Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
    }

    @Test
    public void othersTabOpensBackupListingTheFourCategoriesWithThePhonesCounts() {
        GeekdoMain main = Robolectric.buildActivity(GeekdoMain.class).setup().get();
        main.findViewById(R.id.btn_others).performClick();
        // The backup button is on the Others page, which the previous click opens.
        main.findViewById(R.id.btn_backup).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), started.getComponent().getClassName());

        BackupActivity backup = open(started);
        assertArrayEquals(new String[] {"Call logs (3)", "Contacts (2)", "Messages (3)", "Apps (1)"},
                rows((ListView) backup.findViewById(R.id.backup_list)));
    }

    @Test
    public void selectAllTicksEveryRowAndARowsTickUpdatesSelectAll() {
        BackupActivity backup = open(new Intent());
        ListView list = (ListView) backup.findViewById(R.id.backup_list);
        CheckBox selectAll = (CheckBox) backup.findViewById(R.id.check_select_all);

        selectAll.performClick();
        assertArrayEquals(new String[] {"Call logs (3) x", "Contacts (2) x", "Messages (3) x", "Apps (1) x"},
                rows(list));

        // Unticking one row clears select-all, and ticking it again restores it because all four
        // are then ticked.
        CheckBox first = (CheckBox) list.getChildAt(0).findViewById(R.id.backup_checkbox);
        first.performClick();
        assertFalse(selectAll.isChecked());
        first.performClick();
        assertTrue(selectAll.isChecked());
    }

    @Test
    public void startWritesTheXmlFilesAndApkCopiesIntoATimestampedFolder() throws Exception {
        BackupActivity backup = open(new Intent());
        backup.findViewById(R.id.check_select_all).performClick();
        backup.findViewById(R.id.btn_start_backup).performClick();

        // After completion, the first dialog shown in the run must be the progress dialog, now
        // dismissed.
        awaitDialog(backup, R.string.backup_complete);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        ProgressDialog progress = (ProgressDialog) shown.get(0);
        assertEquals(backup.getString(R.string.backuping), title(progress));
        assertFalse(progress.isShowing());

        File[] sets = backupSets();
        assertEquals(1, sets.length);
        // The folder name is four digits followed by five dash-separated pairs of digits.
        assertTrue(sets[0].getPath(), sets[0].getPath().matches(".*/Telterio/Geekdo/Backups/\\d{4}(-\\d\\d){5}"));
        // Each entry is the file name, the expected root tag and the expected num attribute.
        String[][] files = {{"calllogs.xml", "calllogs", "3"}, {"contacts.xml", "peoples", "2"},
            {"smses.xml", "smses", "3"}};
        for (String[] f : files) {
            Element root = root(new File(sets[0], f[0]));
            assertEquals(f[1], root.getTagName());
            // The file name is the failure message, so a wrong count says which file it was.
            assertEquals(f[0], f[2], root.getAttribute("num"));
        }
        // The APK is copied into apps/ under its own file name.
        assertEquals("apk bytes", new String(Files.readAllBytes(new File(sets[0], "apps/a.apk").toPath()), "UTF-8"));
    }

    @Test
    public void anApkThatCannotBeReadEndsTheRunWithBackupFailed() {
        // The package stays registered, but its sourceDir no longer exists, so copying it fails.
        new File(APP_DIR, "a.apk").delete();
        BackupActivity backup = open(new Intent());
        backup.findViewById(R.id.check_select_all).performClick();
        backup.findViewById(R.id.btn_start_backup).performClick();
        awaitDialog(backup, R.string.backup_failed);
    }

    @Test
    public void startWithNothingSelectedOrNoCardShowsItsDialogAndLeavesNoFolder() throws Exception {
        BackupActivity backup = open(new Intent());
        // With nothing ticked, the nothing-to-back-up dialog shows and no folder is made.
        backup.findViewById(R.id.btn_start_backup).performClick();
        press(awaitDialog(backup, R.string.nothing_to_bak), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, backupSets().length);

        // The card is unmounted before the second start, so even with everything ticked the
        // unmounted dialog shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        backup.findViewById(R.id.check_select_all).performClick();
        backup.findViewById(R.id.btn_start_backup).performClick();
        awaitDialog(backup, R.string.sd_unmounted);
        assertEquals(0, backupSets().length);
    }

    @Test
    public void cancelDuringARunRemovesTheFolder() throws Exception {
        // The APK, last item of the run, is a FIFO: copying it stalls until the test writes to it.
        File fifo = new File(APP_DIR, "a.apk");
        fifo.delete();
        // Needs mkfifo on the host; a non-zero exit fails here.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        BackupActivity backup = open(new Intent());
        backup.findViewById(R.id.check_select_all).performClick();
        backup.findViewById(R.id.btn_start_backup).performClick();

        String apps = backup.getString(R.string.apps);
        // The apps message means the run has reached the APK copy, which blocks while opening the
        // FIFO until a writer opens it.
        Phone.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && apps.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The run's folder exists now, so the later zero shows that cancel removed it.
        assertEquals(1, backupSets().length);
        // Cancel removes the folder at once, while the copy is still blocked.
        press(progress, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, backupSets().length);

        new FileOutputStream(fifo).close(); // lets the copy go on; the run then stops
        // Cancel put up a cancelling dialog that stays until the blocked copy returns and the run
        // stops.
        Dialog cancelling = ShadowDialog.getLatestDialog();
        assertEquals(backup.getString(R.string.canceling), title(cancelling));
        Phone.idleUntil(() -> !cancelling.isShowing());
        // If a completed or failed dialog had followed the run, it would be the latest one here.
        assertEquals(cancelling, ShadowDialog.getLatestDialog()); // no completed dialog after it
        // The stopped run must not recreate the folder.
        assertEquals(0, backupSets().length);
    }

    @Test
    public void startedFromChooseRomTheCompletedDialogGoesOnToFlashing() throws Exception {
        // A zip with a single empty updater-script entry serves as the ROM handed to
        // ChooseRomActivity.
        File rom = new File(Phone.SDCARD, "rom-update.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rom))) {
            zip.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
            zip.closeEntry();
        }
        Intent pick = new Intent().putExtra("rom_path", rom.getPath()).putExtra("rom_name", "Test ROM");
        ChooseRomActivity choose = Robolectric.buildActivity(ChooseRomActivity.class, pick).setup().get();
        choose.findViewById(R.id.btn_start_flashing).performClick();
        // Confirming starts BackupActivity for a result, not FlashActivity directly.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(BackupActivity.class.getName(), request.intent.getComponent().getClassName());

        BackupActivity backup = open(request.intent);
        backup.findViewById(R.id.check_select_all).performClick();
        backup.findViewById(R.id.btn_start_backup).performClick();
        AlertDialog done = awaitDialog(backup, R.string.backup_complete);
        // Opened this way, the completed dialog asks whether to continue to flashing.
        assertEquals(backup.getString(R.string.continue_to_flash), String.valueOf(shadowOf(done).getMessage()));
        press(done, DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button finishes the activity with its result set.
        assertTrue(backup.isFinishing());

        // Delivers the backup's result code and intent to ChooseRomActivity, as would happen after
        // the finish.
        shadowOf(choose).receiveResult(request.intent, shadowOf(backup).getResultCode(),
                shadowOf(backup).getResultIntent());
        Intent flash = shadowOf(choose).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), flash.getComponent().getClassName());
        // The ROM path from the original pick reaches FlashActivity.
        assertEquals(rom.getPath(), flash.getStringExtra("rom_path"));
    }
}
