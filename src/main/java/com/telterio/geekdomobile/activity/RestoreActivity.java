/*
 * Lists existing backups as groups in an expandable list and lets the user restore or delete them.
 * onCreate shows an indeterminate loading dialog and asks ExpandableBackupAdapter, which is given
 * the activity's handler, to load the groups. A long press on a group offers restore, delete and
 * delete all through the context menu. restoreBackup checks in order that no task is running, that
 * a scanner exists, that the card is mounted and that something is selected, and only then starts
 * the TaskManager's restore thread. On a device without root, a warning about app restore appears
 * at start.
 */
package com.telterio.geekdomobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoMain;
import com.telterio.geekdomobile.adapter.ExpandableBackupAdapter;
import com.telterio.geekdomobile.backup.ProgressHandler;
import com.telterio.geekdomobile.backup.TaskManager;
import com.telterio.geekdomobile.model.BackupScanner;
import com.telterio.geekdomobile.util.DeviceUtil;

public class RestoreActivity extends Activity {

	private static final int DIALOG_RESTORE_COMPLETE = 0;
	private static final int DIALOG_RESTORE_FAIL = 1;
	private static final int DIALOG_UNMOUNTED = 2;
	private static final int DIALOG_NOTHING_TO_RESTORE = 3;

	/**
	 * Menu item ids, used both when building the context menu and when handling a choice.
	 */
	private static final int RESTORE = 0;
	private static final int DELETE = 1;
	private static final int DELETE_ALL = 2;

	private ExpandableListView backupListView;
	TextView noBackupText;
	Button startRestoreButton;

	private TaskManager restoreTask;
	ProgressDialog loadingDialog;
	private ProgressHandler backupStatus;
	ExpandableBackupAdapter backupAdapter;
	private Handler handler = new RestoreMessageHandler(this);

	/**
	 * Synchronized so the busy check and the start cannot interleave. A null scanner and an empty
	 * selection both lead to the nothing-to-restore dialog, and the mount check sits between them.
	 */
	final synchronized void restoreBackup(BackupScanner backupScanner) {
		if (restoreTask.isBusy()) {
			return;
		}
		if (backupScanner == null) {
			showDialog(DIALOG_NOTHING_TO_RESTORE);
		}else if (!DeviceUtil.isExternalStorageMounted()) {
			showDialog(DIALOG_UNMOUNTED);
		}else if (backupScanner.totalSelectedCount() == 0) {
			showDialog(DIALOG_NOTHING_TO_RESTORE);
		}else {
			restoreTask.startRestore(backupScanner);
			restoreTask.startRestoreThread();
		}
	}


	public boolean onContextItemSelected(MenuItem menuItem) {
		// Menu items exist only for group rows, so the packed position is decoded to a group
		// index, which also picks the backup to delete.
		int groupPosition = ExpandableListView
				.getPackedPositionGroup(((ExpandableListView.ExpandableListContextMenuInfo) menuItem
						.getMenuInfo()).packedPosition);
		switch (menuItem.getItemId()) {
		case RESTORE: {
			BackupScanner backupScanner = (BackupScanner) backupAdapter
					.getGroup(groupPosition);
			// Restoring from the menu restores the whole group: selection is forced to all first,
			// so a group with nothing ticked is still restored in full.
			if (!backupScanner.isSelectAll()) {
				backupScanner.setSelectAll(true);
			}
			restoreBackup(backupScanner);
			break;
		}
		case DELETE: {
			DeviceUtil
					.createAlertDialogBuilder(this)
					.setTitle(R.string.delete_backup_title)
					.setMessage(R.string.delete_backup)
					.setPositiveButton(R.string.ok, new RestoreChoiceListener(this,groupPosition))
					.setNegativeButton(R.string.cancel, null).show();
			break;
		}
		case DELETE_ALL: {
			DeviceUtil
			.createAlertDialogBuilder(this)
			.setTitle(R.string.delete_all_backups_title)
			.setMessage(R.string.delete_all_backups)
			.setPositiveButton(R.string.ok, new RestoreConfirmListener(this))
			.setNegativeButton(R.string.cancel, null)
			.show();
		}
		}
		// Every choice still returns the superclass result.
		return super.onContextItemSelected(menuItem);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_restore);
		((TextView) findViewById(R.id.restore_title)).setText(R.string.restore_title);
		this.backupListView = ((ExpandableListView) findViewById(R.id.restore_item_list));
		this.backupAdapter = new ExpandableBackupAdapter(this, this.handler);
		this.backupListView.setAdapter(this.backupAdapter);
		registerForContextMenu(this.backupListView);
		this.noBackupText = ((TextView) findViewById(R.id.no_backup_found));
		this.backupStatus = new ProgressHandler(this);
		this.restoreTask = new TaskManager(this, this.backupStatus);
		this.startRestoreButton = ((Button) findViewById(R.id.btn_start_restore));
		this.startRestoreButton.setOnClickListener(new RestoreLoadListener(this));
		// The loading dialog is shown before loadGroups is called; cancelling it goes to
		// RestoreExitListener.
		this.loadingDialog = new ProgressDialog(this);
		this.loadingDialog.setMessage(getString(R.string.romlist_loading));
		this.loadingDialog.setIndeterminate(true);
		this.loadingDialog.setOnCancelListener(new RestoreExitListener(this));
		this.loadingDialog.show();
		this.backupAdapter.loadGroups();
		if (!GeekdoMain.rooted) {
			// A string resource id doubles as a dialog id. Generated resource ids are far larger
			// than the 0 to 3 dialog constants, so the cases in onCreateDialog stay distinct.
			showDialog(R.string.apps_restore_not_supported);
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		long packedPosition = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
		// Child rows add no menu items.
		if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			menu.add(0, RESTORE, 0, R.string.restore_title);
			menu.add(0, DELETE, 0, R.string.delete_backup_title);
			menu.add(0, DELETE_ALL, 0, R.string.delete_all_backups_title);
		}
	}

	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = DeviceUtil.createAlertDialogBuilder(this);
		// Every dialog is non-cancelable, so it can only be closed through its button's listener.
		builder.setCancelable(false);
		switch (id) {
		case DIALOG_UNMOUNTED:
			builder.setTitle(R.string.sd_unmounted)
					.setIcon(R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.ok,
							new RestoreUnmountedOkListener(this));
			break;
		case DIALOG_NOTHING_TO_RESTORE:
			builder.setTitle(R.string.nothing_to_restore)
					.setIcon(R.drawable.ic_dialog_info)
					.setMessage(R.string.select_to_restore)
					.setPositiveButton(R.string.ok, new RestoreIgnoreListener(this));
			break;
		case DIALOG_RESTORE_COMPLETE:
			builder.setTitle(R.string.restore_complete)
			.setIcon(R.drawable.ic_dialog_info)
			.setPositiveButton(R.string.ok, new RestoreCompleteOkListener(this));
			break;
		case DIALOG_RESTORE_FAIL:
			builder.setTitle(R.string.restore_failed)
					.setIcon(R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.ok, new RestoreDismissListener(this));
			break;
		case R.string.apps_restore_not_supported:
			builder.setTitle(R.string.warning_title)
			.setIcon(R.drawable.ic_dialog_info)
			.setMessage(R.string.apps_restore_not_supported)
			.setPositiveButton(R.string.ok, new RestoreNoopListener(this));
			break;
		}
		return builder.create();
	}

}
