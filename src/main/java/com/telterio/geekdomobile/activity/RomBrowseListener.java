package com.telterio.geekdomobile.activity;

import android.view.View;

/** 单击事件监听 */
final class RomBrowseListener implements View.OnClickListener {
	
	/** 所属窗体 */
	final ChooseRomActivity activity;
	
	RomBrowseListener(ChooseRomActivity activity) {
		this.activity = activity;
	}

	/** 事件处理*/
	@Override
	public final void onClick(View v) {
		// Opening the ROM browser is left entirely to the activity.
		ChooseRomActivity.browseRom(activity);
	}
}
