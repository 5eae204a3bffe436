/*
 * Content observer that turns each content change into an empty message with what 3 on the handler
 * it was built with. DownloadsHandler answers that code by requerying the fragment's cursor.
 */
package com.telterio.geekdomobile;

import android.database.ContentObserver;
import android.os.Handler;

import com.telterio.geekdomobile.util.DebugLog;

final class DownloadContentObserver extends ContentObserver {
    final DownloadsFragment fragment;
    private Handler handler;

    public DownloadContentObserver(DownloadsFragment fragment, Handler handler) {
        super(handler);
        this.fragment = fragment;
        this.handler = handler;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        DebugLog.verbose("DownloadContent onChange");
        // The refresh is sent as a message, so it runs on the handler's thread and not inside this
        // callback.
        handler.sendEmptyMessage(3);
    }
}
