/*
 * Callbacks that a download worker uses to report its progress percentage, a failure or
 * completion.
 */
package com.telterio.geekdomobile.download;

public interface DownloadListener {
    public void onProgress(int percent);
    public void onFailed();
    public void onComplete();
}
