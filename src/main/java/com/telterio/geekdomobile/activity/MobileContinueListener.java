/*
 * Answers a dialog click by calling startLoading on the SplashActivity it was built with,
 * whichever dialog and button sent it.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

final class MobileContinueListener implements
		android.content.DialogInterface.OnClickListener {
	final SplashActivity activity;

	MobileContinueListener(SplashActivity activity) {
		this.activity = activity;
	}

	/**
	 * Accepting the mobile-network warning starts loading anyway.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		activity.startLoading();
	}
}
