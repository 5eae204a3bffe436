/*
 * Dialog button listener for the ROM selection screen that only dismisses the clicked dialog and
 * leaves the activity open.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 关闭对话框事件监听处理 */
final class RomDismissListener implements DialogInterface.OnClickListener {
	
	/** 所属窗口 */
	final ChooseRomActivity activity;
	
	RomDismissListener(ChooseRomActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
