/*
 * Handles splash messages on the UI thread: 1 shows update dialog 2, and 0 opens GeekdoMain and
 * finishes the splash so Back does not return to it. Any other code is ignored.
 */
package com.telterio.geekdomobile.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.telterio.geekdomobile.GeekdoMain;

final class SplashHandler extends Handler {

    final SplashActivity activity;

    SplashHandler(SplashActivity activity) {
        this.activity = activity;
    }

    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
            activity.showDialog(2);
            break;

            case 0:
            activity.startActivity(new Intent(activity, GeekdoMain.class));
            activity.finish();
            break;

        }
    }
}
