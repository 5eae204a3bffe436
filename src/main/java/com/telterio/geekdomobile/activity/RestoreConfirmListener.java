package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

final class RestoreConfirmListener implements DialogInterface.OnClickListener {
	final RestoreActivity activity;

	RestoreConfirmListener(RestoreActivity activity) {
		this.activity = activity;
	}

	/**
	 * Deletes every backup set, whichever dialog button was pressed.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		activity.backupAdapter.deleteAllGroups();
	}
}
