/*
 * Click listener that closes the clicked dialog and does nothing else, so the backup activity
 * stays in front with its state kept.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 对话框事件处理，关闭对话框 */
final class BackupDismissListener implements DialogInterface.OnClickListener {
	
	/** 所属窗体 */
	final BackupActivity activity;
	
	BackupDismissListener(BackupActivity activity) {
		this.activity = activity;
	}

	/** 事件处理,关闭对话框*/
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
