/*
 * Handler run after the backup list loads: message 0 toggles the empty-list text and the restore
 * button, refreshes the list and dismisses the loading dialog; other messages are ignored.
 */
package com.telterio.geekdomobile.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/** 消息处理 */
final class RestoreMessageHandler extends Handler {
	
	/** 所属窗口 */
	final RestoreActivity activity;
	
	RestoreMessageHandler(RestoreActivity activity) {
		this.activity = activity;
	}
	
	/** 消息处理 */
	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 0:
			// An empty adapter shows the no-backup text and disables the restore button, so
			// restore cannot be pressed with nothing to choose.
			if (activity.backupAdapter.isEmpty()) {
				activity.noBackupText.setVisibility(View.VISIBLE);
				activity.startRestoreButton.setEnabled(false);
			} else {
				activity.noBackupText.setVisibility(View.GONE);
				activity.startRestoreButton.setEnabled(true);
			}
			activity.backupAdapter.notifyDataSetChanged();
			activity.loadingDialog.dismiss();
			break;

		default:
			// Do nothing
			break;
		}
	}
}
