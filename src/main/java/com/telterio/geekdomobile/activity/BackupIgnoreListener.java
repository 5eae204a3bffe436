/*
 * Dialog button listener for the backup screen that dismisses the clicked dialog and leaves the
 * activity running unchanged.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 对话框事件处理,关闭对话框 */
final class BackupIgnoreListener implements DialogInterface.OnClickListener {
	
	/** 所属窗体 */
	final BackupActivity activity;
	
	BackupIgnoreListener(BackupActivity activity) {
		this.activity = activity;
	}
	/** 事件处理 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
