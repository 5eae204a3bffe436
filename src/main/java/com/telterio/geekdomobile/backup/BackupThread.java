package com.telterio.geekdomobile.backup;

import java.util.ArrayList;

final class BackupThread extends Thread {
	final TaskManager taskManager;

	BackupThread(TaskManager taskManager) {
		super();
		this.taskManager = taskManager;
	}

	@Override
	public final void run() {
		for (BackupTask task : (ArrayList<BackupTask>) taskManager.tasks) {
			if (!task.runBackup()) {
				taskManager.busy = false;
				return;
			}
			// a cancel after the task's last check stops the run here, not with "completed"
			if (task.cancelled) {
				task.setState(6);
				taskManager.busy = false;
				return;
			}
		}
		taskManager.sendState(4);
		taskManager.busy = false;
	}
}
