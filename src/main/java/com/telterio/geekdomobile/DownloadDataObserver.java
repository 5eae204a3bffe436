/*
 * Data set observer that, on every change, has DownloadsFragment decide again whether to show its
 * list or its empty view.
 */
package com.telterio.geekdomobile;

import android.database.DataSetObserver;

import com.telterio.geekdomobile.util.DebugLog;

final class DownloadDataObserver extends DataSetObserver {
    final DownloadsFragment fragment;

    DownloadDataObserver(final DownloadsFragment fragment) {
        super();
        this.fragment = fragment;
    }

	@Override
    public final void onChanged() {
        super.onChanged();
        DebugLog.verbose("DownloadDataSetObserver onChange");
        DownloadsFragment.showListOrEmptyView(fragment);
    }
}
