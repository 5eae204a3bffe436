package com.telterio.geekdomobile.activity;

import android.content.Context;

import com.telterio.geekdomobile.download.RequestClient;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.IOException;

/** 获取服务器的版本信息线程对象 */
final class SplashLoadThread extends Thread {
	
	/** 所属窗体 */
	final SplashActivity activity; 

	SplashLoadThread(SplashActivity splash) {
		this.activity = splash;
	}

	@Override
	public final void run() {

		// 获取升级信息
		try {
			final Context context = this.activity;
			final String macAddr = DeviceUtil.getMacAddress(context);
			final String IMEI = DeviceUtil.getImei(context);
			final int version = DeviceUtil.getVersionCode(context);
			activity.versionInfo = RequestClient.checkUpgrade(version,
					macAddr, IMEI);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// An IOException leaves versionInfo unchanged, so a failed request falls through to
		// start-up as if no update exists.
		if (activity.versionInfo == null) {
			new SplashInitThread(activity).start();
		} else {
			// A non-null result goes to the activity's handler instead of being acted on from this
			// background thread.
			activity.handler.sendEmptyMessage(1);
		}			
	}
}
