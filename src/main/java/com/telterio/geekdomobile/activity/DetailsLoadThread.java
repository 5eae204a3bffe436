/*
 * Fetches one ROM's detail JSON off the UI thread and reports the outcome to the details screen's
 * handler. It sends message 2 when there is no network, 1 after the JSON has been parsed into the
 * activity, and 3 when the request throws an IOException.
 */
package com.telterio.geekdomobile.activity;

import java.io.IOException;

import com.telterio.geekdomobile.download.RequestClient;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.DeviceUtil;

final class DetailsLoadThread extends Thread {
    DetailsLoadThread(RomDetailsActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        if(!DeviceUtil.isNetworkConnected(activity)) {
            activity.handler.sendEmptyMessage(2);
        } else {
            try {
                String json = RequestClient.fetchRomDetail(activity.romInfo.getRomId());
                DebugLog.verbose("json details str = " + json);
                // Parsing runs on this worker thread, so romInfo and previewPaths are already
                // filled when message 1 asks the UI thread to redraw.
                activity.parseDetails(json);
                activity.handler.sendEmptyMessage(1);
            } catch (IOException e) {
                    DebugLog.verbose("LoadRomDetails IOException");
                    activity.handler.sendEmptyMessage(3);
                    e.printStackTrace();
            }

        }
    }

    final RomDetailsActivity activity;

}
