/*
 * Streams an HTTP resource into a file and reports the outcome to its listener. download runs on
 * the calling thread: it rejects non-200 responses and those without a positive Content-Length,
 * deletes any existing file, then copies in 1 KB chunks and reports progress at most once every
 * two seconds. cancel sets a flag that is checked before each read.
 */
package com.telterio.geekdomobile.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadWorker {
    private static final int MIN_NOTIFY_PERIOD = 2000;

    private boolean cancelled = false;
    private DownloadListener listener;

    private int state = 2;

    // status: 0 = complete, 1 = cancelled, 2 and above = failed
    private void finish(int status) {
        state = 2;

        if (null != listener) {
            // Status 1 fails both tests, so a cancelled download calls no listener method.
            if (status >= 2) {
                listener.onFailed();
            } else if (status == 0) {
                listener.onComplete();
            }
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void setListener(DownloadListener listener_) {
        listener = listener_;
    }

    public void download(String urlStr, File saveFile) {
        // Reset on each call, so a cancel left over from an earlier download does not stop this
        // one.
        cancelled = false;

        InputStream in = null;
        FileOutputStream out = null;

        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                finish(2);
                return;
            }

            int fileSize = connection.getContentLength();
            // An unknown length comes back as -1; rejecting it keeps the percentage division below
            // from dividing by zero.
            if (fileSize <= 0) {
                connection.disconnect();
                finish(2);
                return;
            }

            in = connection.getInputStream();

            if (saveFile.exists()) {
                saveFile.delete();
            }

            out = new FileOutputStream(saveFile);

            byte[] buffer = new byte[1024];

            int currentSize = 0;
            int readSize = 0;
            long lastNotificationTime = System.currentTimeMillis();
            while (!cancelled && (readSize = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, readSize);
                out.flush();

                currentSize += readSize;
                if ((System.currentTimeMillis() - lastNotificationTime) > MIN_NOTIFY_PERIOD) {
                    if (null != listener) {
                        // Widened to long before the multiply so large files do not overflow int:
                        // 30,000,000 bytes read of 60,000,000 gives 3,000,000,000 / 60,000,000 =
                        // 50.
                        listener.onProgress((int) ((long) currentSize * 100 / fileSize));
                    }
                    lastNotificationTime = System.currentTimeMillis();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            finish(2);
            return;
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }

        // This point is also reached after a normal end of stream, so only the flag decides
        // between cancel, which deletes the partial file, and completion.
        if (cancelled) {
            if (saveFile.exists()) {
                saveFile.delete();
            }
            finish(1);
            return;
        }

        finish(0);
    }
}
