/*
 * Broadcast receiver for RomListFragment. On a connectivity change with a network up, it starts a
 * new first-page load; on any of four download status actions, it sends message code 4 so
 * RomListHandler redraws the rows without reloading.
 */
package com.telterio.geekdomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.DeviceUtil;

final class RomListReceiver extends BroadcastReceiver {
    final RomListFragment fragment;

    RomListReceiver(final RomListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DebugLog.verbose((new StringBuilder()).append("mDownloadStatusChanged in RomListFragment onReceive action = ").append(intent.getAction()).toString());
        // This string is the value of ConnectivityManager.CONNECTIVITY_ACTION; losing the network
        // triggers nothing here.
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") && DeviceUtil.isNetworkConnected(fragment.context))
        {
            DebugLog.verbose("omListFragment network has been open");
            new RomListLoader(fragment).start();
        }
        // These four actions match those registered in RomListFragment.onActivityCreated, and a
        // broadcast can match at most one of the two checks.
        if (intent.getAction().equals("intent_download_CANCEL") || intent.getAction().equals("intent_download_PAUSE") || intent.getAction().equals("intent_download_COMPLETE") 
        		|| intent.getAction().equals("intent_download_ING"))
        {
            DebugLog.verbose("RomListFragment download receiver");
            fragment.handler.sendEmptyMessage(4);
        }
    }
}
