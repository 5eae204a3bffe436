/*
 * Dialog button listener for the backup screen that only dismisses the clicked dialog; the
 * activity is neither finished nor given a result.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 对话框事件监听,关闭对话框 */
final class BackupSkipFlashListener implements DialogInterface.OnClickListener {
	
	/** 所属窗体 */
	final BackupActivity activity;
	
	BackupSkipFlashListener(BackupActivity activity) {
		this.activity = activity;
	}

	/** 事件处理,关闭对话框 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
