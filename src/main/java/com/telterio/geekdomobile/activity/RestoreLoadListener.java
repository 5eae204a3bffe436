/*
 * Button listener that takes the backup group currently selected in the activity's adapter and
 * passes it to restoreBackup; the selection is passed through without a null check.
 */
package com.telterio.geekdomobile.activity;

import android.view.View;

import com.telterio.geekdomobile.model.BackupScanner;

/** 界面按钮事件处理器 */
final class RestoreLoadListener implements View.OnClickListener{
	/** 所属的界面窗体类示例 */
	final RestoreActivity activity;
	RestoreLoadListener(RestoreActivity activity) {
		this.activity = activity;
	}
	/** 事件处理 */
	@Override
	public final void onClick(View v) {		
		final BackupScanner backupScanner = activity.backupAdapter
				.getSelectedGroup();
		activity.restoreBackup(backupScanner);
	}
}
