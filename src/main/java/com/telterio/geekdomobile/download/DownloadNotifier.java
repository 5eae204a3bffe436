/*
 * Keeps the state of one download notification and redraws it through the notification manager.
 * Callers change fields with setProgress and setTitle, or with showStart, showComplete and
 * showFailed. Each of those three ends by calling show, which builds a new Notification from the
 * current fields and posts it under the given id, so it replaces the previous one. An instance is
 * meant to go through start, then progress updates, then complete or failed, because each later
 * step overwrites the icon, text, flags and click action left by the one before.
 */
package com.telterio.geekdomobile.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.File;

public final class DownloadNotifier {
    private int icon;

    private String title;
    private String statusText;

    /**
     * Notification flag bits copied into every Notification that show builds; they change only
     * through setFlag.
     */
    private int flags;
    private PendingIntent activeIntent;
    private PendingIntent emptyIntent;
    private PendingIntent openIntent;
    /**
     * Set once in the constructor, so every redraw shows the same timestamp instead of the time of
     * that redraw.
     */
    private long startTime;

    private int max;
    private int progress;

    private boolean finished;

    private NotificationManager manager;
    private Context context;

    public DownloadNotifier(Context context_, File file) {
        context = context_;
        manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        icon = android.R.drawable.stat_sys_download;
        max = 0;
        progress = 0;

        // Tapping the finished notification fires the install intent for the downloaded file;
        // NEW_TASK lets it start outside any existing task.
        Intent i = DeviceUtil.createInstallIntent(file);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent = PendingIntent
                .getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Click action used while the download runs; it holds an empty Intent instead of the
        // install one.
        emptyIntent = PendingIntent.getActivity(context, 0, new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT);

        finished = false;
        startTime = System.currentTimeMillis();
    }

    private void setFlag(int mask, boolean value) {
        if (value) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    public DownloadNotifier setProgress(int max_, int progress_) {
        max = max_;
        progress = progress_;

        // A zero max leaves statusText as it was, which is how showComplete and showFailed keep
        // their message. Otherwise, with max 200 and progress 37, the text is 37*100/200 = 18,
        // shown as "18%".
        if (0 != max) {
            statusText = (progress * 100 / max) + "%";
        }

        return this;
    }

    public DownloadNotifier setTitle(String title_) {
        title = title_;

        return this;
    }

    public void showStart(int id) {
        finished = false;
        activeIntent = emptyIntent;
        // Sets statusText to "0%". Because progress is 0, show draws the bar as indeterminate.
        setProgress(100, 0);
        setFlag(Notification.FLAG_ONGOING_EVENT, true);
        show(id);
    }

    public void showComplete(int id) {
        String status = context.getString(R.string.download_complete);

        finished = true;
        icon = android.R.drawable.stat_sys_download_done;
        statusText = status;

        // This runs after statusText is set, and its zero max keeps the message; setProgress(100,
        // 0) here would overwrite it with "0%".
        setProgress(0, 0);
        setFlag(Notification.FLAG_ONGOING_EVENT, false);
        activeIntent = openIntent;
        show(id);
    }

    public void showFailed(int id) {
        finished = true;

        icon = android.R.drawable.stat_sys_download_done;
        statusText = context.getString(R.string.download_failed);

        setProgress(0, 0);
        setFlag(Notification.FLAG_ONGOING_EVENT, false);
        setFlag(Notification.FLAG_AUTO_CANCEL, true);
        show(id);

    }

    public void show(int id) {
        Notification n = new Notification();
        n.icon = icon;
        n.tickerText = title;

        n.contentIntent = activeIntent;
        n.flags = flags;
        n.when = startTime;

        RemoteViews content = new RemoteViews(context.getPackageName(),
                R.layout.notification_download);
        content.setTextViewText(R.id.title, title);
        content.setTextViewText(R.id.percent, statusText);
        content.setImageViewResource(R.id.icon, icon);
        // The last argument makes the bar indeterminate while progress is 0, so a download that
        // has not reported yet shows motion instead of an empty bar.
        content.setProgressBar(R.id.progress, max, progress, progress == 0);

        if (finished) {
            content.setViewVisibility(R.id.progress, View.GONE);
        }

        n.contentView = content;

        manager.notify(id, n);
    }
}
