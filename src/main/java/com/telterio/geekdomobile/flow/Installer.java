package com.telterio.geekdomobile.flow;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the flash steps one at a time, each on its own thread. It does not advance by itself:
 * the caller calls executeNext once a step reports state 2.
 */
public final class Installer {

	private final List<BaseStep> steps = new ArrayList<BaseStep>();

	/** index of the current step */
	private int current;

	public Installer(Context context, StepListener listener, String romPath) {
		steps.add(new SolutionStep(context, listener));
		steps.add(new ToolsStep(context, listener));
		steps.add(new FlashStep(context, listener, romPath));
	}

	/** Starts the current step off the main thread. */
	public synchronized void executeCurrent() {
		if (current >= steps.size()) {
			return;
		}
		final BaseStep step = steps.get(current);
		final boolean last = current == steps.size() - 1;
		new Thread("Installer-" + current) {
			@Override
			public void run() {
				step.run(last);
			}
		}.start();
	}

	/** Moves to the next step and starts it; false when none is left. */
	public synchronized boolean executeNext() {
		if (current + 1 >= steps.size()) {
			return false;
		}
		current++;
		executeCurrent();
		return true;
	}

	/** Forgets the steps; executeNext then returns false. */
	public synchronized void clear() {
		steps.clear();
	}

	/** Index of the current step; 1001 plus it is the feedback error code. */
	public synchronized int getMode() {
		return current;
	}
}
