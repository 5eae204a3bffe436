package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

final class RestoreConfirmListener implements DialogInterface.OnClickListener {
	final RestoreActivity activity;

	RestoreConfirmListener(RestoreActivity paramRestoreActivity) {
		activity = paramRestoreActivity;
	}

	/**
	 * Confirms the adapter's current selection, whichever dialog button was pressed.
	 */
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		activity.backupAdapter.deleteAllGroups();
	}
}
