/*
 * Splash screen that checks the network before loading. With no connection it shows dialog 0, with
 * network type 0 it shows dialog 1, and otherwise it starts SplashLoadThread. Dialog buttons
 * either finish the activity or carry on. SplashHandler turns message 0 into opening GeekdoMain
 * and message 1 into update dialog 2, whose confirm button starts updater with versionInfo's URL.
 */
package com.telterio.geekdomobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoPaths;
import com.telterio.geekdomobile.download.DownloadTask;
import com.telterio.geekdomobile.model.UpgradeInfo;
import com.telterio.geekdomobile.util.DeviceUtil;

public class SplashActivity extends Activity {

    Handler handler;
    /**
     * Created in onCreate before any dialog or loading starts, so UpdateConfirmListener always
     * finds it set.
     */
    DownloadTask updater;
    /**
     * Must be set before dialog 2's confirm button is pressed, since UpdateConfirmListener reads
     * it without a null check.
     */
    UpgradeInfo versionInfo;

    public SplashActivity() {
        super();
        // Created in the constructor, so messages posted by threads and dialog listeners are
        // handled on the UI thread.
        handler = new SplashHandler(this);
    }

    /**
     * Each call starts a new SplashLoadThread.
     */
    final void startLoading() {
        SplashLoadThread loadingThread = new SplashLoadThread(this);
        loadingThread.start();
    }

    /**
     * Message 0 opens the main screen after the delay.
     */
    final void enterMain(long delay) {
        handler.sendEmptyMessageDelayed(0, delay);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_flash_machine);
        findViewById(R.id.usb_icon).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.usb_conect_tv)).setText(R.string.romlist_loading);

        updater = new DownloadTask(this, R.string.new_version_title, GeekdoPaths.UPDATE_APK, getString(R.string.app_name));

        if (!DeviceUtil.isNetworkConnected(this)) {
            showDialog(0);
        } else if (DeviceUtil.getNetworkType(this) == 0) {
            showDialog(1);
        } else {
            startLoading();
        }
    }

    /**
     * showDialog keeps the dialog it gets for each id, so this runs once per id for the activity's
     * life. An unknown id gets an empty dialog from the builder.
     */
    protected Dialog onCreateDialog(int code) {
        android.app.AlertDialog.Builder builder = DeviceUtil.createAlertDialogBuilder(this);
        switch (code) {
            // OK continues to the main screen after 2 seconds; Cancel finishes the splash.
            case 0:
                builder.setTitle(R.string.warning_title)
                        .setMessage(R.string.no_network)
                        .setPositiveButton(R.string.ok, new NoNetworkContinueListener(this))
                        .setNegativeButton(R.string.cancel, new NoNetworkExitListener(this));
                break;

            // Cancel sits on the neutral button here, unlike the other two dialogs.
            case 1:
                builder.setTitle(R.string.warning_title)
                        .setMessage(R.string.mobile_network)
                        .setPositiveButton(R.string.ok, new MobileContinueListener(this))
                        .setNeutralButton(R.string.cancel, new MobileExitListener(this));
                break;

            // Confirm starts the update download; the decline listener handles the other choice.
            case 2:
                builder.setTitle(R.string.new_version_title)
                        .setMessage(R.string.download_new_version)
                        .setPositiveButton(R.string.ok, new UpdateConfirmListener(this))
                        .setNegativeButton(R.string.cancel, new UpdateDeclineListener(this));
                break;

        }

        return builder.create();
    }
}
