/*
 * Runs one download of the given rom id through DownloadService.downloadFile on a
 * background-priority thread, so the transfer stays off the caller's thread.
 */
package com.telterio.geekdomobile.service;

import android.os.Process;

final class DownloadThread extends Thread {
	String romId;
	
	final DownloadService service;
	
	public DownloadThread(DownloadService service, String romid) {
		super();
		this.romId = romid;
		this.service = service;
	}

	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		service.downloadFile(romId);
	}
}
