/*
 * Step listener that forwards each state change of a flash step to the flashing screen. Every
 * change first posts a state message through the activity; then state 2 runs the next step, state
 * 3 clears the flash task, and state 4 starts a worker thread with the error text and a mode-based
 * status, marks the run finished and releases the wake lock.
 */
package com.telterio.geekdomobile.activity;

import android.os.Message;

import com.telterio.geekdomobile.flow.BaseStep;
import com.telterio.geekdomobile.flow.StepListener;
import com.telterio.geekdomobile.flow.StepNotifier;

final class FlashProgressListener implements StepListener {

	final FlashActivity activity;

	FlashProgressListener(FlashActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onStateChanged(StepNotifier notifier) {
		// The cast requires every notifier to be a BaseStep; any other type throws
		// ClassCastException.
		final BaseStep step = (BaseStep) notifier;
		final String desc = step.getDescription();
		final int code = step.getState();

		// 发送提示消息
		final Message msg = FlashActivity.createStateMessage(code, desc);
		FlashActivity.sendHandlerMessage(activity, msg);

		/*
		 * 判断刷机结果，进行后续处理
		 */

		// 步骤成功，执行下一步
		if (code == 2) {
			FlashActivity.executeNextStep(activity);
		}
		// 刷机结束
		else if (code == 3) {
			activity.flashTask.clear();
		}
		// 刷机出错
		else if (code == 4) {
			// For example, mode 0 gives status 1001 and mode 2 gives 1003.
			final int status = activity.flashTask.getMode() + 1001;
			FlashActivity.startWorkerThread(activity, desc, status);
			// 进行最后的后续处理
			FlashActivity.markFinished(activity);

			// 释放唤醒锁
			if (activity.wakeLock.isHeld()) {
				activity.wakeLock.release();
			}
		}
	}
}
