/*
 * Shows whether USB is connected, keeps CoreService started and bound while the activity is
 * visible, and runs a UsbPollTask once a second between onStart and onStop. The static
 * UsbEventsReceiver.usbConnected flag and the package-visible active field are shared with that
 * task, which broadcasts only when the polled state differs from the flag. onStop clears both and
 * unbinds, so onRestart binds again; Android calls onRestart before onStart, so each stop-start
 * cycle has one bind to match the next unbind.
 */
package com.telterio.flashmachine.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.receiver.UsbEventsReceiver;
import com.telterio.geekdomobile.service.ConnectionStatusListener;
import com.telterio.geekdomobile.service.CoreService;
import com.telterio.geekdomobile.service.FlashServiceConnection;
import com.telterio.geekdomobile.util.Components;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.UsbUtil;

import java.util.Timer;

/**
 * Shows the USB connection state and keeps CoreService bound.
 */
public class FlashMachineActivity extends Activity {

    private FlashServiceConnection serviceConnection = new FlashServiceConnection(this);

    public ConnectionStatusListener serviceCallback = new ConnectionStatusListener(this);

    private void bindCoreService() {

        Intent intent = new Intent(this, CoreService.class);
        // Starting the service as well as binding it keeps it running after onStop unbinds.
        startService(intent);
        bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Just show words
     */
    public TextView statusText;
    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_machine);

        active = true;
        statusText = (TextView) findViewById(R.id.usb_conect_tv);
        Components.getInstance().refresh();
        // Seeds the shared flag so the first poll broadcasts only on a real change.
        UsbEventsReceiver.usbConnected = UsbUtil.isUsbConnected();
        statusText.setText(UsbEventsReceiver.usbConnected ? R.string.connected : R.string.dis_connected);

        Components.getInstance().sync();
        DebugLog.info("flashMachineActivity", "onCreate=======");
        bindCoreService();
    }

    @Override
    protected void onDestroy() {
        Components.getInstance().sync();
        DebugLog.info("flashMachineActivity", "onDestroy=======");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Components.getInstance().sync();
        DebugLog.info("flashMachineActivity", "onNewIntent=======");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Components.getInstance().refresh();
        // Kept local: onStop left the shared flag false, so if USB is still connected the next
        // poll sees a difference and broadcasts the on action.
        boolean usbConnected = UsbUtil.isUsbConnected();
        statusText.setText(usbConnected ? R.string.connected : R.string.dis_connected);

        Components.getInstance().sync();
        DebugLog.info("flashMachineActivity", "onReStart=======");

        bindCoreService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Components.getInstance().sync();
        DebugLog.info("flashMachineActivity", "onResume=======");
    }

    private Timer pollTimer;
    /**
     * Read by UsbPollTask on the timer thread; true from onCreate or onStart until onStop.
     */
    boolean active = false;

    @Override
    protected void onStart() {
        super.onStart();

        // start this timer task no matter what
        if(pollTimer != null)
            pollTimer.cancel();
        active = true;
        pollTimer = new Timer();
        // First poll after 200 ms, then every 1000 ms; a cancelled Timer cannot be reused, so a
        // new one is made each time.
        pollTimer.schedule(new UsbPollTask(this), 200, 1000);

        Components.getInstance().sync();
        DebugLog.info("flashMachineActivity", "onStart=======");
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        UsbEventsReceiver.usbConnected = false;

        Components.getInstance().sync();
        DebugLog.info("flashMachineActivity", "onStop=======");

        unbindService(serviceConnection);
        if(pollTimer != null)
            pollTimer.cancel();
    }
}
