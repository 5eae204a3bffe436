/*
 * Reports one successful download of a rom id to the server through RequestClient on its own
 * thread; an IOException is logged and dropped, and the report is not retried.
 */
package com.telterio.geekdomobile.service;

import com.telterio.geekdomobile.download.RequestClient;
import com.telterio.geekdomobile.util.DebugLog;

import java.io.IOException;

final class RecordCountsThread extends Thread {
	private final String romId;
	
	final DownloadHandler handler;
	
	RecordCountsThread(DownloadHandler handler, String romid) {
		super();
		this.handler = handler;
		this.romId = romid;
	}

	public final void run() {
		try {
			RequestClient.reportDownloadSuccess(this.romId);
		} catch (IOException e) {
			DebugLog.verbose("DownloadService downloadcompelete recordDownloadCounts ioexception");
			e.printStackTrace();
		}
	}
}
