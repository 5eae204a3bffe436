/*
 * Loads one screenshot in the background. It reads the bytes from the ROM's ScreenshotCache when
 * present, and otherwise downloads them and saves them there. It then decodes a bitmap, stores it
 * in bitmapCache under its URL and posts message 0 so the gallery redraws.
 */
package com.telterio.geekdomobile.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.telterio.geekdomobile.download.RequestClient;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.ScreenshotCache;

final class ScreenshotLoadTask extends AsyncTask {
    ScreenshotLoadTask(RomDetailsActivity activity) {
        this.activity = activity;
    }

    /**
     * Any exception is printed, and the method returns whatever bitmap was decoded by then,
     * possibly null. Message 0 is not sent in that case.
     */
    private Bitmap loadScreenshot(String urls[]) {
        Bitmap bitmap = null;
        try {
            // Only the first entry of the URL array is used.
            String url = urls[0];
            ScreenshotCache screenshotcache = new ScreenshotCache(activity.romInfo.getRomId(), false);
            boolean inCache = screenshotcache.exists(url);
            DebugLog.verbose("Screenshot isExists = " + inCache);
            if (!inCache) {
                byte[] downloaded = RequestClient.downloadScreenShot(url);
                bitmap = BitmapFactory.decodeByteArray(downloaded, 0, downloaded.length);
                // The bitmap goes into memory before the file is saved. A failed save therefore
                // keeps it cached but skips the redraw message.
                activity.bitmapCache.put(url, bitmap);
                screenshotcache.saveFile(url, downloaded);
            }else {
                byte cached[] = screenshotcache.loadFile(url);
                bitmap = BitmapFactory.decodeByteArray(cached, 0, cached.length);
                activity.bitmapCache.put(url, bitmap);
            }
            activity.handler.sendEmptyMessage(0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return bitmap;
    }

    protected final Object doInBackground(Object params[]) {
        return loadScreenshot((String[]) params);
    }

    protected final void onCancelled() {
        super.onCancelled();
    }

    final RomDetailsActivity activity;

}
