/*
 * Dialog button listener that closes the backup screen and tells its caller to go on with
 * flashing.
 */
package com.telterio.geekdomobile.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/** 对话框事件处理,关闭窗体并返回开始刷机的标记 */
final class BackupFlashResultListener implements DialogInterface.OnClickListener {
	
	/** 所属窗口 */
	final BackupActivity activity;
	
	BackupFlashResultListener(BackupActivity activity) {
		this.activity = activity;
	}

	/** 事件处理控制*/
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		final Intent result = new Intent();
		result.putExtra("start_flash", true);
		// The result code is RESULT_CANCELED, so the caller has to read the start_flash extra
		// rather than the code; setResult must come before finish to reach the caller.
		activity.setResult(Activity.RESULT_CANCELED, result);
		activity.finish();
	}
}
