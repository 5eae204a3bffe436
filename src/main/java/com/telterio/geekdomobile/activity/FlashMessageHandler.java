/*
 * Handler that turns flash-progress messages into rows of the activity's details adapter on the
 * handler's thread: what 0 appends a row, what 1 overwrites the last row, and any other code is
 * ignored.
 */
package com.telterio.geekdomobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telterio.geekdomobile.model.TypedName;

/**
 * 显示刷机进度的消息处理
 */
final class FlashMessageHandler extends Handler {

	final FlashActivity activity;

	FlashMessageHandler(FlashActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message msg) {

		// 获取刷机进度
		String desc = "";
		// Without a data bundle the row gets an empty description and state -1; a bundle lacking
		// the desc key yields a null description.
		int status = -1;
		final Bundle bundle = msg.getData();
		if (bundle != null) {
			desc = bundle.getString("desc");
			status = bundle.getInt("state");
		}

		if (msg.what == 0) {
			activity.detailsAdapter.addItem(new TypedName(status, desc));
		} else if (msg.what == 1) {
			activity.detailsAdapter.replaceLastItem(new TypedName(status, desc));
		}

	}
}
