/*
 * Click listener that dismisses the dialog first and then finishes the owning backup activity, so
 * one button closes both.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 关闭对话框并关闭窗体的事件监听处理 */
final class BackupExitListener implements DialogInterface.OnClickListener {
	
	/** 所属窗体 */
	final BackupActivity activity;
	
	BackupExitListener(BackupActivity activity) {
		this.activity = activity;
	}
	
	/** 事件处理 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
