/*
 * Runs as an installer step. Execute clears the old tools, downloads the plugin through a
 * DownloadWorker that calls back into this step, then compares the hash and unzips. The download
 * callbacks share the downloaded flag with execute. Each progress callback publishes state 1 with
 * the percentage appended to the title.
 */
package com.telterio.geekdomobile.flow;

import android.content.Context;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoPaths;
import com.telterio.geekdomobile.download.DownloadListener;
import com.telterio.geekdomobile.download.DownloadWorker;
import com.telterio.geekdomobile.model.SolutionPrefs;
import com.telterio.geekdomobile.util.DeviceUtil;
import com.telterio.geekdomobile.util.ZipUtils;

import java.io.File;

/** Downloads the solution's plugin, checks its MD5 and unzips it into TOOLS_DIR. */
final class ToolsStep extends BaseStep implements DownloadListener {

	/**
	 * Reset before each download and set by onComplete. onFailed leaves it false, so a failed
	 * download fails the step.
	 */
	private boolean downloaded;

	ToolsStep(Context context, StepListener listener) {
		super(context, listener, R.string.flash_step_tools);
	}

	@Override
	boolean execute() {
		SolutionPrefs prefs = SolutionPrefs.getInstance(context);
		// old tools go first, so only this plugin's files are left
		DeviceUtil.clearSolutionCache();

		downloaded = false;
		DownloadWorker worker = new DownloadWorker();
		worker.setListener(this);
		// blocks until the download ends
		worker.download(prefs.getPluginUrl(), GeekdoPaths.SOLUTION_ZIP);
		if (!downloaded) {
			return false;
		}

		String md5 = DeviceUtil.fileMd5(GeekdoPaths.SOLUTION_ZIP);
		// Case is ignored, so an upper-case expected hash still matches.
		if (!md5.equalsIgnoreCase(prefs.getPluginMd5())) {
			return false;
		}
		return ZipUtils.unzip(GeekdoPaths.SOLUTION_ZIP.getAbsolutePath(),
				GeekdoPaths.TOOLS_DIR.getAbsolutePath() + File.separator);
	}

	@Override
	public void onProgress(int percent) {
		// For example, 40 percent gives the title followed by " 40%".
		setState(1, title + " " + percent + "%");
	}

	@Override
	public void onFailed() {
	}

	@Override
	public void onComplete() {
		downloaded = true;
	}
}
