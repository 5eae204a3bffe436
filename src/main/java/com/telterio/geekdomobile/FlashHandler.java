/*
 * Handler that, on message code 0, refreshes the flash fragment's storage status on the handler's
 * thread. FlashStatusTask sends that code to the fragment's handler; any other code is ignored.
 */
package com.telterio.geekdomobile;

import android.os.Handler;
import android.os.Message;

final class FlashHandler extends Handler {
    final FlashFragment fragment;

    FlashHandler(final FlashFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                fragment.refreshStorageStatus();
                break;
        }
    }
}
