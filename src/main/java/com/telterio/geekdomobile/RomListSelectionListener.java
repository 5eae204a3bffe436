/*
 * Implements RomSelectionListener with no methods of its own and only holds its RomListFragment;
 * the fragment creates it on attach and passes it to each list adapter.
 */
package com.telterio.geekdomobile;

final class RomListSelectionListener implements RomSelectionListener {
    final RomListFragment fragment;

    RomListSelectionListener(final RomListFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
