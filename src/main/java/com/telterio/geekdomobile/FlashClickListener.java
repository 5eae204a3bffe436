/*
 * Click listener that starts ROM selection through FlashFragment.startChooseRom, whichever view
 * was clicked.
 */
package com.telterio.geekdomobile;

import android.view.View;

final class FlashClickListener implements View.OnClickListener {
    final FlashFragment fragment;

    FlashClickListener(final FlashFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
	public final void onClick(View v) {
        FlashFragment.startChooseRom(fragment);
    }
}
