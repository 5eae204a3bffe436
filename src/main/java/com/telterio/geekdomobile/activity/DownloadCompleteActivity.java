/*
 * Shows only an install prompt for a downloaded file, with no content layout; the dialog title and
 * the file path come from the title and file extras. Install hands the path to
 * DownloadOpenListener, while Cancel and cancelling the dialog each go to their own listener with
 * this activity.
 */
package com.telterio.geekdomobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.util.DeviceUtil;

public class DownloadCompleteActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String filePath = intent.getStringExtra("file");
		AlertDialog.Builder builder = DeviceUtil.createAlertDialogBuilder(this);
		
		builder.setIcon(R.drawable.ic_dialog_info)
			.setTitle(title).setMessage(R.string.install_confirm)
			.setPositiveButton(R.string.install, new DownloadOpenListener(this, filePath))
			.setNegativeButton(R.string.cancel, new DownloadFinishListener(this))
			.setOnCancelListener(new DownloadCancelListener(this))
			.show();
	}
}
