package com.telterio.flashmachine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.Phone;
import com.telterio.geekdomobile.receiver.UsbEventsReceiver;
import com.telterio.geekdomobile.service.CoreService;
import com.telterio.geekdomobile.service.CoreServiceTest;
import com.telterio.geekdomobile.util.UsbUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Job 12: the PC link screen shows the USB state and hands it on to CoreService. */
@RunWith(RobolectricTestRunner.class)
public class FlashMachineActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CoreService> service;
    private ActivityController<FlashMachineActivity> screen;

    @Before
    public void setUp() {
        Intent intent = new Intent(app, CoreService.class);
        service = Robolectric.buildService(CoreService.class, intent).create();
        // the host hands the running service's binder to whoever binds it
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                service.get().onBind(intent));
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        service.destroy();
        assertTrue("port 6018 still open", CoreServiceTest.portClosedWithin(5000));
    }

    @Test
    public void statusFollowsTheUsbStateThroughCoreService() throws Exception {
        screen = Robolectric.buildActivity(FlashMachineActivity.class).setup();
        FlashMachineActivity activity = screen.get();
        assertEquals(new ComponentName(app, CoreService.class), shadowOf(app).getNextStartedService().getComponent());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        shadowOf(app).clearStartedServices(); // binding is recorded as a start too

        // The poll task sees a state other than the last one seen: it broadcasts it, the receiver
        // starts CoreService with it, and the service's callback sets the status text.
        boolean connected = UsbUtil.isUsbConnected();
        activity.statusText.setText("");
        UsbEventsReceiver.usbConnected = !connected;
        Phone.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(connected ? 1 : 2, start.getIntExtra("usb_state", 0));
        assertStatus(activity, start, connected);

        // The other state, as the poll task broadcasts it when the cable changes.
        app.sendBroadcast(new Intent(connected ? "com.telterio.flashmachine.usbaction.off"
                : "com.telterio.flashmachine.usbaction.on"));
        shadowOf(Looper.getMainLooper()).idle();
        assertStatus(activity, shadowOf(app).getNextStartedService(), !connected);
    }

    private void assertStatus(FlashMachineActivity activity, Intent start, boolean connected) {
        service.withIntent(start).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(connected ? R.string.connected : R.string.dis_connected),
                activity.statusText.getText().toString());
    }
}
