/*
 * Supplies the four pages of the main pager: flash, rom list, downloads and misc, at positions 0
 * to 3. The DownloadsFragment is created once in the constructor. That same instance is returned
 * for page 2 and set as the rom list fragment's selection listener, so both pages refer to one
 * downloads fragment.
 */
package com.telterio.geekdomobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.telterio.geekdomobile.DownloadsFragment;
import com.telterio.geekdomobile.FlashFragment;
import com.telterio.geekdomobile.MiscFragment;
import com.telterio.geekdomobile.RomListFragment;

/**
 * Adapter for main pager
 */
public final class MainPagerAdapter extends FragmentPagerAdapter {
    
    /**
     * context
     */
    Context context;
    
    /**
     * Connection point between download fragment and rom list fragment.
     */
    DownloadsFragment downloadsFragment;
    
    /**
     * Constructor
     */
    public MainPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity.getSupportFragmentManager());
        this.context = fragmentActivity;
        downloadsFragment = new DownloadsFragment();
    }

    @Override
    public final Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new FlashFragment();
                break;
            case 1:
                // A new rom list fragment is created on each call, and the shared
                // downloadsFragment is attached as its listener.
                RomListFragment romListFragment = new RomListFragment();
                romListFragment.setSelectionListener(downloadsFragment);
                fragment = romListFragment;
                break;
            case 2:
                fragment = downloadsFragment;
                break;
            case 3:
                fragment = new MiscFragment();
                break;
        }
        // Positions outside 0 to 3 return null. getCount keeps the pager within 4 pages.
        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

}
