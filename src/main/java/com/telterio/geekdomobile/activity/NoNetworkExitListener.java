/*
 * Cancel handler of the no-network warning dialog: it finishes the splash activity, so nothing
 * gets loaded.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

final class NoNetworkExitListener implements
		android.content.DialogInterface.OnClickListener {
	final SplashActivity activity;

	NoNetworkExitListener(SplashActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
