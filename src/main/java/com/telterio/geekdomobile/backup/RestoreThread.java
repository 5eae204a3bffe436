/*
 * Runs each task's restore in list order on a worker thread and stops at the first failure. On
 * success it sends state 5, cleans up and sends state 4. Every exit clears the manager's busy
 * flag.
 */
package com.telterio.geekdomobile.backup;

import java.util.ArrayList;

final class RestoreThread extends Thread {
	final TaskManager taskManager;

	RestoreThread(TaskManager taskManager) {
		super();
		this.taskManager = taskManager;
	}

	@Override
	public final void run() {
		for (BackupTask task : (ArrayList<BackupTask>) taskManager.tasks) {
			if (!task.runRestore()) {
				taskManager.cleanup();
				taskManager.busy = false;
				return;
			}
		}
		taskManager.sendState(5);
		taskManager.cleanup();
		taskManager.sendState(4);
		taskManager.busy = false;
	}
}
