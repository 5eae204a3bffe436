/*
 * Click listener that sets the ROM path text view's selected state to true on each click; nothing
 * here sets it back.
 */
package com.telterio.geekdomobile.activity;

import android.view.View;

/** OnClickListener */
final class RomSelectHighlightListener implements View.OnClickListener {
	
	/** 所属窗体 */
	final ChooseRomActivity activity;
	
	RomSelectHighlightListener(ChooseRomActivity activity) {
		this.activity = activity;
	}
	
	/** 单击事件 */
	@Override
	public final void onClick(View v) {
		activity.romPathText.setSelected(true);
	}

}
