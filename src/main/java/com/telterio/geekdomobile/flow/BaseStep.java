package com.telterio.geekdomobile.flow;

import android.content.Context;

/**
 * One installer step. States: 0 started, 1 running (new description), 2 succeeded,
 * 3 succeeded as the last step, 4 failed. Each change goes to the listener.
 */
public abstract class BaseStep implements StepNotifier {

	final Context context;
	private final StepListener listener;

	/** the row text without progress */
	final String title;
	private String description;
	private int state;

	BaseStep(Context context, StepListener listener, int titleId) {
		this.context = context;
		this.listener = listener;
		title = context.getString(titleId);
		description = title;
	}

	public String getDescription() {
		return description;
	}

	public int getState() {
		return state;
	}

	/** Does the work on the calling thread; true on success. */
	abstract boolean execute();

	/** Reports 0, runs the step, then reports 2 (3 when last) or 4. */
	final void run(boolean last) {
		setState(0, title);
		boolean ok;
		try {
			ok = execute();
		} catch (RuntimeException e) {
			// fail the step rather than leave its row running
			e.printStackTrace();
			ok = false;
		}
		setState(ok ? (last ? 3 : 2) : 4, title);
	}

	final void setState(int state, String description) {
		this.state = state;
		this.description = description;
		listener.onStateChanged(this);
	}
}
