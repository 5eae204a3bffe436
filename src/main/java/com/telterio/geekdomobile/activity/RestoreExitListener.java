/*
 * Cancel listener for a restore dialog: cancelling the dialog, for example with the back key,
 * finishes the restore activity.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 窗口事件处理 */
final class RestoreExitListener implements DialogInterface.OnCancelListener{

	/** 所属的窗口类 */
	final RestoreActivity activity;
	
	RestoreExitListener(RestoreActivity activity) {
		this.activity = activity;
	}
	/** 窗口取消事件处理*/
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();

	}
}
