/*
 * Tests restoring backup sets. Each set is a folder under the backup directory holding XML files
 * for call logs, contacts and messages, and optionally an apps folder. RestoreActivity is opened
 * on those folders, and its expandable list is read back as row text. PhoneProviders registers
 * call log, contacts and SMS providers and fills them with sample rows. column() queries those
 * providers sorted, so restored data can be compared as plain lists. The helpers are
 * package-visible statics, and the dialog helpers come from BackupActivityTest.
 */
package com.telterio.geekdomobile.activity;

import static com.telterio.geekdomobile.activity.BackupActivityTest.awaitDialog;
import static com.telterio.geekdomobile.activity.BackupActivityTest.backupSets;
import static com.telterio.geekdomobile.activity.BackupActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoMain;
import com.telterio.geekdomobile.GeekdoPaths;
import com.telterio.geekdomobile.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class RestoreActivityTest {
    /**
     * This XML declaration is prepended to the call log and contact files. The SMS file is written
     * without it.
     */
    static final String XML = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>";
    /** Call logs as BackupActivity writes them: one the phone has, one it lacks. */
    static final String CALLS = XML + "<calllogs num=\"2\">"
            + "<calllog duration=\"65\" anew=\"0\" number=\"10086\" type=\"1\" date=\"1700000000000\" />"
            + "<calllog duration=\"5\" anew=\"0\" number=\"5559999\" type=\"2\" date=\"1700000900000\" /></calllogs>";
    /**
     * Two people, each with one phone marked primary. After a restore, the contacts list must hold
     * each of them exactly once.
     */
    static final String CONTACTS = XML + "<peoples num=\"2\">"
            + "<people givenname=\"Ann\" familyname=\"Lee\" displayname=\"Ann Lee\"><phones>"
            + "<phone type=\"2\" primary=\"1\">+8613900000001</phone></phones></people>"
            + "<people givenname=\"Cy\" familyname=\"Ng\" displayname=\"Cy Ng\"><phones>"
            + "<phone type=\"2\" primary=\"1\">5550003</phone></phones></people></peoples>";
    /**
     * The first address holds a plus sign escaped twice, so after XML parsing the text still
     * contains the character reference. The restore test expects a plain leading plus in the
     * stored address.
     */
    static final String SMSES = "<smses num=\"2\">"
            + "<sms address=\"&amp;#43;8613800138000\" body=\"hello\" date=\"1700000300000\" protocal=\"0\""
            + " read=\"1\" status=\"-1\" type=\"1\"/>"
            + "<sms address=\"5550003\" body=\"new one\" date=\"1700000600000\" protocal=\"0\""
            + " read=\"1\" status=\"-1\" type=\"1\"/></smses>";

    /**
     * Registered afresh by setUp for each test.
     */
    private PhoneProviders providers;

    @Before
    public void setUp() {
        Phone.setUp();
        providers = PhoneProviders.register().addSamples();
    }

    @After
    public void tearDown() {
        // The rooted flag is static, so it is reset to keep a test that sets it from changing
        // later tests.
        GeekdoMain.rooted = false;
    }

    /** A backup set folder; files come as name, content pairs ("apps/x.apk" makes the apps folder). */
    static File writeSet(String name, String... files) throws Exception {
        // Files come as alternating path and content, so an odd-length argument list fails at
        // files[i + 1]. Parent folders are made for each file, and the set folder exists only if
        // at least one file is given.
        File set = new File(GeekdoPaths.BACKUP_DIR, name);
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(set, files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes("UTF-8"));
        }
        return set;
    }

    static RestoreActivity open(Intent intent) {
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, intent).setup().get();
        // Idling once lets work posted to the main looper during setup run before the test reads
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
        return restore;
    }

    static ExpandableListView list(RestoreActivity restore) {
        return (ExpandableListView) restore.findViewById(R.id.restore_item_list);
    }

    /** The list's rows: a set's name, or a category with its count. */
    static List<String> rows(ExpandableListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children are read. A row with a title view is a set, and any other
        // row is read as a category from its type and quantity views.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView set = (TextView) row.findViewById(R.id.restore_item_title);
            rows.add(set != null ? set.getText().toString()
                    : ((TextView) row.findViewById(R.id.backup_type)).getText() + " "
                    + ((TextView) row.findViewById(R.id.backup_quantity)).getText());
        }
        return rows;
    }

    /** Long-presses the set's row and picks the context menu item with this title. */
    static void contextMenu(RestoreActivity restore, int group, int titleId) {
        ExpandableListView list = list(restore);
        // The group number is used as a child index, which is correct only while every row above
        // it is a collapsed set row.
        list.showContextMenuForChild(list.getChildAt(group));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Menu items are compared by their string form with the resource title. Clicking the
            // first match runs its action, and idling lets that action's posted work finish.
            if (restore.getString(titleId).equals(String.valueOf(items.getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + restore.getString(titleId));
    }

    /**
     * Sorting by the queried column gives a stable order to compare against the expected lists.
     */
    static List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {column}, null, null, column)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    @Test
    public void othersTabOpensRestoreListingTheSetsNewestFirstWithTheirCategories() throws Exception {
        // The sets are written oldest first, so the newest-first order checked below does not come
        // from write order.
        writeSet("2024-01-05-10-00-00", "calllogs.xml", CALLS, "smses.xml", SMSES);
        writeSet("2024-03-01-08-30-00", "contacts.xml", CONTACTS, "apps/x.apk", "apk");
        GeekdoMain main = Robolectric.buildActivity(GeekdoMain.class).setup().get();
        main.findViewById(R.id.btn_others).performClick();
        main.findViewById(R.id.btn_restore).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), started.getComponent().getClassName());

        RestoreActivity restore = open(started);
        ExpandableListView list = list(restore);
        assertEquals(Arrays.asList("2024-03-01-08-30-00", "2024-01-05-10-00-00"), rows(list));
        // Expanding both groups puts each set's category rows right after its set row. Categories
        // within one set are compared as sets because their order is not fixed.
        list.expandGroup(0);
        list.expandGroup(1);
        List<String> rows = rows(list);
        assertEquals("2024-03-01-08-30-00", rows.get(0));
        assertEquals(new HashSet<>(Arrays.asList("Contacts (2)", "Apps (1)")), new HashSet<>(rows.subList(1, 3)));
        assertEquals("2024-01-05-10-00-00", rows.get(3));
        assertEquals(new HashSet<>(Arrays.asList("Call logs (2)", "Messages (2)")), new HashSet<>(rows.subList(4, 6)));
    }

    @Test
    public void choosingASetAndStartWritesBackWhatThePhoneLacksAndSkipsWhatItHas() throws Exception {
        // The phone already holds this contact, so after the restore it must still appear only
        // once.
        providers.addContact("Dee Fox", "Dee", "Fox"); // a contact without a phone number, in the set too
        writeSet("2024-01-05-10-00-00", "calllogs.xml", CALLS, "contacts.xml",
                CONTACTS.replace("</peoples>", "<people givenname=\"Dee\" familyname=\"Fox\" displayname=\"Dee Fox\"/></peoples>"),
                "smses.xml", SMSES);
        RestoreActivity restore = open(new Intent());
        // Ticking the first set's radio selects it, and Start then restores every category in that
        // set.
        list(restore).getChildAt(0).findViewById(R.id.restore_item_radio).performClick();
        restore.findViewById(R.id.btn_start_restore).performClick();
        awaitDialog(restore, R.string.restore_complete);

        // Each list is sorted by its column, and an entry present both on the phone and in the set
        // appears only once.
        assertEquals(Arrays.asList("+8613800138000", "10086", "5551234", "5559999"),
                column(Uri.parse("content://call_log/calls"), "number"));
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Cy Ng", "Dee Fox"),
                column(Uri.parse("content://com.android.contacts/contacts"), "display_name"));
        assertEquals(Arrays.asList("+8613800138000", "10086", "5550002", "5550003"),
                column(Uri.parse("content://sms"), "address"));
    }

    @Test
    public void contextMenuRestoresTheWholeSet() throws Exception {
        writeSet("2024-01-05-10-00-00", "calllogs.xml", CALLS, "smses.xml", SMSES);
        RestoreActivity restore = open(new Intent());
        // Restoring from the context menu needs no radio selection.
        contextMenu(restore, 0, R.string.restore_title);
        awaitDialog(restore, R.string.restore_complete);

        // Four entries in each table after the set is merged with the sample data.
        assertEquals(4, column(Uri.parse("content://call_log/calls"), "number").size());
        assertEquals(4, column(Uri.parse("content://sms"), "address").size());
    }

    @Test
    public void contextMenuDeletesOneSetThenAllSetsWithTheirFolders() throws Exception {
        File older = writeSet("2024-01-05-10-00-00", "calllogs.xml", CALLS);
        File newer = writeSet("2024-03-01-08-30-00", "smses.xml", SMSES);
        RestoreActivity restore = open(new Intent());

        // Group 0 is the newer set because the list shows newest first, so only it and its folder
        // are deleted.
        contextMenu(restore, 0, R.string.delete_backup_title);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(Arrays.asList("2024-01-05-10-00-00"), rows(list(restore)));

        // Deleting all removes every set folder under the backup directory and empties the list.
        contextMenu(restore, 0, R.string.delete_all_backups_title);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, backupSets().length);
        assertEquals(0, list(restore).getChildCount());
    }

    @Test
    public void noBackupFoldersShowTheNoBackupTextWithStartDisabled() {
        RestoreActivity restore = open(new Intent());
        // With no set folders, the empty-state text shows and Start stays disabled.
        assertEquals(View.VISIBLE, restore.findViewById(R.id.no_backup_found).getVisibility());
        assertFalse(restore.findViewById(R.id.btn_start_restore).isEnabled());
    }

    @Test
    public void restoringAppsWithoutThePhonesPackageManagerShowsRestoreFailed() throws Exception {
        GeekdoMain.rooted = true; // apps are offered for restore only on a rooted phone
        writeSet("2024-01-05-10-00-00", "apps/x.apk", "apk");
        RestoreActivity restore = open(new Intent());
        list(restore).getChildAt(0).findViewById(R.id.restore_item_radio).performClick();
        restore.findViewById(R.id.btn_start_restore).performClick();
        // Restoring apps cannot complete here, so the failure dialog shows rather than the
        // completion one.
        awaitDialog(restore, R.string.restore_failed);
    }
}
