/*
 * Shows one ROM's details screen: it starts from the ROM picked in the list, draws what it already
 * has, then loads the full details in the background and redraws. DetailsLoadThread parses the
 * JSON into romInfo and previewPaths, and handler message 1 then calls refreshDetails(true). That
 * call fills the text views, sets the download button from the status stored in RomDao, and builds
 * one indicator point per screenshot. Meanwhile each ScreenshotLoadTask puts its image into
 * bitmapCache and posts message 0 to refresh the gallery. DownloadStatusReceiver also posts
 * message 1 on download broadcasts, so the button follows the download. Tapping the button records
 * the ROM with STATUSES[4] and starts DownloadService.
 */
package com.telterio.geekdomobile.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.RomListFragment;
import com.telterio.geekdomobile.adapter.ScreenshotAdapter;
import com.telterio.geekdomobile.db.RomDao;
import com.telterio.geekdomobile.model.DownloadTask;
import com.telterio.geekdomobile.service.DownloadService;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.json.Json;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RomDetailsActivity extends Activity
    implements View.OnClickListener, AdapterView.OnItemClickListener,
        RatingBar.OnRatingBarChangeListener {
    
    /**
     * Static map from screenshot URL to decoded bitmap, plus the default_screenshot entry put in
     * by onCreate. Being static, it is shared by every instance of this activity;
     * ScreenshotLoadTask fills it and onDestroy clears it.
     */
    public static HashMap bitmapCache = new HashMap();
    /**
     * Registered in onCreate only when the network is connected, which is why onDestroy
     * unregisters it inside a try.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * DownloadStatusReceiver posts a redraw only while this is non-null, that is, after onCreate
     * has looked it up.
     */
    Button downloadButton;
    /**
     * Taken from RomListFragment.selectedRom. Its DownloadTask setters also hold parsed details:
     * the introduction through setLocalPath, the download count through setCreatedTime and the
     * screenshot count through setPausedTime.
     */
    DownloadTask romInfo;
    Gallery screenShotGallery;
    /**
     * Created in the constructor, so it exists before onCreate and before any background thread
     * posts to it.
     */
    Handler handler;
    LinearLayout pointLayout;
    ScreenshotAdapter screenShotAdapter;
    private RatingBar ratingBar;
    private TextView nameView;
    private ImageView testedIcon;
    private TextView downloadCountView;
    private TextView sizeView;
    private TextView authorView;
    private TextView versionView;
    private TextView dateView;
    private TextView descriptionView;
    private ViewFlipper flipper;
    /**
     * Screenshot URLs in JSON order. parseDetails fills this on the worker thread; refreshDetails
     * and ScreenshotAdapter read it on the UI thread.
     */
    List previewPaths;
    /**
     * One indicator ImageView per screenshot. refreshDetails(true) rebuilds these, and
     * GalleryPointsSelectListener recolours them on selection.
     */
    List pointViews;

    public RomDetailsActivity() {
        super();

        previewPaths = new ArrayList();
        pointViews = new ArrayList();
        handler = new RomDetailsHandler(this);
        downloadReceiver = new DownloadStatusReceiver(this);
    }

    // Reads the introduction, download count and screenshot paths from the details JSON
    final void parseDetails(String s) {
        // A null parse result skips all parsing and leaves romInfo and previewPaths as they were.
        JSONObject details = (JSONObject) Json.parse(s);
        if (details != null) {
            // A missing content or downloadnum key makes toString throw a NullPointerException,
            // caught below. This stops at that point, so the introduction can be set while the
            // download count is not.
            try {
                if ((JSONObject) details.get("introduce") != null)
                    romInfo.setLocalPath(((JSONObject) details.get("introduce")).get("content").toString());
                if ((JSONObject) details.get("rominfo") != null)
                    romInfo.setCreatedTime(Long.parseLong(((JSONObject) details.get("rominfo")).get("downloadnum").toString()));
            } catch (NullPointerException e) {
                DebugLog.verbose("parseDetails() intorduce is null");
            }

            JSONArray previewList = (JSONArray) details.get("previewList");
            if (previewList != null) {
                int size = previewList.size();
                // The count is saved before any path is read. If there are 5 entries and the third
                // has no filepath, the count stays 5 while previewPaths holds 2, and
                // refreshDetails draws 5 points but starts only 2 loads.
                romInfo.setPausedTime(size);
                try {
                    // Clearing first keeps the list from growing when details are parsed again.
                    previewPaths.clear();
                    for (int i = 0; i < size; i++) {
                        String filePath = ((JSONObject) previewList.get(i)).get("filepath").toString();
                        previewPaths.add(filePath);
                    }
                    return;
                } catch (Exception exception) {
                    DebugLog.verbose("exception in getRomInfoList() RomListFragment.java");
                }
            }
        }
    }

    /**
     * onCreate calls this with false, before the details arrive; handler message 1 calls it with
     * true. The true case rebuilds the points, starts screenshot tasks and sets a new gallery
     * adapter. Each download broadcast goes through message 1 as well, so it repeats that
     * screenshot work.
     */
    final void refreshDetails(boolean withScreenshots) {
        if (romInfo != null) {
            nameView.setText(romInfo.getRomName());
            // The recommend check comes first. For an integer count, 12 / 10 = 1 shows the
            // recommend icon, exactly 1 shows the tested icon, and a value such as 5 hides the
            // icon.
            if (romInfo.getRetryCount() / 10 > 0) {
                testedIcon.setVisibility(View.VISIBLE);
                testedIcon.setImageResource(R.drawable.ic_recommend);
            } else if (romInfo.getRetryCount() == 1) {
                testedIcon.setVisibility(View.VISIBLE);
                testedIcon.setImageResource(R.drawable.ic_tested);
            } else {
                testedIcon.setVisibility(View.GONE);
            }

            // The author line always shows the unknown-author text, whatever the ROM.
            authorView.setText(getResources().getString(R.string.rom_author, getResources().getString(R.string.rom_author_unknow)));
            versionView.setText(getResources().getString(R.string.rom_version, romInfo.getDownloadPath()));
            // getTotalSize is passed to DateFormat.format as milliseconds since the epoch and
            // shown as yy-MM-dd.
            dateView.setText(getResources().getString(R.string.rom_date, DateFormat.format("yy-MM-dd", romInfo.getTotalSize()).toString()));
            sizeView.setText(getResources().getString(R.string.rom_size, DeviceUtil.formatSize(romInfo.getDownloadedSize())));
            // getCreatedTime holds the download count that parseDetails took from downloadnum.
            downloadCountView.setText(getString(R.string.rom_downloadcounts, Long.valueOf(romInfo.getCreatedTime())));
            descriptionView.setText(romInfo.getLocalPath());

            // The button is first reset to the enabled download state. An empty status, or one
            // that matches none of the checks below, therefore leaves it downloadable.
            downloadButton.setText(R.string.btn_download);
            downloadButton.setEnabled(true);
            downloadButton.setClickable(true);
            downloadButton.setTextColor(Color.parseColor("#ffffff"));
            // STATUSES[0] and STATUSES[4] show downloading, STATUSES[1] shows downloaded and
            // STATUSES[2] shows paused. All three states disable the button and grey its text.
            String statusString = (new RomDao(this)).bind().queryStatus(romInfo.getRomId());
            RomDao.prepare();
            if (!TextUtils.isEmpty(statusString)) {
                if (statusString.equals(RomDao.STATUSES[0]) ||
                    statusString.equals(RomDao.STATUSES[4])) {
                    downloadButton.setText(R.string.btn_downloading);
                    downloadButton.setEnabled(false);
                    downloadButton.setClickable(false);
                    downloadButton.setTextColor(Color.parseColor("#cccccc"));
                } else if (statusString.equals(RomDao.STATUSES[1])) {
                    downloadButton.setText(R.string.btn_downloaded);
                    downloadButton.setEnabled(false);
                    downloadButton.setClickable(false);
                    downloadButton.setTextColor(Color.parseColor("#cccccc"));
                } else if (statusString.equals(RomDao.STATUSES[2])) {
                    downloadButton.setText(R.string.btn_paused);
                    downloadButton.setEnabled(false);
                    downloadButton.setClickable(false);
                    downloadButton.setTextColor(Color.parseColor("#cccccc"));
                }
            }
            // getProgress is divided by 20, so a value of 100 gives a rating of 5.0 and 50 gives
            // 2.5.
            ratingBar.setRating((float)romInfo.getProgress() / 20F);
            if(withScreenshots) {
                // The point count comes from the count saved by parseDetails, not from
                // previewPaths.size(), so the two can differ when a path failed to parse.
                int count = (int) romInfo.getPausedTime();
                DebugLog.verbose("count = " + count);
                pointLayout.removeAllViews();
                pointViews.clear();
                for(int i = 0; i < count; i++) {
                    ImageView imageview = new ImageView(this);
                    imageview.setBackgroundResource(R.drawable.ic_shotscreen_point_normal);
                    // The 9 px right margin spaces the points apart.
                    android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 9, 0);
                    imageview.setLayoutParams(params);
                    pointViews.add(imageview);
                    pointLayout.addView((View)pointViews.get(i));
                    ScreenshotLoadTask task = new ScreenshotLoadTask(this);
                    // A load starts only where a path exists at that index; points past the parsed
                    // paths get none.
                    if(i < previewPaths.size())
                        task.execute(new String[] {
                            (String) previewPaths.get(i)
                        });
                }
                // A new adapter over previewPaths replaces the old one on each call.
                screenShotAdapter = new ScreenshotAdapter(this, previewPaths);
                screenShotGallery.setAdapter(screenShotAdapter);
                // Starting at count / 2 centres the gallery: with 5 screenshots index 2 is
                // selected, and with 0 index 0 is selected.
                screenShotGallery.setSelection(count / 2);
                screenShotAdapter.notifyDataSetChanged();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * When offline, a tap only shows a toast. Otherwise a tap on the download button inserts or
     * updates the ROM's row with STATUSES[4], depending on whether a row exists, and then starts
     * DownloadService with the ROM id.
     */
    public void onClick(View view) {
        if (!DeviceUtil.isNetworkConnected(this))
            Toast.makeText(getApplicationContext(), com.telterio.flashmachine.R.string.tip_network_disable, Toast.LENGTH_SHORT).show();
        else
        if (view.getId() == com.telterio.flashmachine.R.id.btn_rom_details && romInfo != null) {
            RomDao romDao = (new RomDao(this)).bind();
            if (!romDao.existsRom(romInfo.getRomId())) {
                romDao.insertRom(romInfo.getRomId(), RomDao.STATUSES[4], romInfo.getRomName(), romInfo.getMd5(), romInfo.getDownloadedSize(), romInfo.getImageUrl(), romInfo.getRemark());
            } else {
                romDao.updateRom(romInfo.getRomId(), RomDao.STATUSES[4], romInfo.getRomName(), romInfo.getMd5(), romInfo.getDownloadedSize(), romInfo.getImageUrl(), romInfo.getRemark());
            }
            RomDao.prepare();
            // The explicit class sends the intent to DownloadService, which receives the action
            // string and the romId extra.
            Intent intent = new Intent("com.telterio.geekdomobile.DOWNLOAD_ROM");
            intent.putExtra("romId", romInfo.getRomId());
            intent.setClass(this, DownloadService.class);
            startService(intent);

        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // It has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // romInfo comes from a static field set by RomListFragment. refreshDetails and the
        // load-thread start both check it for null.
        romInfo = RomListFragment.selectedRom;
        setContentView(R.layout.rom_details_main);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), com.telterio.flashmachine.R.drawable.ic_default_rom_screenshot);
        // The default screenshot is decoded on each creation and stored under default_screenshot
        // in the shared cache.
        bitmapCache.put("default_screenshot", bitmap);
        LayoutInflater layoutInflater = getLayoutInflater();
        LinearLayout detailsLayout = (LinearLayout) layoutInflater.inflate(R.layout.rom_details, null);
        LinearLayout loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.romlist_loading_view, null);
        ((TextView) findViewById(R.id.rom_details_title)).setText(R.string.rom_details_title);
        flipper = (ViewFlipper) findViewById(R.id.game_viewFlipper);
        // Child 0 is the loading view and child 1 the details. The details are shown at once, and
        // this activity never switches to the loading view.
        flipper.addView(loadingLayout, 0);
        flipper.addView(detailsLayout, 1);
        flipper.setDisplayedChild(1);
        ratingBar = (RatingBar) detailsLayout.findViewById(R.id.appDetailRatingBar);
        // The same id is looked up above in the activity layout for the screen title, and here in
        // the inflated details layout for the ROM name.
        nameView = (TextView) detailsLayout.findViewById(R.id.rom_details_title);
        testedIcon = (ImageView) detailsLayout.findViewById(R.id.rom_test);
        downloadCountView = (TextView) detailsLayout.findViewById(R.id.rom_downloadcounts);
        sizeView = (TextView) detailsLayout.findViewById(R.id.rom_size);
        authorView = (TextView) detailsLayout.findViewById(R.id.rom_author);
        versionView = (TextView) detailsLayout.findViewById(R.id.rom_version);
        dateView = (TextView) detailsLayout.findViewById(R.id.rom_date);
        descriptionView = (TextView) detailsLayout.findViewById(R.id.rom_detail_description);
        // The button, gallery and point row are found in the activity layout, not in
        // detailsLayout.
        downloadButton = (Button) findViewById(R.id.btn_rom_details);
        downloadButton.setOnClickListener(this);
        screenShotGallery = (Gallery) findViewById(R.id.rom_screenShots);
        screenShotGallery.setOnItemClickListener(this);
        pointLayout = (LinearLayout) findViewById(R.id.rom_storeScreenShotPoint);
        screenShotGallery.setOnItemSelectedListener(new GalleryPointsSelectListener(this));
        // When offline, nothing is drawn, no details load and the receiver is not registered.
        if (!DeviceUtil.isNetworkConnected(this)) {
            Toast.makeText(getApplicationContext(), com.telterio.flashmachine.R.string.tip_network_disable, Toast.LENGTH_SHORT).show();
        } else {
            refreshDetails(false);
            if (romInfo != null && romInfo.getRomId() != null)
                (new DetailsLoadThread(this)).start();
            IntentFilter intentfilter = new IntentFilter();
            // DownloadStatusReceiver receives this connectivity action but ignores it.
            intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentfilter.addAction("intent_download_CANCEL");
            intentfilter.addAction("intent_download_ING");
            intentfilter.addAction("intent_download_COMPLETE");
            intentfilter.addAction("intent_download_PAUSE");
            registerReceiver(downloadReceiver, intentfilter);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        try {
            if (downloadReceiver != null)
                unregisterReceiver(downloadReceiver);
        }
        catch (Exception exception) { }
        // Clearing the static cache also drops screenshots held for any other instance of this
        // screen.
        if (bitmapCache != null)
            bitmapCache.clear();
    }

    public void onItemClick(AdapterView adapterview, View view, int position, long id) {
    }

    protected void onPause() {
        super.onPause();
    }

    public void onRatingChanged(RatingBar ratingbar, float rating, boolean fromUser) {
    }

    protected void onResume() {
        super.onResume();
    }


}
