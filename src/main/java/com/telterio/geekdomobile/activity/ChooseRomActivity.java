/*
 * Lets the user choose a ROM and start flashing it, optionally after a backup. A path comes either
 * from the launching intent or from RomBrowserActivity (request code 0). A backup runs in
 * BackupActivity with request_flash set (request code 1), and onActivityResult turns its result
 * into a toast and possibly a flash. startFlashing hands romPath to FlashActivity under rom_path.
 * The listener classes wired in onCreate and onCreateDialog use the static helpers, the
 * package-private fields and the dialog ids.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.util.DeviceUtil;

public class ChooseRomActivity extends Activity {

	static final int DIALOG_ASK_BACKUP = 0;
	static final int DIALOG_NO_ROM_SELECTED = 1;
	static final int DIALOG_INVALID_ROM = 2;
	static final int DIALOG_ROM_NOT_FOUND = 3;

	String romPath;
	String romName;
	private Button startFlashButton;
	private Button browseButton;
	TextView romPathText;
	private TextView titleView;


	final void startFlashing() {
		Intent intent = new Intent(this, FlashActivity.class);
		intent.putExtra("rom_path", this.romPath);
		startActivity(intent);
	}

	/**
	 * Request code 0 is how onActivityResult recognises the browser's reply.
	 */
	static void browseRom(ChooseRomActivity activity) {
		activity.startActivityForResult(new Intent(activity, RomBrowserActivity.class), 0);
	}

	static void requestBackup(ChooseRomActivity activity) {
		Intent intent = new Intent(activity, BackupActivity.class);
		// BackupActivity reads this flag and passes it to its ProgressHandler's finish mode.
		intent.putExtra("request_flash", true);
		activity.startActivityForResult(intent, 1);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A null intent leaves the previous path and its text unchanged.
		if (requestCode == 0) {
			// 返回RomBrowserActivity时，提取"rom_path"的值，并显示在界面上
			if (intent != null) {
				this.romPathText.setText(intent
						.getCharSequenceExtra("rom_path"));
				this.romPath = intent.getCharSequenceExtra(
						"rom_path").toString();
			}
		} else if ((requestCode == 1) && (resultCode == RESULT_FIRST_USER)) {
			// RESULT_FIRST_USER是失败
			Toast.makeText(this, R.string.backup_failed, Toast.LENGTH_LONG).show();
		} else if ((requestCode == 1) && (resultCode == 0)) {
			boolean startFlash = false;
			if (intent != null) {
				startFlash = intent.getBooleanExtra(
						"start_flash", false);
			}
			Toast.makeText(this, R.string.backup_complete, Toast.LENGTH_LONG).show();
			if (startFlash){
				startFlashing();
			}
			
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Both extras are optional. When either one is missing, onCreate returns early and the
		// default path layout stays visible.
		this.romPath = getIntent().getStringExtra("rom_path");
		this.romName = getIntent()
				.getStringExtra("rom_name");

		setContentView(R.layout.activity_choose_rom);
		this.titleView = ((TextView) findViewById(R.id.choose_rom_title));
		this.titleView.setText(R.string.choose_rom);

		this.startFlashButton = ((Button) findViewById(R.id.btn_start_flashing));
		this.startFlashButton.setOnClickListener(new RomStartClickListener(
				this));

		this.romPathText = ((TextView) findViewById(R.id.rom_path_text));
		this.romPathText.setOnClickListener(new RomSelectHighlightListener(this));

		this.browseButton = ((Button) findViewById(R.id.btn_browse_rom));
		this.browseButton.setOnClickListener(new RomBrowseListener(this));

		TextView browseHint = (TextView) findViewById(R.id.browse_hint);

		TextView romNameText = (TextView) findViewById(R.id.rom_name_text);
		LinearLayout romPathLayout = (LinearLayout) findViewById(R.id.rom_path_layout);

		if ((this.romPath == null) || (this.romName == null))
			return;

		// With a preset ROM, the path row is hidden and the ROM name is shown instead, under a
		// different hint.
		browseHint.setText(R.string.rom_hint);
		romPathLayout.setVisibility(View.GONE);
		romNameText.setVisibility(View.VISIBLE);
		romNameText.setText(this.romName);

	}

	protected Dialog onCreateDialog(int id) {
		// Unlike the dialogs in BackupActivity, these stay cancelable because setCancelable is
		// never called.
		AlertDialog.Builder builder = DeviceUtil.createAlertDialogBuilder(this);
		switch (id) {
		case DIALOG_ASK_BACKUP:
			builder.setTitle(R.string.backup_title)
					.setIcon(R.drawable.ic_dialog_info)
					.setMessage(R.string.ask_backup)
					.setPositiveButton(R.string.yes,
							new RomConfirmListener(this))
					.setNegativeButton(R.string.no, new RomActionListener(this));
			break;
		case DIALOG_ROM_NOT_FOUND:
			builder.setTitle(R.string.error_invalid_rom_path)
					.setIcon(R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.ok,
							new RomNotFoundDismissListener(this));
			break;
		case DIALOG_NO_ROM_SELECTED:
			builder.setTitle(R.string.no_rom_selected)
					.setIcon(R.drawable.ic_dialog_info)
					.setMessage(R.string.request_rom_path)
					.setPositiveButton(R.string.ok, new RomDismissListener(this));
			break;
		case DIALOG_INVALID_ROM:
			builder.setTitle(R.string.error_invalid_rom)
					.setIcon(R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.ok,
							new InvalidRomDismissListener(this));
			break;
		}
		return builder.create();
	}
}
