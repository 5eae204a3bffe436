/*
 * Builds the download list's context menu with two entries in group 0. Item id 1 deletes one
 * download and item id 3 deletes all of them; these ids are what a menu-selection handler
 * receives.
 */
package com.telterio.geekdomobile;

import android.view.ContextMenu;
import android.view.View;

import com.telterio.flashmachine.R;

final class DownloadsMenuListener implements View.OnCreateContextMenuListener {
    final DownloadsFragment fragment;

    DownloadsMenuListener(final DownloadsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 1, 0, R.string.menu_download_deleted);
        menu.add(0, 3, 0, R.string.menu_download_deleted_all);
    }
}
