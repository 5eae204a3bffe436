package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 事件监听 */
final class RomConfirmListener implements DialogInterface.OnClickListener{
	
	/** 所属窗体 */
	final ChooseRomActivity activity;
	
	RomConfirmListener(ChooseRomActivity activity) {
		this.activity = activity;
	}

	/** 事件处理 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Does not dismiss the dialog; what happens next is up to the backup screen.
		ChooseRomActivity.requestBackup(activity);
	}
}
