/*
 * Cancel listener for the download-complete dialog: when the dialog is cancelled, for example with
 * the back key, the whole activity finishes.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 窗口取消事件处理器 */
final class DownloadCancelListener implements DialogInterface.OnCancelListener{
	/** 所属的界面窗体类示例 */
	final DownloadCompleteActivity activity;
	DownloadCancelListener(DownloadCompleteActivity activity) {
		this.activity = activity;
	}

	/**窗口取消事件响应 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();		
	}
}
