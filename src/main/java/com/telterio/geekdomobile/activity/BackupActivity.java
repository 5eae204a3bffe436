/*
 * Lets the user pick backup items and run a backup, optionally as a step before flashing. onCreate
 * builds four BackupItemLoader entries, passes the request_flash extra to the ProgressHandler's
 * finish mode and creates the TaskManager; onResume reloads the items and rebinds the adapter.
 * startBackup refuses to run while a task is busy or the card is unmounted, then either reports
 * that there is nothing to back up or starts the worker thread. ChooseRomActivity reads the result
 * codes set here: 0 for success, 1 for failure and 2 by default.
 */
package com.telterio.geekdomobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.BooleanCallback;
import com.telterio.geekdomobile.adapter.BackupListAdapter;
import com.telterio.geekdomobile.backup.ProgressHandler;
import com.telterio.geekdomobile.backup.TaskManager;
import com.telterio.geekdomobile.model.BackupItemLoader;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.util.ArrayList;

public class BackupActivity extends Activity implements View.OnClickListener,
		BooleanCallback {

	private static final int DIALOG_BACKUP_COMPLETED = 0;
	private static final int DIALOG_BACKUP_FAILED = 1;
	private static final int DIALOG_UNMOUNTED = 2;
	private static final int DIALOG_NOTHING_TO_BACKUP = 3;
	private static final int DIALOG_BACKUP_COMPLETED_FLASH = 4;

	private ListView listView;
	private TextView titleView;
	private CheckBox selectAllBox;
	private Button startButton;

	private ArrayList<BackupItemLoader> items;
	private BackupListAdapter adapter;


	private boolean flashAfterBackup; // do we need to flash after the backup
										// finishes?
	private ProgressHandler backupStatus;

	private TaskManager backupTask; // gets initialized on onCreate function



	/**
	 * Synchronized together with the busy check, so two quick taps cannot start two backups. The
	 * item count is only known after backupTask.startBackup(items) has run, which is why the zero
	 * check comes after it; cleanup is called only on that empty path.
	 */
	private synchronized void startBackup() {
		if (backupTask.isBusy()) {
			return;
		}
		if (!DeviceUtil.isExternalStorageMounted()) {
			showDialog(DIALOG_UNMOUNTED);
			return;
		}

		backupTask.startBackup(items);
		if (backupTask.getTotalCount() == 0) {
			showDialog(DIALOG_NOTHING_TO_BACKUP);
			backupTask.cleanup();
		} else {
			backupTask.startBackupThread();
		}
	}


	/**
	 * Registered with the adapter in onResume through setListener(this); it copies whether all
	 * items are selected into the select-all box.
	 */
	@Override
	public final void onResult(boolean allChecked) {
		this.selectAllBox.setChecked(allChecked);
	}


	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_select_all: {
			// The box has already toggled when the click arrives, so its new state is copied to
			// every item and the adapter is refreshed.
			boolean checked = this.selectAllBox.isChecked();
			for (BackupItemLoader item : this.items) {// 在items属性中查看item
				item.setSelected(checked);
			}
			this.adapter.setItems(this.items);
			break;
		}
		case R.id.btn_start_backup:
			startBackup();
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_backup);

		Intent intent = getIntent(); // get this intent
		flashAfterBackup = intent.getBooleanExtra("request_flash", false);

		titleView = ((TextView) findViewById(R.id.backup_title));
		titleView.setText(R.string.backup_title);

		listView = ((ListView) findViewById(R.id.backup_list));

		adapter = new BackupListAdapter(this);

		items = new ArrayList<BackupItemLoader>();

		// Four fixed loaders with ids 1 to 4; onResume reloads each one before they are shown.
		items.add(new BackupItemLoader(this, 1));
		items.add(new BackupItemLoader(this, 2));
		items.add(new BackupItemLoader(this, 3));
		items.add(new BackupItemLoader(this, 4));

		selectAllBox = ((CheckBox) findViewById(R.id.check_select_all));
		selectAllBox.setOnClickListener(this);

		startButton = ((Button) findViewById(R.id.btn_start_backup));
		startButton.setOnClickListener(this);

		backupStatus = new ProgressHandler(this);
		backupStatus.setFinishMode(flashAfterBackup);
		backupTask = new TaskManager(this, backupStatus);
		// Default result 2 matches neither code that ChooseRomActivity handles, so leaving with
		// back triggers no toast and no flash there.
		setResult(2);
	}

	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = DeviceUtil.createAlertDialogBuilder(this);
		// Every dialog here is non-cancelable, so the user must press one of its buttons.
		builder.setCancelable(false);

		switch (id) {
		case DIALOG_BACKUP_COMPLETED:
			// showDialog builds a dialog only once per id and then reuses it, so these setResult
			// calls run when a dialog is first created.
			setResult(0);
			builder.setTitle(R.string.backup_complete)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.ok,
						new BackupCloseListener(this));
			break;

		case DIALOG_BACKUP_FAILED:
			// 1 equals RESULT_FIRST_USER, which ChooseRomActivity turns into a backup-failed
			// toast.
			setResult(1);
			builder.setTitle(R.string.backup_failed)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.ok,
						new BackupExitListener(this));
			// The card-full hint is added only when DeviceUtil reports no free space for the
			// 1048576 value passed in.
			if (!DeviceUtil
					.hasFreeSpace(1048576L)) {
				builder.setMessage(R.string.tip_sdcard_full);
			}
			break;

		case DIALOG_UNMOUNTED:
			builder.setTitle(R.string.sd_unmounted)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.ok,
						new BackupDismissListener(this));
			break;

		case DIALOG_NOTHING_TO_BACKUP:
			builder.setTitle(R.string.nothing_to_bak)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.ok,
						new BackupIgnoreListener(this));
			break;

		// Success still sets result 0; this variant adds a continue message and separate confirm
		// and cancel listeners.
		case DIALOG_BACKUP_COMPLETED_FLASH:
			setResult(0);
			builder.setTitle(R.string.backup_complete)
				.setIcon(R.drawable.ic_dialog_info)
				.setMessage(R.string.continue_to_flash)
				.setPositiveButton(R.string.ok,
						new BackupFlashResultListener(this))
				.setNegativeButton(R.string.cancel,
						new BackupSkipFlashListener(this));
			break;
		}
		return builder.create();
	}

	protected void onResume() {
		super.onResume();

		// Runs after onCreate and on every return to the screen, so each loader reloads before the
		// adapter, its listener and the list view are bound again.
		for (BackupItemLoader item : items) {
			item.reload();
		}

		adapter.setItems(items);
		adapter.setListener(this);
		listView.setAdapter(adapter);
	}

}
