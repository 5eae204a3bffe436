package com.telterio.geekdomobile.flow;

/** Told of every state change of an installer step, on the step's thread. */
public interface StepListener {

	public void onStateChanged(StepNotifier notifier);

}
