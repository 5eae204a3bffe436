/*
 * Runs one download off the calling thread. A UrlProvider set on the owner replaces the URL given
 * at start, and a null or empty URL reports failure without touching the network.
 */
package com.telterio.geekdomobile.download;

final class DownloadThread extends Thread {
    private final String url;

    final DownloadTask owner;

    DownloadThread(DownloadTask owner_, String url_) {
        owner = owner_;
        url = url_;
    }

    @Override
    public void run() {
        String url_ = url;
        if (null != owner.urlProvider) {
            url_ = owner.urlProvider.getUrl();
        }
        if (null == url_ || 0 == url_.length()) {
            owner.onFailed();
        } else {
            owner.worker.download(url_, owner.file);
        }
    }
}
