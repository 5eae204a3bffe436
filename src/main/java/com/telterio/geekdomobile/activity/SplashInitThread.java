package com.telterio.geekdomobile.activity;

import com.telterio.geekdomobile.download.RequestClient;

/** 初始化线程对象 */
final class SplashInitThread extends Thread {
	
	/** 所属窗体 */
	final SplashActivity activity;
	
	SplashInitThread(SplashActivity splash) {
		this.activity = splash;
	}
	
	@Override
	public final void run() {
		// enterMain(0L) runs whether or not the device report throws, so a failed report does not
		// halt startup.
		try {
			RequestClient.fetchSolution(activity, true);
				activity.enterMain(0L);
		} catch (Exception e) {
			e.printStackTrace();
			activity.enterMain(0L);
		}
	}
}
