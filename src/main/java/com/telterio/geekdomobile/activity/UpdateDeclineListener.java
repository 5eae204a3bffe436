/*
 * Listener for declining the update offered at startup: a forced update closes the splash
 * activity, while any other update goes on to start-up initialisation in a new SplashInitThread.
 */
package com.telterio.geekdomobile.activity;

import android.content.DialogInterface;

/** 启动界面对话框 事件处理类 */
final class UpdateDeclineListener implements DialogInterface.OnClickListener {
	
	/** 所属窗体 */
	final SplashActivity activity;
	
	UpdateDeclineListener(SplashActivity splash) {
		this.activity = splash;
	}

	/**
	 * Reads versionInfo without a null check, so the dialog must only appear after the upgrade
	 * check has set it.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// 根据版本信息关闭窗体
        if (activity.versionInfo.isForceUpdate()) {
        	activity.finish();
        } 
        // 否则加载资源
        else {
        	new SplashInitThread(activity).start();
        }
	}
}
