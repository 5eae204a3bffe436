/*
 * Background runnable that fetches solution info, sets the fragment's ready flag when its support
 * value equals 2, then sends message 0 to the fragment's handler so the storage status refreshes.
 */
package com.telterio.geekdomobile;

import com.telterio.geekdomobile.download.RequestClient;
import com.telterio.geekdomobile.model.SolutionPrefs;

final class FlashStatusTask implements Runnable {
    final FlashFragment fragment;

    FlashStatusTask(final FlashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // The locally held prefs are the fallback: if the fetch throws, sp keeps this instance and
        // ready is still computed from it.
        SolutionPrefs sp = SolutionPrefs.getInstance(fragment.context);
        try {
            sp = RequestClient.fetchSolution(fragment.context, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        fragment.ready = sp.getSupport() == 2;
        fragment.handler.sendEmptyMessage(0);
    }
}
