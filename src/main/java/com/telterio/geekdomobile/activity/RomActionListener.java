/*
 * Dialog button listener that calls startFlashing on the ROM selection activity; it does not
 * dismiss the dialog itself.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 开始刷机响应事件监听 */
final class RomActionListener implements DialogInterface.OnClickListener{
	
	/** 所属窗体 */
	final ChooseRomActivity activity;
	
	RomActionListener(ChooseRomActivity activity) {
		this.activity = activity;
	}

	/** 事件监听处理*/
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.startFlashing();
	}
}
