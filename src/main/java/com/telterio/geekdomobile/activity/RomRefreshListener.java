package com.telterio.geekdomobile.activity;

import android.view.View;

/** 单击事件监听 */
final class RomRefreshListener implements View.OnClickListener {
	
	/** 所属窗体 */
	final ChooseRomActivity activity;
	
	RomRefreshListener(ChooseRomActivity activity) {
		this.activity = activity;
	}

	/** 事件处理*/
	@Override
	public final void onClick(View v) {
		// Rebuilding the ROM list is left entirely to the activity.
		ChooseRomActivity.browseRom(activity);
	}
}
