package com.telterio.geekdomobile.flow;

/** What a step hands to its StepListener; every one is a BaseStep. */
public interface StepNotifier {
}
