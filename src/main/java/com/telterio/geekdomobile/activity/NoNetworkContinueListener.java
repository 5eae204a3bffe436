/*
 * Lets the user go on past the no-network warning by posting message 0 to the splash handler with
 * a 2000 ms delay; that message opens the main screen.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;
import android.os.Message;

final class NoNetworkContinueListener implements DialogInterface.OnClickListener {

    final SplashActivity activity;

    NoNetworkContinueListener(SplashActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        Message m = new Message();
        m.what = 0;
        activity.handler.sendMessageDelayed(m, 2000);
    }
}
