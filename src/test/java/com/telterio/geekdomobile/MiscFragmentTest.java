/*
 * Drives the guard button on GeekdoMain's Others page and checks what it does in each state: it
 * offers a download and then an install of the security APK, lets a failed download be tried
 * again, deletes a corrupt APK with a toast, or launches an installed security app. setUp starts
 * ProviderServer, prepares the phone, opens the main activity on the Others page, and then makes
 * the package manager refuse any activity that nothing resolves. It also registers an installer
 * that accepts file-scheme APK views. Every test acts through tapGuard and reads launches through
 * nextStarted, which consumes one queued intent per call.
 */
package com.telterio.geekdomobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.activity.DownloadCompleteActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ProviderServer;

/** Job 10: the security app from the Others tab (GeekdoMain tab 3). */
@RunWith(RobolectricTestRunner.class)
public class MiscFragmentTest {
    /**
     * The component the guard is expected to launch when it resolves; only
     * guardOpensInstalledSecurityApp registers it.
     */
    private static final ComponentName SECURITY_APP =
            new ComponentName("com.telterio.security", "com.telterio.security.ui.DefenderTabMain");
    /**
     * Shared by the installer's filter and the install intent assertion, so the two can't
     * disagree.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private GeekdoMain main;

    @Before
    public void setUp() throws Exception {
        ProviderServer.start();
        // Runs before the activity is built, so the activity starts against a mounted, empty card
        // and a connected Wi-Fi network.
        Phone.setUp();
        main = Robolectric.buildActivity(GeekdoMain.class).setup().get();
        // The guard button is on the Others page, so tapGuard depends on this click having
        // happened.
        main.findViewById(R.id.btn_others).performClick();
        // As on a phone: an activity nobody provides cannot be started; the package installer is there.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A package installer whose filter matches ACTION_VIEW with the file scheme and the APK
        // type, so that the install intent in the first test resolves even though
        // checkActivities(true) is on.
        ComponentName installer = new ComponentName("com.android.packageinstaller",
                "com.android.packageinstaller.InstallStart");
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
        apk.addCategory(Intent.CATEGORY_DEFAULT);
        apk.addDataScheme("file");
        apk.addDataType(APK_TYPE);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(installer, apk);
    }

    @After
    public void tearDown() {
        // Also runs after guardDownloadCanBeTriedAgainAfterNoAddressCame, which stops and restarts
        // the server itself.
        ProviderServer.stop();
    }

    @Test
    public void guardWithoutSecurityAppDownloadsItThenInstallsIt() throws Exception {
        // Neither the security app nor its APK is present yet, so the guard shows the download
        // offer.
        tapGuard();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.download_security), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda keep the intent it popped, because nextStarted consumes
        // it and a second call would not return the same one.
        Intent[] started = new Intent[1];
        // The download finishes off the main thread, so this keeps draining the looper until the
        // completion activity is queued, for at most 20 s.
        Phone.idleUntil(() -> (started[0] = nextStarted()) != null);
        Intent prompt = started[0];
        assertEquals(DownloadCompleteActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(GeekdoPaths.SECURITY_APK.getAbsolutePath(), prompt.getStringExtra("file"));
        // Checks byte for byte that the file saved at SECURITY_APK is what the server serves at
        // this path.
        try (InputStream served = new URL(ProviderServer.baseUrl() + "/files/security/Security.apk").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(GeekdoPaths.SECURITY_APK.toPath()));
        }

        // The APK now exists, so this second tap skips the offer and starts an install intent that
        // the registered installer resolves.
        tapGuard();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(GeekdoPaths.SECURITY_APK), install.getData());
        assertEquals(APK_TYPE, install.getType());
    }

    @Test
    public void guardDownloadCanBeTriedAgainAfterNoAddressCame() throws Exception {
        // The tag follows the pager's switcher naming: the container id plus page index 3.
        MiscFragment page = (MiscFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.content + ":3");
        ProviderServer.stop(); // no server answers, so no download address comes
        tapGuard();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the failed updater run to end, so the second attempt is a real retry and not a
        // tap during the first run.
        Phone.idleUntil(() -> !page.updater.isRunning());

        // With the server back, the same offer and button reach DownloadCompleteActivity, so the
        // failed run left nothing that blocks a new one.
        ProviderServer.start();
        tapGuard();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        Phone.idleUntil(() -> (started[0] = nextStarted()) != null);
        assertEquals(DownloadCompleteActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void guardDeletesApkWithoutManifestAndSaysSo() throws Exception {
        // A file exists at the APK path but holds no manifest.
        Files.write(GeekdoPaths.SECURITY_APK.toPath(), "not an apk".getBytes());
        tapGuard();
        // The guard removes the file, toasts the corruption message and starts nothing at all.
        assertFalse(GeekdoPaths.SECURITY_APK.exists());
        assertEquals(main.getString(R.string.error_download_file_corrupted), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void guardOpensInstalledSecurityApp() throws Exception {
        // A bare VIEW filter with the default category makes SECURITY_APP resolvable, so starting
        // it is not refused under checkActivities(true).
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(SECURITY_APP);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(SECURITY_APP, view);
        tapGuard();
        assertEquals(SECURITY_APP, nextStarted().getComponent());
        // No dialog was shown, so the download offer was skipped.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Drains the main looper once after the click; that is enough for work posted to it, while
     * background downloads need Phone.idleUntil.
     */
    private void tapGuard() {
        main.findViewById(R.id.btn_guard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the oldest unread started intent, or returns null when none is queued.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
