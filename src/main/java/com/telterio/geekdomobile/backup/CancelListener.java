/*
 * Handles the progress dialog's cancel button by asking the handler's TaskManager, when one is
 * set, to cancel all tasks.
 */
package com.telterio.geekdomobile.backup;

import android.content.DialogInterface;

/**
 * 进度条对话框取消按钮的监听器，通知管理对象取消所有任务。
 */
final class CancelListener implements DialogInterface.OnClickListener {
	final ProgressHandler handler;

	CancelListener(ProgressHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (handler.manager != null) {
			handler.manager.cancel();
		}
	}
}
