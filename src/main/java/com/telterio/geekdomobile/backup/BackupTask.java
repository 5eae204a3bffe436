/*
 * Holds the state shared by each backup or restore task: the directory, the progress counters, the
 * cancel flag and an optional Handler. Subclasses move between state codes with setState. Each
 * post, from setState or sendProgress, carries the current state as what and type, progress and
 * total in its data bundle.
 */
package com.telterio.geekdomobile.backup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * 备份还原基类，主要负责backup/restore切换、路径处理、进度提醒。
 */
public abstract class BackupTask {
	public boolean cancelled = false;
	public int state = -1;
	public int progress;
	public int total;
	public Context context;
	public Message message;
	public Handler handler;
	public String dir;

	public BackupTask(Context context, String dir) {
		message = new Message();
		progress = 0;
		this.context = context;
		this.dir = dir;
	}

	public abstract int getType();

	public abstract int getCount();

	/**
	 * The state is stored before posting, so the message always carries the new code.
	 */
	public final void setState(int state) {
		this.state = state;
		sendProgress();
	}

	public abstract boolean runBackup();

	public abstract boolean runRestore();

	public final void sendProgress() {
		// Nothing is posted until TaskManager assigns a handler after construction.
		if (handler != null) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("type", getType());
			bundle.putInt("progress", progress);
			bundle.putInt("total", total);

			msg.what = state;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	public final String resolvePath(String name) {
		// For example, dir /sdcard/b with name calllogs.xml gives /sdcard/b/calllogs.xml.
		return new File(dir, name).getAbsolutePath();
	}

	/** Closes a stream that may be null or already closed; a failure to close is ignored. */
	static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
