/*
 * Supplies the download URL at run time, in place of the one passed to DownloadTask.start.
 */
package com.telterio.geekdomobile.download;

public interface UrlProvider {
    public String getUrl();

}
