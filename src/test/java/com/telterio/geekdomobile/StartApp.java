/*
 * Brings up two screens under native graphics and writes each one to a 480x800 PNG under target/.
 * splashToMainScreen waits for SplashActivity to queue its next intent and builds GeekdoMain from
 * that intent. pcLinkScreen creates CoreService, makes bindService return its binder, opens
 * FlashMachineActivity and only then starts the service. Both tests rely on setUp for the server
 * and phone and on save, which measures, lays out and draws the decor view itself.
 */
package com.telterio.geekdomobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telterio.flashmachine.ui.FlashMachineActivity;
import com.telterio.geekdomobile.activity.SplashActivity;
import com.telterio.geekdomobile.service.CoreService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import stubs.ProviderServer;

/**
 * The start example (README): does the host's part and no more. It starts the server stand-in,
 * sets up the phone, launches the launcher activities and saves a PNG of each screen under target/.
 * Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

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
    public void splashToMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Uses peek and not get, so the intent stays queued and is read again on the next line.
        Phone.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).peekNextStartedActivity();
        // The splash's intent becomes the main activity's own intent, so its extras reach
        // GeekdoMain.
        Activity main = Robolectric.buildActivity(GeekdoMain.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(main, "start-main.png");
    }

    @Test
    public void pcLinkScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoreService.class);
        // Created but not started; its binder is registered before the activity builds, so the
        // activity's bind receives it.
        ServiceController<CoreService> service = Robolectric.buildService(CoreService.class, intent).create();
        // Any bind to CoreService's component now returns this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CoreService.class),
                service.get().onBind(intent));
        Activity link = Robolectric.buildActivity(FlashMachineActivity.class).setup().get();
        // Starts the service after the activity has bound; the 1.5 s sleep gives background work
        // time to post to the main looper before idle() runs it.
        service.startCommand(0, 1);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        save(link, "start-pc-link.png");
        service.destroy();
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A fixed 480x800 measure and layout gives the drawing a known size that matches the
        // bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved from the working directory; target must already exist, or FileOutputStream
        // throws.
        File file = new File("target", name).getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println(activity.getClass().getSimpleName() + " shown; screen saved to " + file);
    }
}
