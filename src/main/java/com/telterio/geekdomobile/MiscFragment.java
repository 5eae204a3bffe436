/*
 * Screen of miscellaneous actions: its buttons open the backup, restore and about activities, and
 * the guard button launches an external security app. When that launch throws, a DownloadTask
 * built in onCreateView either offers to download the security APK through NetworkConfirmListener
 * or installs an already downloaded file after checking it is a package. The fragment is also that
 * task's URL provider and fetches the latest version path when asked.
 */
package com.telterio.geekdomobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.activity.AboutActivity;
import com.telterio.geekdomobile.activity.BackupActivity;
import com.telterio.geekdomobile.activity.RestoreActivity;
import com.telterio.geekdomobile.download.DownloadTask;
import com.telterio.geekdomobile.download.RequestClient;
import com.telterio.geekdomobile.download.UrlProvider;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.IOException;

public class MiscFragment extends Fragment implements View.OnClickListener,
		UrlProvider {
	Context context;
	private TextView backupButton;
	private TextView restoreButton;
	private TextView guardButton;
	private TextView aboutButton;

	/**
	 * Downloads the security APK into GeekdoPaths.SECURITY_APK; it is created in onCreateView, so
	 * onClick and NetworkConfirmListener depend on the view having been created first.
	 */
	DownloadTask updater;

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(R.layout.fragment_misc, container, false);
		((TextView) view.findViewById(R.id.misc_title))
				.setText(R.string.others);
		backupButton = (TextView) view.findViewById(R.id.btn_backup);
		restoreButton = (TextView) view.findViewById(R.id.btn_restore);
		guardButton = (TextView) view.findViewById(R.id.btn_guard);
		aboutButton = (TextView) view.findViewById(R.id.btn_about);

		backupButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		guardButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);

		// The task is given its target file and label up front but asks this fragment for the URL
		// through getUrl.
		updater = new DownloadTask(context, R.string.guard,
				GeekdoPaths.SECURITY_APK, context.getString(R.string.telterio_security));
		updater.setUrlProvider(this);
		return view;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.btn_backup:
			intent = new Intent(context, BackupActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_restore:
			intent = new Intent(context, RestoreActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_guard:
			intent = new Intent();
			intent.setComponent(new ComponentName("com.telterio.security",
					"com.telterio.security.ui.DefenderTabMain"));
			intent.setAction(Intent.ACTION_VIEW);
			// Starting a component of another package throws when that app is missing, and the
			// catch branch treats any exception that way.
			try {
				startActivity(intent);
			} catch (Exception e) {
				// Security app is not installed: offer to download it or install the downloaded APK
				if (!updater.isFinished()
						&& (!GeekdoPaths.SECURITY_APK.exists() || updater.isRunning())) {
					// The dialog is offered when the task has not finished and either no APK file
					// exists yet or a download is still running; an unfinished task with the file
					// present and not running goes to the install branch instead.
					DeviceUtil.createAlertDialogBuilder(context)
							.setMessage(R.string.download_security)
							.setPositiveButton(R.string.ok,
									new NetworkConfirmListener(this))
							.setNegativeButton(R.string.cancel, null)
							.show();
				} else {
					// A downloaded APK is a zip file; without AndroidManifest.xml it cannot be a
					// package, so it is deleted and the user is told it is corrupted, which lets
					// the next click offer the download again.
					if (DeviceUtil.zipHasEntry(
							GeekdoPaths.SECURITY_APK.getAbsolutePath(),
							"AndroidManifest.xml")) {
						Intent install = DeviceUtil.createInstallIntent(
								GeekdoPaths.SECURITY_APK);
						install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(install);
					} else {
						GeekdoPaths.SECURITY_APK.delete();
						Toast.makeText(context,
								R.string.error_download_file_corrupted,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case R.id.btn_about:
			intent = new Intent(context, AboutActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public final String getUrl() {
		// Starts empty so that an IOException from the fetch yields an empty URL instead of
		// propagating to the download task.
		String url = "";
		try {
			url = RequestClient.fetchLatestVersionPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return url;
	}
}
