package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

final class RestoreChoiceListener implements
		android.content.DialogInterface.OnClickListener {
	final RestoreActivity activity;

	private final int groupPosition;

	RestoreChoiceListener(RestoreActivity activity,
			int groupPosition) {
		this.activity = activity;
		this.groupPosition = groupPosition;
	}

	/**
	 * Deletes the backup set at this listener's fixed group position, ignoring which button the
	 * dialog reports.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		activity.backupAdapter.removeGroup(groupPosition);
	}
}
