/*
 * Cancel button listener for the flashing screen that closes the activity only after the flash run
 * is marked finished, otherwise showing a toast that refuses the cancel.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.telterio.flashmachine.R;

/** 取消刷机事件监听处理器 */
final class FlashCancelListener implements DialogInterface.OnClickListener {

	/** 所属的窗体 */
	final FlashActivity activity;

	FlashCancelListener(FlashActivity activity) {
		this.activity = activity;
	}

	/**
	 * 根据所处的刷机阶段，进行窗体关闭的处理
	 * <p>刷机线程到结束，一切正常，则正常关闭窗体，并释放系统唤醒锁;
	 * <br>     否则，不能取消刷机
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (activity.finished) {
			// Checking isHeld first avoids releasing a wake lock that is no longer held, which
			// throws for a reference-counted lock.
			if (activity.wakeLock.isHeld()) {
				activity.wakeLock.release();
			}

			activity.finish();
		} else {
			Toast.makeText(activity, R.string.can_not_cancel_task,
					Toast.LENGTH_SHORT).show();
		}
	}
}
