/*
 * A Handler bound to the looper of the thread that creates it, turning task messages into dialog
 * changes. The message's what is the state code, and its data carries type, progress and total.
 * States 0 and 1 refresh and show the horizontal progress dialog unless a cancel was seen. States
 * 2 and 4 dismiss it and show an activity dialog, 3 switches to the cancelling dialog, 5 disables
 * the cancel button and 6 dismisses the cancelling dialog. initDialogs must run before the first
 * message arrives, because handleMessage uses the dialogs it creates.
 */
package com.telterio.geekdomobile.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telterio.flashmachine.R;

/**
 * 根据各任务发送的消息更新进度条对话框与取消提示框。
 */
public final class ProgressHandler extends Handler {
	/** 进度条对话框 */
	private ProgressDialog progressDialog;
	/** 取消提示框 */
	private ProgressDialog cancelDialog;
	/** 需要接收更新消息的Activity */
	private Activity activity;
	/** 是否操作完成后显示Finish Dialog */
	private boolean finishMode = false;
	/** 是否已经取消操作 */
	private boolean cancelled = false;
	/** 管理类对象 */
	TaskManager manager;

	public ProgressHandler(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * 每次daialog假如hide或者dismiss之后，再次使用需要重新逐项设置属性并再次显示
	 * 
	 * @param opMode
	 *            backup mode or restore mode
	 * 
	 */
	public final void initDialogs(int opMode) {
		String title;

		// The flag is reset so that progress messages display again after an earlier cancel.
		cancelled = false;

		// init progress dialog
		progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog
				.setProgressDrawable(activity.getResources().getDrawable(
						R.drawable.progress_horizontal_holo_light));
		progressDialog.setCancelable(false);
		// Mode 0 gets the backup title, and any other mode gets the restoring title.
		if (opMode == 0) {
			progressDialog.setTitle(R.string.backuping);
		} else {
			progressDialog.setTitle(R.string.restoring);
		}

		// init cancelling dialog
		cancelDialog = new ProgressDialog(activity);
		cancelDialog.setIndeterminate(true);
		cancelDialog.setTitle(R.string.canceling);
		cancelDialog.setCancelable(false);
	}

	/**
	 * 设置管理类对象，用于取消操作
	 * 
	 * @param manager
	 *            管理类对象
	 */
	public final void setManager(TaskManager manager) {
		this.manager = manager;
	}

	/**
	 * 设置backup/restore操作完毕后显示哪个完成对话框
	 * 
	 * @param mode
	 *            finish mode
	 */
	public final void setFinishMode(boolean mode) {
		finishMode = mode;
	}

	/*
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public final void handleMessage(Message msg) {
		int type = -1;
		int progress = 0;
		int total = 0;
		Bundle bundle = msg.getData();

		// Messages from TaskManager.sendState set only what, so their values stay at these
		// defaults or at what the bundle reports.
		if (bundle != null) {
			type = bundle.getInt("type");
			total = bundle.getInt("total");
			progress = bundle.getInt("progress");
		}

		switch (msg.what) {
		// task finished / task in progress
		case 0:
		case 1:
			// After a cancel, late progress messages from the still-running task are ignored so
			// the progress dialog is not reopened.
			if (!cancelled) {
				String text = "";
				// A type outside 1 to 4 leaves the message text empty.
				switch (type) {
				case 1:
					text = activity.getString(R.string.call_logs);
					break;
				case 2:
					text = activity.getString(R.string.contacts);
					break;
				case 3:
					text = activity.getString(R.string.sms);
					break;
				case 4:
					text = activity.getString(R.string.apps);
					break;
				}
				progressDialog.setMessage(text);
				progressDialog.setMax(total);
				progressDialog.setProgress(progress);

				// The button and its listener are set again on every update, and show keeps the
				// already visible dialog on screen.
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						activity.getString(R.string.cancel),
						new CancelListener(this));
				progressDialog.show();
				progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setEnabled(true);
			}
			break;
		// error
		case 2:
			progressDialog.dismiss();
			// showDialog hands the id to the activity, which builds the error dialog.
			activity.showDialog(1);
			break;

		// cancelling
		case 3:
			progressDialog.dismiss();
			cancelDialog.show();
			// The flag is set with the dismiss, so progress messages still queued behind this one
			// do not reopen the progress dialog.
			cancelled = true;
			break;

		// all tasks finished
		case 4:
			progressDialog.dismiss();
			// finishMode chooses which activity dialog id marks completion.
			if (finishMode) {
				activity.showDialog(4);
			} else {
				activity.showDialog(0);
			}
			break;

		// restore finishing, cancel no longer possible
		case 5:
			progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
					.setEnabled(false);
			break;
		// task stopped after cancel
		case 6:
			cancelDialog.dismiss();
			break;
		}
	}

}
