/*
 * Click listener with an empty onClick, so a button given it runs no code of its own and the
 * restore activity is left unchanged.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 不做任何操作,实现了DialogInterface.OnClickListener接口 */
final class RestoreNoopListener implements DialogInterface.OnClickListener {
	
	/** 所属的窗口类 */
	final RestoreActivity activity;

	RestoreNoopListener(RestoreActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

	}
}
