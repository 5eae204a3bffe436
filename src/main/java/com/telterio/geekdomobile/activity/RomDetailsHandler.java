/*
 * Turns numeric messages into UI work for the details screen, on the handler's thread. Message 0
 * refreshes the screenshot gallery, 1 redraws all details with screenshots, 2 shows the offline
 * toast and 3 the timeout toast; any other code is ignored.
 */
package com.telterio.geekdomobile.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class RomDetailsHandler extends Handler {

	RomDetailsHandler(RomDetailsActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message message) {
		switch (message.what) {
		case 0:
			if (activity.screenShotAdapter != null)
				activity.screenShotAdapter.notifyDataSetChanged();
			break;

		case 1:
			activity.refreshDetails(true);
			break;

		case 2:
			Toast.makeText(activity, com.telterio.flashmachine.R.string.tip_network_disable, Toast.LENGTH_SHORT).show();
			break;

		case 3:
			Toast.makeText(activity, com.telterio.flashmachine.R.string.tip_connect_timeout, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	final RomDetailsActivity activity;
}
