/*
 * Receives connection-state callbacks and posts each one to the activity's handler as a
 * StatusUpdateTask, so the status text is changed on that handler's thread; the show methods set
 * the connected or dis_connected string, and the static hooks do nothing.
 */
package com.telterio.geekdomobile.service;

import com.telterio.flashmachine.R;
import com.telterio.flashmachine.ui.FlashMachineActivity;
import com.telterio.geekdomobile.aidl.CallbackStub;

public final class ConnectionStatusListener extends CallbackStub {

	private FlashMachineActivity activity;

	public ConnectionStatusListener(FlashMachineActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onState(int state) {
		activity.handler.post(new StatusUpdateTask(this, state));
	}

	final void showConnected() {
		this.activity.statusText.setText(R.string.connected);
	}

	final void showDisconnected() {
		this.activity.statusText.setText(R.string.dis_connected);
	}

	// state 0 needs no UI change
	static void onStateZero() {
	}

	// state 1 needs no UI change
	static void onStateOne() {

	}
}
