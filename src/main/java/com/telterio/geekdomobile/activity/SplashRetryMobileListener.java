package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

final class SplashRetryMobileListener implements
		android.content.DialogInterface.OnClickListener {
	final SplashActivity activity;

	SplashRetryMobileListener(SplashActivity activity) {
		this.activity = activity;
	}

	/**
	 * Accepting the mobile-network warning starts loading anyway.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		activity.startLoading();
	}
}
