/*
 * Closes the about screen: a click on the view this listener is attached to finishes the activity
 * it was given.
 */
package com.telterio.geekdomobile.activity;

import android.view.View;

final class AboutCloseListener implements View.OnClickListener {
    final AboutActivity activity;

    AboutCloseListener(AboutActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        activity.finish();
    }
}
