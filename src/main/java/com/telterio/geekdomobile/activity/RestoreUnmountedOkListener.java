/*
 * Button handler on the restore screen with an empty click; the dialog closes and no restore work
 * is started.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

final class RestoreUnmountedOkListener implements
		android.content.DialogInterface.OnClickListener {
	final RestoreActivity activity;

	RestoreUnmountedOkListener(RestoreActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
	}
}
