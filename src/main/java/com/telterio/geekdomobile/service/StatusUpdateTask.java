/*
 * Runs on the activity's handler thread with one connection state code: 2 shows connected, 3 shows
 * disconnected, 0 and 1 call no-op hooks, and any other code does nothing.
 */
package com.telterio.geekdomobile.service;

final class StatusUpdateTask implements Runnable {
	final ConnectionStatusListener owner;

	private int code;

	public StatusUpdateTask(ConnectionStatusListener owner, int code) {
		this.owner = owner;
		this.code = code;
	}

	public final void run() {
		switch (this.code) {
		case 1:
			ConnectionStatusListener.onStateOne();
			break;
		case 0:
			ConnectionStatusListener.onStateZero();
			break;
		case 3:
			this.owner.showDisconnected();
			break;
		case 2:
			this.owner.showConnected();
			break;

		default:
		}
	}
}
