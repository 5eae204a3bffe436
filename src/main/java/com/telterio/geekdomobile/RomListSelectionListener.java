package com.telterio.geekdomobile;

final class RomListSelectionListener implements Tagged {
    final RomListFragment fragment;

    RomListSelectionListener(final RomListFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
