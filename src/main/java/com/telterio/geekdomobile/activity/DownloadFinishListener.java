/*
 * Dialog button listener that finishes the download-complete activity; it calls nothing on the
 * dialog itself, only finish on the activity.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 下载完成对话框按钮事件处理器 */
final class DownloadFinishListener implements DialogInterface.OnClickListener{
	/** 所属的界面窗体类示例 */
	final DownloadCompleteActivity activity;
	DownloadFinishListener(DownloadCompleteActivity activity) {
		this.activity = activity;
	}

	/** 控件事件响应 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
	
}
