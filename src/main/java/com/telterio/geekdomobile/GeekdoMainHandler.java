/*
 * Handler that, on message code 1, counts active ROM rows through RomDao and shows that count in
 * the activity's badge view. GeekdoMainObserver sends this code on each content change; other
 * codes are ignored.
 */
package com.telterio.geekdomobile;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.telterio.geekdomobile.db.RomDao;

final class GeekdoMainHandler extends Handler {
    final GeekdoMain activity;

    GeekdoMainHandler(final GeekdoMain activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // A new DAO and cursor are created on each message, so the cursor belongs to this
                // call and is closed below.
                Cursor cur = new RomDao(activity).bind().queryActive();
                if (activity.downloadCountView != null) {
                    // A null cursor or zero rows both hide the badge; for example, 3 active rows
                    // show "3" and make the badge visible.
                    if (cur == null || cur.getCount() <= 0) {
                        activity.downloadCountView.setVisibility(View.GONE);
                    } else {
                        activity.downloadCountView.setText(String.valueOf(cur.getCount()));
                        activity.downloadCountView.setVisibility(View.VISIBLE);
                    }
                }
                // The cursor is closed after its count is read, whether or not the badge view
                // exists.
                if (cur != null) {
                    cur.close();
                }
                break;
        }
    }
}
