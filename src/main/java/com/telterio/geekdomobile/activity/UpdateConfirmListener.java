/*
 * Confirms an update by starting updater on versionInfo's download URL. It then finishes the
 * splash when the update is forced, and otherwise starts SplashInitThread.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

final class UpdateConfirmListener implements DialogInterface.OnClickListener {
	final SplashActivity activity;

	UpdateConfirmListener(SplashActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		activity.updater.start(activity.versionInfo.getDownloadUrl());
		if (activity.versionInfo.isForceUpdate())
			activity.finish();
		else
			(new SplashInitThread(activity)).start();
	}
}
