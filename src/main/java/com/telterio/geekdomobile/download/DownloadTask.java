/*
 * Ties one download to its notification. start launches a DownloadThread that runs the worker, and
 * the worker reports back through the DownloadListener methods here, which update the notifier
 * under this task's notification id. The running flag blocks a second start until onFailed or
 * onComplete clears it. finished becomes true only on completion, which also opens
 * DownloadCompleteActivity with the title and the file's absolute path.
 */
package com.telterio.geekdomobile.download;

import android.content.Context;
import android.content.Intent;

import com.telterio.geekdomobile.activity.DownloadCompleteActivity;

import java.io.File;

public final class DownloadTask implements DownloadListener {
    DownloadWorker worker;
    DownloadNotifier notifier;
    private Context context;

    private String title;
    File file;
    int notificationId;

    UrlProvider urlProvider;

    private boolean running;
    private boolean finished;

    public DownloadTask(Context context, int notificationId, File file,
            String title) {
        this.context = context;
        this.notificationId = notificationId;
        this.file = file;
        this.title = title;

        worker = new DownloadWorker();
        worker.setListener(this);

        notifier = new DownloadNotifier(this.context, file);

        running = false;
        finished = false;
    }

    @Override
    public void onProgress(int percent) {
        // The worker sends a percentage, so max is fixed at 100 and the value is used as it comes.
        notifier.setProgress(100, percent).show(notificationId);
    }

    public void setUrlProvider(UrlProvider urlProvider) {
        this.urlProvider = urlProvider;
    }

    public void start(String url) {
        if (running) {
            return;
        }

        running = true;
        finished = false;

        // The thread starts before the start notification is posted, and the listener callbacks
        // then run on that thread, not on the caller's.
        new DownloadThread(this, url).start();
        notifier.setTitle(title).showStart(notificationId);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onFailed() {
        notifier.showFailed(notificationId);
        running = false;
    }

    @Override
    public void onComplete() {
        notifier.showComplete(notificationId);
        running = false;
        finished = true;

        Intent i = new Intent(context, DownloadCompleteActivity.class);
        i.putExtra("title", title);
        i.putExtra("file", file.getAbsolutePath());
        context.startActivity(i);
    }
}
