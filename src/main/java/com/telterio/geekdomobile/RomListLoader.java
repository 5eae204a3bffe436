package com.telterio.geekdomobile;

import android.os.Message;
import android.text.TextUtils;

import com.telterio.geekdomobile.download.RequestClient;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.IOException;

/**
 * Loads the rom list data in a background thread.
 */
final class RomListLoader extends Thread {
    /**
     * Fragment's self reference.
     */
    final RomListFragment fragment;
    
    /**
     * Target page number to fetch.
     */
    private int page = 1;
    
    /**
     * Whether the loader was started with a page number.
     */
    private boolean isRefresh = false;
    
    /**
     * Constructor
     * 
     * @param fragment Fragment reference
     */
    public RomListLoader(RomListFragment fragment) {
    	// Without a page number the loader fetches page 1 and reports as a first load, not a
    	// refresh.
    	super();
        this.fragment = fragment;
        isRefresh = false;
    }
    
    /**
     * Constructor for loading a given page.
     * 
     * @param fragment Fragment reference
     * @param pageNum Target page number to fetch.
     */
    public RomListLoader(RomListFragment fragment, int pageNum) {
    	super();
        this.fragment = fragment;
        isRefresh = true;
        page = pageNum;
    }

    /**
     * fetch rom list data from server
     */
    @Override
	public final void run() {
        // Messages to the handler: what 1 means no network, 0 means the fetch failed with
        // IOException, 2 means a first load finished and 3 means a refresh finished. arg1 is 1 for
        // a refresh.
        final boolean networkEnabled = DeviceUtil.isNetworkConnected(fragment.context);
        if (!networkEnabled) {
        	final Message message = new Message();
        	message.what = 1;
        	message.arg1 = isRefresh?1:0;// 1 marks a refresh
            // The loading state is reset before the message is posted, so it is already reset when
            // the handler handles it.
            fragment.loading = false;
            fragment.handler.sendMessage(message);
        	return;
        }
        try {
            String solutionId = RequestClient.fetchSolution(fragment.context, false).getProductId();
            if (!TextUtils.isEmpty(solutionId)) {
                DebugLog.verbose("productId = " + solutionId);
                String jsonStr = RequestClient.fetchRomList(page, solutionId);
                DebugLog.verbose("json str = " + jsonStr);
                fragment.fetchedRoms = RomListFragment.parseRomList(jsonStr);
            } else {
                DebugLog.verbose("productId is empty, there is not this productId");
                // An empty product id clears the current list instead of keeping old data. A
                // success message is still sent below.
                fragment.fetchedRoms.clear();
            }
        } catch (IOException e) {
            DebugLog.verbose("LoadRomListData IOException");
            Message message = new Message();
            message.what = 0;
            message.arg1 = isRefresh?1:0;// 1 marks a refresh
            fragment.loading = false;
            fragment.handler.sendMessage(message);
            e.printStackTrace();
            return;
        }
        // Only a refresh resets the loading state on success.
        if (isRefresh) {
            fragment.loading = false;
            fragment.handler.sendEmptyMessage(3);
        } else {
            fragment.handler.sendEmptyMessage(2);
        }


    }
}
