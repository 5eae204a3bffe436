/*
 * Dialog button listener for the backup screen that only dismisses the clicked dialog and leaves
 * the backup activity open.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 关闭对话框的事件监听 */
final class BackupCloseListener implements DialogInterface.OnClickListener {
	
	/** 所属窗体 */
	final BackupActivity activity;
	
	BackupCloseListener(BackupActivity activity) {
		this.activity = activity;
	}
	
	/** 单击事件处理 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
