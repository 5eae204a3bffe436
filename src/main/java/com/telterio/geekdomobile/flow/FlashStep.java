package com.telterio.geekdomobile.flow;

import android.content.Context;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoPaths;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.File;

/** Runs the tools' flash.sh with the ROM as root; its output goes to FLASH_LOG. */
final class FlashStep extends BaseStep {

	private final String romPath;

	FlashStep(Context context, StepListener listener, String romPath) {
		super(context, listener, R.string.flash_step_flash);
		this.romPath = romPath;
	}

	@Override
	boolean execute() {
		File script = new File(GeekdoPaths.TOOLS_DIR, "flash.sh");
		// through sh, as unzip does not keep the exec bit
		String cmd = "sh " + quote(script.getAbsolutePath()) + " " + quote(romPath);
		return DeviceUtil.runSuCommand(cmd, true);
	}

	/** Single-quotes s for the shell. */
	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
