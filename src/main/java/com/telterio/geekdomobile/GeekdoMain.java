/*
 * Main activity hosting four pages in a ViewPager with a bottom tab panel kept in step. onCreate
 * labels the tabs, opens the page from the "id" extra, stores the root check in a static flag,
 * holds a dim wake lock, resets downloads through RomDao and registers romObserver; onDestroy
 * releases the lock and the observer. Tapping a tab only moves the pager, and the pager's
 * onPageSelected callback updates the highlight through selectTab, which keeps currentTab.
 */
package com.telterio.geekdomobile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.adapter.MainPagerAdapter;
import com.telterio.geekdomobile.db.RomDao;
import com.telterio.geekdomobile.util.DeviceUtil;

public class GeekdoMain extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;
    private LinearLayout bottomPanel;
    private int currentTab;
    private MainPagerAdapter pagerAdapter;

    /**
     * Static so fragments can read it; false until onCreate stores the root check.
     */
    public static boolean rooted = false;
    private PowerManager.WakeLock wakeLock;

    Button downloadCountView;

    private Handler handler = new GeekdoMainHandler(this);

    /**
     * Built at field initialization with the handler above, so both exist before onCreate
     * registers it.
     */
    private GeekdoMainObserver romObserver = new GeekdoMainObserver(this, handler);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; any exception from release or unregister is ignored.
        try {
            // release the wakelock
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            // unregister contentObserver
            if (romObserver != null) {
                this.getContentResolver().unregisterContentObserver(romObserver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_geekdo_main);

        bottomPanel = (LinearLayout) findViewById(R.id.bottom_panel);
        // Children 0 to 3 get an icon and title; every child gets this activity as click listener.
        for (int i = 0, l = bottomPanel.getChildCount(); i < l; ++i) {
            View view = bottomPanel.getChildAt(i);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView title = (TextView) view.findViewById(R.id.title);
            switch (i) {
            case 0:
                icon.setImageResource(R.drawable.ic_flash);
                title.setText(R.string.flash);
                break;
            case 1:
                icon.setImageResource(R.drawable.ic_roms);
                title.setText(R.string.rom_market);
                break;
            case 2:
                icon.setImageResource(R.drawable.ic_downloads);
                title.setText(R.string.downloads);
                break;
            case 3:
                icon.setImageResource(R.drawable.ic_others);
                title.setText(R.string.others);
                break;
            }
            view.setOnClickListener(this);
        }
        viewPager = (ViewPager) findViewById(R.id.content);
        viewPager.setOnPageChangeListener(this);
        // A limit of 3 keeps the fragments of all four pages alive and not destroyed as the user
        // moves between them.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new MainPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        // default: Flash
        currentTab = getIntent().getIntExtra("id", 0);
        // With no extra this is 0; selectTab then only highlights, since currentTab already equals
        // the position.
        viewPager.setCurrentItem(currentTab);
        selectTab(currentTab);

        // root or not
        rooted = DeviceUtil.makeSourceExecutable(this);

        // wake lock, released in onDestroy
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM keeps the screen on at least dimmed; ON_AFTER_RELEASE restarts the screen
        // timeout when the lock is released.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "GeekdoMain");
        wakeLock.acquire();

        // Page 2 downloads
        RelativeLayout downloadTab = (RelativeLayout) findViewById(R.id.btn_download);
        downloadCountView = (Button) downloadTab.findViewById(R.id.tab_downloadingCounts);

        // Called on every onCreate, before the observer is registered.
        RomDao romDao = new RomDao(this).bind();
        romDao.pauseActive();
        RomDao.prepare();

        // register contentObserver
        this.getContentResolver().registerContentObserver(RomDao.CONTENT_URI, true, romObserver);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.btn_flash:
        case R.id.btn_rom_market:
        case R.id.btn_download:
        case R.id.btn_others:
            // Stays -1 only for an id the outer cases excluded, so every path here sets 0 to 3.
            int index = -1;
            switch (id) {
            case R.id.btn_flash:
                index = 0;
                break;
            case R.id.btn_rom_market:
                index = 1;
                break;
            case R.id.btn_download:
                index = 2;
                break;
            case R.id.btn_others:
                index = 3;
                break;
            }
            // The tab highlight is not changed here; onPageSelected calls selectTab.
            viewPager.setCurrentItem(index);
            break;
        default:
            break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    private void selectTab(int position) {
        // Example: currentTab 0 and position 2 clears tab 0, stores 2 and highlights tab 2.
        if (currentTab == position) {
            bottomPanel.getChildAt(position).setSelected(true);
        } else {
            bottomPanel.getChildAt(currentTab).setSelected(false);
            currentTab = position;
            bottomPanel.getChildAt(currentTab).setSelected(true);
        }
    }
}
