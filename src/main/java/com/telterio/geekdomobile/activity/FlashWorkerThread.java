/*
 * Thread that passes the activity, the ROM path, the flash mode and a false overwrite flag to
 * RequestClient.sendFeedback, so that call runs off the thread that starts it.
 */
package com.telterio.geekdomobile.activity;

import com.telterio.geekdomobile.download.RequestClient;

import java.io.IOException;

/** 执行刷机操作的工作线程类 */
final class FlashWorkerThread extends Thread {
	
	/** 所属的窗体 */
	final FlashActivity activity;

	/** ROM文件路径 */
	private final String romPath;

	/** 刷机方式 */
	private final int flashMode;

	/** 擦除手机数据标记 */
	private final boolean overwrite = false;

	FlashWorkerThread(FlashActivity activity, String path, int type) {
		this.activity = activity;
		romPath = path;
		flashMode = type;
	}
	
	@Override
	public final void run() {
		try {
			RequestClient.sendFeedback(activity, overwrite, 
					romPath, flashMode);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
