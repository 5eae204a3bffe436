/*
 * Builds and runs the task list for one backup or restore. startBackup or startRestore sets the
 * mode and the base directory and adds a task for each selected item. startBackupThread or
 * startRestoreThread then runs the tasks on a worker thread that shares tasks and busy with this
 * object. The busy flag stops a second run from starting while one is active. cancel flags every
 * task, posts state 3 and, in backup mode, deletes the backup directory. All task messages go to
 * the single ProgressHandler given here.
 */
package com.telterio.geekdomobile.backup;

import android.content.Context;
import android.os.Message;

import com.telterio.geekdomobile.model.BackupCategory;
import com.telterio.geekdomobile.model.BackupItem;
import com.telterio.geekdomobile.model.BackupScanner;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 管理对象，负责添加需要还原或者备份的项目并提供最终的backup和restore接口。
 */
public final class TaskManager {
	/** 操作路径，backup默认为当前时间标签目录路径，restore则为所选备份的目录路径 */
	private String basePath;
	/** 操作模式：backup or restore */
	private int mode = -1;
	/** 是否正在运行 */
	boolean busy = false;
	ArrayList tasks = new ArrayList();
	private Context context;
	private ProgressHandler handler;

	public TaskManager(Context context, ProgressHandler handler) {
		this.context = context;
		this.handler = handler;
		// Linking back lets the dialog's cancel button reach cancel().
		handler.setManager(this);
	}

	/**
	 * 根据传入的状态码封装{@link Message}并调用{@link ProgressHandler#sendMessage(Message)}。
	 * 
	 * @param what
	 *            状态码
	 */
	void sendState(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	private void addTask(BackupItem item) {
		BackupTask task = null;
		// Types 1 to 4 each get their own task class, with item.getCount() as the total, and any
		// other type adds nothing.
		switch (item.getType()) {
		case 1:
			task = new CallLogTask(context, basePath, item.getCount());
			task.handler = handler;
			tasks.add(task);
			break;
		case 2:
			task = new ContactsBackup(context, basePath, item.getCount());
			task.handler = handler;
			tasks.add(task);
			break;
		case 3:
			task = new SmsBackup(context, basePath, item.getCount());
			task.handler = handler;
			tasks.add(task);
			break;
		case 4:
			task = new AppTask(context, basePath, item.getCount());
			task.handler = handler;
			tasks.add(task);
			break;
		}
	}

	public final int getTotalCount() {
		int total = 0;
		for (BackupTask task : (ArrayList<BackupTask>) tasks) {
			// A task's getCount may query the device again (the call log rows or the installed app
			// list) rather than reuse the item counts.
			total += task.getCount();
		}
		return total;
	}

	/**
	 * 设置备份项目。
	 * <ol>
	 * <li>设置模式为backup(0)。</li>
	 * <li>将basePath设置为时间标签目录路径。</li>
	 * <li>将选择的各项目加入到操作列表中。</li>
	 * </ol>
	 * 
	 * @param items
	 */
	public final void startBackup(ArrayList items) {
		mode = 0;
		tasks.clear();

		// Each backup gets a fresh directory, so cleanup removes only this run's files.
		basePath = DeviceUtil.createTimestampDir().getAbsolutePath();
		for (Iterator it = items.iterator(); it.hasNext();) {
			BackupItem item = (BackupItem) it.next();
			if (item.isSelected()) {
				addTask(item);
			}
		}
	}

	public final boolean startRestore(BackupScanner scanner) {
		mode = 1;
		tasks.clear();
		basePath = scanner.getDirectory().getAbsolutePath();
		for (Iterator it = scanner.getItems().iterator(); it.hasNext();) {
			BackupCategory item = (BackupCategory) it.next();
			if (item.isSelected()) {
				addTask(item);
			}
		}
		return true;
	}
	
	public final boolean isBusy() {
		return busy;
	}
	
	public final void startBackupThread() {
		// While busy, later calls are ignored until the worker thread or cancel clears the flag.
		if (!busy) {
			busy=true;
			// The dialogs are rebuilt before the thread starts, so they exist for its first
			// message.
			handler.initDialogs(0);
			new BackupThread(this).start();
		}
	}
	
	public final void startRestoreThread() {
		if(!busy) {
			busy=true;
			handler.initDialogs(1);
			new RestoreThread(this).start();
		}
	}

	/**
	 * 通知用户操作被取消，并取消所有任务。
	 */
	public final void cancel() {
		// State 3 goes out first, so the handler switches to the cancelling dialog before the
		// tasks stop.
		sendState(3);
		for (Iterator it = tasks.iterator(); it.hasNext();) {
			((BackupTask) it.next()).cancelled = true;
		}
		cleanup();
		// busy is cleared here without waiting for the worker thread, which clears it again when
		// it returns.
		busy = false;
	}
	
	/**
	 * backup模式下删除已保存的备份目录
	 */
	public final void cleanup() {
		// Restore mode never deletes, so the chosen backup directory survives a failed or
		// cancelled restore.
		if (mode == 0) {
			DeviceUtil.deleteDir(new File(basePath));
		}
	}
}
