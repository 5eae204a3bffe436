package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

final class RestoreChoiceListener implements
		android.content.DialogInterface.OnClickListener {
	final RestoreActivity activity;

	private final int code;

	RestoreChoiceListener(RestoreActivity activity,
			int i) {
		this.activity = activity;
		code = i;
	}

	/**
	 * Passes this listener's fixed code to select, ignoring which button the dialog reports.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		activity.backupAdapter.removeGroup(code);
	}
}
