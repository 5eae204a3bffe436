/*
 * Dialog button listener for the ROM-not-found prompt that only dismisses the dialog so another
 * ROM can be chosen.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 对话框事件监听*/
final class RomNotFoundDismissListener implements DialogInterface.OnClickListener{
	
	/** 所属窗体 */
	final ChooseRomActivity activity;
	
	RomNotFoundDismissListener(ChooseRomActivity activity) {
		this.activity = activity;
	}

	/** 事件监听处理 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
