/*
 * Applies ROM list load results on the handler's thread, keyed by message code. Code 2 replaces
 * the list with the fetched page or shows the empty view, code 3 appends another page, codes 1 and
 * 0 report network loss and timeout, and code 4 redraws rows. For codes 1 and 0, arg1 1 keeps the
 * current list, shows a toast and drops the loading footer; any other arg1 flips to the
 * full-screen error view.
 */
package com.telterio.geekdomobile;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.adapter.RomListAdapter;
import com.telterio.geekdomobile.util.DebugLog;

final class RomListHandler extends Handler {
	final RomListFragment fragment;

	RomListHandler(final RomListFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 2:
			DebugLog.verbose("-- in mRomListHanler handler_msg-update_romlist");
			// roms is cleared before copying, so a repeated first-page load does not duplicate
			// rows.
			fragment.roms.clear();
			fragment.viewFlipper.setDisplayedChild(fragment.VIEW_LIST);
			if (fragment.fetchedRoms != null && fragment.fetchedRoms.size() > 0) {
				fragment.roms.addAll(fragment.fetchedRoms);
				// Fewer than 10 rows means the first page was not full, for example 7, so no later
				// page exists and the footer goes; removal errors are only logged.
				if (fragment.roms.size() < 10) {
					try {
						fragment.listView
								.removeFooterView(fragment.loadingFooter);
					} catch (Exception e) {
						Log.d("", "---example---- removeFooterView");
					}
				}
				// Each first-page load builds a fresh adapter over roms and hands it
				// attachedListener.
				fragment.adapter = new RomListAdapter(fragment.context,
						fragment.roms);
				fragment.listView.setAdapter(fragment.adapter);
				fragment.adapter
						.setListener(fragment.attachedListener);
				fragment.adapter.notifyDataSetChanged();
				break;
			}
			// Reached only when fetchedRoms is null or empty, because the filled branch breaks
			// above.
			fragment.viewFlipper.setDisplayedChild(fragment.VIEW_EMPTY);
			break;
		case 1:
			if (msg.arg1 == 1) {
				Toast.makeText(
						fragment.context,
						fragment.context.getResources().getString(
								R.string.tip_network_disable),
						Toast.LENGTH_SHORT).show();
				if (fragment.listView != null
						&& fragment.listView.getFooterViewsCount() > 0
						&& fragment.loadingFooter != null) {
					fragment.listView.removeFooterView(fragment.loadingFooter);
				}
			} else {
				fragment.viewFlipper
						.setDisplayedChild(fragment.VIEW_NETWORK_ERROR);
			}
			break;

		case 0:
			if (msg.arg1 == 1) {
				Toast.makeText(
						fragment.context,
						fragment.context.getResources().getString(
								R.string.tip_connect_timeout),
						Toast.LENGTH_SHORT).show();
				if (fragment.listView != null
						&& fragment.listView.getFooterViewsCount() > 0
						&& fragment.loadingFooter != null) {
					fragment.listView.removeFooterView(fragment.loadingFooter);
				}
			} else {
				fragment.viewFlipper.setDisplayedChild(fragment.VIEW_TIMEOUT);
			}
			break;
		case 3:
			fragment.viewFlipper.setDisplayedChild(fragment.VIEW_LIST);
			// Appending needs the adapter from an earlier code 2; without one the fetched page is
			// not added, though the list view is still shown.
			if (fragment.adapter != null && fragment.fetchedRoms != null) {
				fragment.roms.addAll(fragment.fetchedRoms);
				// A short page, for example 4 rows, is the last one, so the footer is removed.
				if (fragment.fetchedRoms.size() < 10) {
					try {
						fragment.listView
								.removeFooterView(fragment.loadingFooter);
					} catch (Exception e) {
						Log.d("", "---example2---- removeFooterView");
					}
				}

				fragment.adapter.notifyDataSetChanged();
			}
			break;
		case 4:
			// Code 4 only redraws existing rows; RomListReceiver sends it for download status
			// changes.
			if (fragment.adapter != null)
				fragment.adapter.notifyDataSetChanged();
			break;
		}
	}
}
