/*
 * Listens for download-state broadcasts and asks the details screen to redraw, so its download
 * button follows the stored status.
 */
package com.telterio.geekdomobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telterio.geekdomobile.util.DebugLog;

final class DownloadStatusReceiver extends BroadcastReceiver {
    DownloadStatusReceiver(RomDetailsActivity activity) {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent) {
        DebugLog.verbose("mDownloadStatusChanged in RomDetailsActivity onReceive action = " + intent.getAction());
        // Only the four download actions lead to a redraw. The connectivity-change action the
        // activity also registers for is logged and then ignored.
        if (intent.getAction().equals("intent_download_CANCEL") || intent.getAction().equals("intent_download_PAUSE") || intent.getAction().equals("intent_download_COMPLETE") || intent.getAction().equals("intent_download_ING")) {
            DebugLog.verbose("RomDetailsActivity download receiver");
            if (activity.downloadButton != null)
                activity.handler.sendEmptyMessage(1);
        }
    }

    final RomDetailsActivity activity;
}
