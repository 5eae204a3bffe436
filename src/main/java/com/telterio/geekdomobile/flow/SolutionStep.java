package com.telterio.geekdomobile.flow;

import android.content.Context;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.download.RequestClient;

import java.io.IOException;

/** Asks the server for this device's flash solution. */
final class SolutionStep extends BaseStep {

	SolutionStep(Context context, StepListener listener) {
		super(context, listener, R.string.flash_step_solution);
	}

	@Override
	boolean execute() {
		try {
			// only support 2 comes with a plugin to flash with
			return RequestClient.fetchSolution(context, false).getSupport() == 2;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
