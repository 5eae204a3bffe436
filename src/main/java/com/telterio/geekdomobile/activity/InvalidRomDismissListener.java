/*
 * Dialog button listener for the invalid-ROM prompt that only dismisses the dialog, leaving the
 * ROM selection screen open.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 关闭对话框事件监听 */
final class InvalidRomDismissListener implements DialogInterface.OnClickListener{
	
	/** 所属窗体 */
	final ChooseRomActivity activity;
	
	InvalidRomDismissListener(ChooseRomActivity activity) {
		this.activity = activity;
	}

	/** 事件监听 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
