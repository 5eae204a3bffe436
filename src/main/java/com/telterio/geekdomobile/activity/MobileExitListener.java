/*
 * Dialog button handler that finishes the splash activity. It serves as the cancel choice of the
 * mobile-network warning dialog.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

final class MobileExitListener implements
		android.content.DialogInterface.OnClickListener {
	final SplashActivity activity;

	MobileExitListener(SplashActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
