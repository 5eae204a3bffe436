/*
 * Tests start-up through SplashActivity against ProviderServer. With an up-to-date app, the device
 * is reported and the main screen opens, and a failed check or a missing network still reaches the
 * main screen. When a newer version is offered, accepting downloads it as the update apk and hands
 * it to DownloadCompleteActivity, which starts an install view intent. Declining either opens the
 * main screen or, when the update is forced, closes the splash. Started activities are read from
 * the application's shadow, so starts by any activity are seen in order.
 */
package com.telterio.geekdomobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoMain;
import com.telterio.geekdomobile.GeekdoPaths;
import com.telterio.geekdomobile.Phone;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ProviderServer;

/** Job 1: start-up, the app update check and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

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
    public void upToDateAppReportsTheDeviceAndOpensMainScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Start-up finishes asynchronously, so the looper is idled until the splash is finishing.
        Phone.idleUntil(splash::isFinishing);
        assertEquals(GeekdoMain.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, ProviderServer.recognizePosts().size());
        // Exactly one recognize post is made, and its model field is Robolectric's default build
        // model.
        assertEquals("robolectric", ProviderServer.recognizePosts().get(0).get("model"));
    }

    @Test
    public void failedUpdateCheckStillOpensMainScreen() {
        // Stopping the server before start makes the update check fail.
        ProviderServer.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Phone.idleUntil(splash::isFinishing);
        assertEquals(GeekdoMain.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void noNetworkOkOpensMainScreenAfterItsDelay() {
        Phone.setNetwork(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.no_network), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After 1900 ms nothing has started yet. The next 100 ms reach 2000 ms, at which point the
        // main screen opens and the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(GeekdoMain.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void newerVersionOkDownloadsApkAndOffersInstall() throws Exception {
        // The server offers a newer version. The final false leaves it optional, unlike the forced
        // case later that passes true.
        ProviderServer.setAppVersions(2, 1, false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = waitForDialog(splash.getString(R.string.download_new_version));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        List<Intent> started = new ArrayList<>();
        Phone.idleUntil(() -> { // the install prompt and, as start-up goes on, the main screen
            Intent next = nextStarted();
            if (next != null) {
                started.add(next);
            }
            // Stops once both activities are seen, because the order in which they start is not
            // fixed.
            return started.size() == 2;
        });
        // Takes whichever of the two is not the main screen as the install prompt.
        Intent prompt = started.get(0).getComponent().getClassName().equals(GeekdoMain.class.getName())
                ? started.get(1) : started.get(0);
        assertEquals(DownloadCompleteActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(GeekdoPaths.UPDATE_APK.getAbsolutePath(), prompt.getStringExtra("file"));
        assertTrue(GeekdoPaths.UPDATE_APK.getPath().endsWith("Telterio/Geekdo/Update/GeekdoMobile.apk"));
        // The saved file must match, byte for byte, what the server serves for version 2.
        try (InputStream served = new URL(ProviderServer.baseUrl() + "/files/app/GeekdoMobile-2.apk").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(GeekdoPaths.UPDATE_APK.toPath()));
        }

        DownloadCompleteActivity complete = Robolectric.buildActivity(DownloadCompleteActivity.class, prompt).setup().get();
        // OK on the prompt's dialog starts a view intent for the apk with the package-archive
        // type, and the prompt then finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(GeekdoPaths.UPDATE_APK), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(complete.isFinishing());
    }

    @Test
    public void declinedUpdateOpensMainScreenAndForcedOneClosesSplash() {
        ProviderServer.setAppVersions(2, 1, false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForDialog(splash.getString(R.string.download_new_version))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idleUntil(splash::isFinishing);
        assertEquals(GeekdoMain.class.getName(), nextStarted().getComponent().getClassName());

        // Same versions with the update forced: declining now closes the splash without opening
        // the main screen or leaving a downloaded apk.
        ProviderServer.setAppVersions(2, 1, true);
        SplashActivity forced = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForDialog(splash.getString(R.string.download_new_version))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forced.isFinishing());
        assertNull(nextStarted());
        assertFalse(GeekdoPaths.UPDATE_APK.exists());
    }

    /**
     * Pops the next activity started anywhere in the app, or returns null if none is left. Each
     * call consumes one.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for an alert dialog with this message to show. */
    private static AlertDialog waitForDialog(String message) {
        // The dialog must be showing and carry this message, so an earlier dialog, or one not yet
        // shown, does not match.
        Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
