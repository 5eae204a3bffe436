package com.telterio.geekdomobile.activity;

import android.view.View;

import com.telterio.geekdomobile.util.DeviceUtil;

/** 按钮事件处理 */
final class RomStartClickListener implements View.OnClickListener{
	
	/** 所属窗体 */
	final ChooseRomActivity activity;
	
	
	RomStartClickListener(ChooseRomActivity activity) {
		this.activity = activity;
	}

	/** 响应事件 */
	@Override
	public final void onClick(View v) {
		// A ROM counts as chosen if either romName or the typed path is non-empty, but both checks
		// below use activity.romPath.
		final String romPath = activity.romPathText.getText().toString();
		// 已指定ROM文件
		if ((activity.romName != null) && (activity.romName.length() > 0)
				|| ((romPath != null) && (romPath.length() > 0))) {
			
			// 指定的ROM文件无效，弹出提示框
			if (!DeviceUtil.isValidFile(activity.romPath)) {
				activity.showDialog(ChooseRomActivity.DIALOG_ROM_NOT_FOUND);
			} 
			// 确认是否开始刷机，否则提示无效的ZIP文件
			else {
				// The ask-backup dialog is reached only when the file passes the validity check and
				// then the ZIP check.
				if (DeviceUtil.isUpdaterZip(activity.romPath)) {
					activity.showDialog(ChooseRomActivity.DIALOG_ASK_BACKUP);
				} else {
					activity.showDialog(ChooseRomActivity.DIALOG_INVALID_ROM);
				}
			}
		} 
		// 没有指定ROM文件，弹出提示框
		else {
			activity.showDialog(ChooseRomActivity.DIALOG_NO_ROM_SELECTED);
		}
	}
}
