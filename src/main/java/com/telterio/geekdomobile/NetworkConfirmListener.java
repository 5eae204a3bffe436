/*
 * Positive-button handler of MiscFragment's download dialog. It starts the fragment's security APK
 * download only when a network is connected, and otherwise shows a no-network toast.
 */
package com.telterio.geekdomobile;

import android.content.DialogInterface;
import android.widget.Toast;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.util.DeviceUtil;

final class NetworkConfirmListener implements DialogInterface.OnClickListener {
	final MiscFragment fragment;

	NetworkConfirmListener(final MiscFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (DeviceUtil.isNetworkConnected(fragment.context)) {
			fragment.updater.start("");
		} else {
			Toast.makeText(fragment.context, R.string.error_no_network,
					Toast.LENGTH_SHORT).show();
		}
	}
}
