/*
 * Content observer that forwards every change as message code 1 to its handler, where
 * GeekdoMainHandler refreshes the active download count badge.
 */
package com.telterio.geekdomobile;

import android.database.ContentObserver;
import android.os.Handler;

final class GeekdoMainObserver extends ContentObserver {
    final GeekdoMain activity;
    private Handler handler;

    public GeekdoMainObserver(GeekdoMain activity, Handler handler) {
        super(handler);
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        handler.sendEmptyMessage(1);
    }
}
