/*
 * Button listener that has DeviceUtil build an install intent for the downloaded file, starts that
 * intent, and then finishes the download-complete activity.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.File;

/** 下载完成对话框按钮事件处理器 */
final class DownloadOpenListener implements DialogInterface.OnClickListener{
	/** 所属的界面窗体类示例 */
	final DownloadCompleteActivity activity;
	private final String path;
	DownloadOpenListener(DownloadCompleteActivity activity, String path) {
		this.activity = activity;
		this.path = path;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The path is fixed at construction and wrapped as given; whether the file exists is not
		// checked here.
		final Intent intent = DeviceUtil.createInstallIntent(new File(path));
		activity.startActivity(intent);
		activity.finish();
		
	}
}
