/*
 * Shows device model, build, Android version, root state, battery and storage, and enables the
 * flash button only when the network is connected and external storage is mounted. onCreateView
 * caches the views that onActivityCreated then fills: it sets the build fields, registers the
 * battery/connectivity and media receivers, draws phone storage once, runs refreshStorageStatus
 * and starts storageRefresher on a new thread. The receivers, task and handler are helper classes
 * handed this fragment. onDestroy unregisters both receivers, so it depends on onActivityCreated
 * having registered them.
 */
package com.telterio.geekdomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.activity.ChooseRomActivity;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.File;

public class FlashFragment extends Fragment {

    private TextView titleText;
    private TextView firmwareText;
    private TextView androidText;
    TextView batteryText;
    private TextView rootedText;
    private RelativeLayout phoneStorage;
    private RelativeLayout sdStorage;
    private TextView errorText;
    private Button flashButton;
	Context context;
    /**
     * refreshStorageStatus returns its result instead of writing this field, which shares its
     * name.
     */
    boolean ready;
    
    private BroadcastReceiver batteryReceiver = new BatteryReceiver(FlashFragment.this);
    private BroadcastReceiver mediaReceiver = new FlashReceiver(FlashFragment.this);

    Runnable storageRefresher = new FlashStatusTask(FlashFragment.this);
    Handler handler = new FlashHandler(FlashFragment.this);
    
    /**
     * Reads block counts for the filesystem holding path and packs a percent used plus formatted
     * used, available and total sizes.
     */
    private StorageInfo getStorageInfo(File path) {
        StatFs dataFs = new StatFs(path.getPath());
        long dataSize = dataFs.getBlockSize();
        long dataAvailable = dataFs.getAvailableBlocks();
        long dataCount = dataFs.getBlockCount();
        long dataUsed = dataCount - dataAvailable;
        // 100L forces long arithmetic before dividing, so rounding happens once: 1000 blocks with
        // 250 free gives 750 used and progress 75. A block count of 0 would throw
        // ArithmeticException.
        int progress = (int) (100L * dataUsed / dataCount);
        // Sizes are block counts times block size, in bytes, before formatting.
        String used = DeviceUtil.formatSize(dataUsed * dataSize);
        String available = DeviceUtil.formatSize(dataAvailable * dataSize);
        String count = DeviceUtil.formatSize(dataCount * dataSize);
        return new StorageInfo(this, progress, used, available, count);
    }

    /**
     * Uses the context cached in onCreateView.
     */
    static void startChooseRom(FlashFragment fragment) {
        fragment.context.startActivity(new Intent(fragment.context, ChooseRomActivity.class));
    }
    
    final boolean refreshStorageStatus() {
        // Local that shadows the field; starts true and is cleared by either failed check.
        boolean ready = true;
        // determine disable/enable, then set
        
        // network?
        if (!DeviceUtil.isNetworkConnected(context)) {
        	ready = false;
            errorText.setText(R.string.can_not_flash_no_network);
        }
        
        // current media?
        else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	ready = false;
            errorText.setText(R.string.can_not_flash_no_sd);
        }
        
        if (ready) {
        	errorText.setVisibility(View.GONE);
        } else {
        	errorText.setVisibility(View.VISIBLE);
        }
        
		flashButton.setFocusable(ready);
        flashButton.setEnabled(ready);
        
        // refresh media
        File mediaDir = Environment.getExternalStorageDirectory();
        
        ProgressBar storageProgress = (ProgressBar) sdStorage.findViewById(R.id.sd_storage_progress);
        TextView storageStats = (TextView) sdStorage.findViewById(R.id.sd_storage_stats);
        TextView noMedia = (TextView) sdStorage.findViewById(R.id.no_media);
        if (storageProgress != null && storageStats != null) {
            // Mount state is read again here, so the indicator is drawn even when the network
            // check already failed.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                storageProgress.setVisibility(View.GONE);
                storageStats.setVisibility(View.GONE);
                noMedia.setVisibility(View.VISIBLE);
            } else {
                storageProgress.setVisibility(View.VISIBLE);
                storageStats.setVisibility(View.VISIBLE);
                noMedia.setVisibility(View.GONE);

                StorageInfo mediaInfo = getStorageInfo(mediaDir);
                storageProgress.setProgress(mediaInfo.progress);
                // The available size is computed but only used and total are shown.
                storageStats
                        .setText(context.getString(R.string.storage_stats, mediaInfo.used, mediaInfo.total));
            }
        } else {
            Log.e("FlashFragment", "Storage Indicator format is wrong!");
        }
        // True only when both checks passed.
        return ready;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d("FlashFragment", "----- onCreateView");
    	context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_flash, container, false);
        titleText = (TextView) rootView.findViewById(R.id.flash_title);
        titleText.setText(Build.MODEL);
        firmwareText = (TextView) rootView.findViewById(R.id.firmware_version);
        androidText = (TextView) rootView.findViewById(R.id.android_version);
        batteryText = (TextView) rootView.findViewById(R.id.battery);
        rootedText = (TextView) rootView.findViewById(R.id.rooted);
        phoneStorage = (RelativeLayout) rootView.findViewById(R.id.phone_storage_indicator);
        sdStorage = (RelativeLayout) rootView.findViewById(R.id.sd_storage_indicator);
        errorText = (TextView) rootView.findViewById(R.id.error_text);
        flashButton = (Button) rootView.findViewById(R.id.btn_custom_flash);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Show the basic info first
        firmwareText.setText(Build.DISPLAY);
        androidText.setText(Build.VERSION.RELEASE);
        // Reads the static flag that GeekdoMain sets in its onCreate.
        rootedText.setText(GeekdoMain.rooted ? R.string.root_yes : R.string.root_no);
        
        // Register receiver
        // battery info, connectivity changes
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering.
        context.registerReceiver(batteryReceiver, batteryFilter);
        
        // mount states
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media intents carry a file: URI; without this scheme the filter matches none of them.
        mediaFilter.addDataScheme("file");
        context.registerReceiver(mediaReceiver, mediaFilter);
        
        // phone storage
        File dataDir = Environment.getDataDirectory();
        
        ProgressBar dataProgress = (ProgressBar) phoneStorage.findViewById(R.id.phone_storage_progress);
        TextView dataStats = (TextView) phoneStorage.findViewById(R.id.phone_storage_stats);
        // Phone storage is drawn only here and is not redrawn by refreshStorageStatus.
        if (dataProgress != null && dataStats != null) {
            StorageInfo dataInfo = getStorageInfo(dataDir);
            dataProgress.setProgress(dataInfo.progress);
            dataStats.setText(context.getString(R.string.storage_stats, dataInfo.used, dataInfo.total));
        } else {
            Log.e("FlashFragment", "Storage Indicator format is wrong!");
        }
        
        flashButton.setOnClickListener(new FlashClickListener(this));
        
        // Begin refresh
        refreshStorageStatus();
        // The first refresh runs synchronously just above; later refreshes come from
        // storageRefresher on this background thread.
        new Thread(storageRefresher).start();
    }

    @Override
    public void onDestroy() {
    	// unregister
    	context.unregisterReceiver(batteryReceiver);
    	// Both receivers are registered in onActivityCreated, and these calls must stay paired with that.
    	context.unregisterReceiver(mediaReceiver);
    	super.onDestroy();
    }
}
