/*
 * Runs download-screen work on the handler's thread, keyed by message code. Code 4 shows a
 * network-disabled toast, code 3 requeries the fragment's cursor, and any other code is ignored.
 */
package com.telterio.geekdomobile;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.telterio.flashmachine.R;

final class DownloadsHandler extends Handler {
    final DownloadsFragment fragment;

    DownloadsHandler(final DownloadsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 4:
                Toast.makeText(fragment.context, R.string.tip_network_disable, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // Code 3 is what DownloadContentObserver sends on each content change, so the
                // cursor rows follow the stored data.
                fragment.cursor.requery();
                break;
        }
    }
}
