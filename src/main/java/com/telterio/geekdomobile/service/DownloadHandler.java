/*
 * Turns outcome codes that DownloadService sends as messages into short toasts, using the service
 * as the context, and for code 7 starts a background report of a finished download.
 */
package com.telterio.geekdomobile.service;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.util.DebugLog;

final class DownloadHandler extends Handler {
	final DownloadService service;
	
	DownloadHandler(DownloadService service) {
		super();
		this.service = service;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		// Codes 0 and 2 show the same download-error text; any code not listed is ignored.
		case 8:
			Toast.makeText(this.service,R.string.tip_file_error,Toast.LENGTH_SHORT).show();
			break;
		case 0:
			Toast.makeText(this.service,R.string.tip_download_error,Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this.service,R.string.tip_download_error,Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(this.service,R.string.tip_sdcard_full,Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(this.service,R.string.tip_download_timeout,Toast.LENGTH_SHORT).show();
			break;
		case 5:
			Toast.makeText(this.service,R.string.tip_no_sdcard,Toast.LENGTH_SHORT).show();
			break;
		case 6:
			Toast.makeText(this.service,R.string.tip_network_disable,Toast.LENGTH_SHORT).show();
			break;
		case 1:
			Toast.makeText(this.service,R.string.tip_cancel_download, Toast.LENGTH_SHORT).show();
			break;
		case 7:
			// Code 7 needs the rom id as a String in msg.obj; the report runs on a new
			// RecordCountsThread so the network call stays off this handler's thread.
			final String romid = (String)msg.obj;
			DebugLog.verbose("DownloadService recordDownloadcounts romid = " + romid);
			new RecordCountsThread(this, romid).start();
			break;
		default:
			break;
		}
	}
}
