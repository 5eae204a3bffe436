/*
 * Downloads ROM zip files by id into the rom folder on external storage, resuming from the byte
 * count stored through RomDao and saving progress and status back through it. Ids wait in the
 * static queue; startQueuedDownloads moves up to two at a time into the in-progress list and
 * starts a DownloadThread for each. updateFromProvider keeps at most one UpdateThread running and
 * records newer requests in updatePending. Results reach the app as numbered handler messages and
 * as pause or complete broadcasts, and the running status written before a thread starts is what
 * keeps its read loop going.
 */
package com.telterio.geekdomobile.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.http.conn.ConnectTimeoutException;

import com.telterio.geekdomobile.db.RomDao;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.DeviceUtil;

public class DownloadService extends Service {

	/**
	 * Static, so both lists are shared by every instance and every thread; onCreate empties them.
	 */
	static public LinkedList mDownloadQueue = new LinkedList();
	static public LinkedList mDownloadsInProgress = new LinkedList();

	Handler handler = new DownloadHandler(this);
	boolean updatePending;
	UpdateThread updateThread;

	final void updateFromProvider() {
		synchronized (this) {
			// The flag is set even when a thread already exists, so a request that arrives while
			// it runs is recorded instead of starting a second thread.
			this.updatePending = true;
			if (this.updateThread == null) {
				DebugLog.verbose("DwonloadService read updateFromProvider start UpdateThread()");
				this.updateThread = new UpdateThread(this);
				this.updateThread.start();
			}
			return;
		}
	}

	// Called under the lock: this update thread is gone, so a later update starts a new one.
	final void finishUpdate() {
		updateThread = null;
	}

	// Called under the lock: the pending request is taken.
	final void prepareUpdate() {
		updatePending = false;
	}

	final void downloadFile(String romId) {
		DebugLog.verbose("DwonloadService read downloadFile romId = " + romId);
		RomDao romDao = new RomDao(this).bind();
		Cursor cursor = romDao.queryRom(romId);
		// A null cursor ends the call at once; an empty cursor is only closed, and the network is
		// not touched in either case.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String urlStr = cursor.getString(cursor.getColumnIndexOrThrow("rom_download_path"));
			String md5 = cursor.getString(cursor.getColumnIndexOrThrow("rom_md5"));
			String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
			long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("rom_total_size"));
			long downloadedSize = cursor.getLong(cursor.getColumnIndexOrThrow("rom_downloaded_size"));
			cursor.close();
			String romPath = Environment.getExternalStorageDirectory() + "/Telterio/Geekdo/rom/" + romId + ".zip";
			RandomAccessFile file = null;
			InputStream stream = null;
			try {
				File romDir = new File(Environment.getExternalStorageDirectory() + "/Telterio/Geekdo/rom/");
				if (!romDir.exists()) {
					romDir.mkdirs();
				}
				DebugLog.verbose("DownloadService romId = " + romId + ",  \nurlStr = " + urlStr);
				HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
				// resume from the bytes already on disk
				connection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
				connection.connect();
				int responseCode = connection.getResponseCode();
				DebugLog.verbose("DownloadService responseCode = " + responseCode);
				if (responseCode != 200 && responseCode != 206) {
					return;
				}
				// 200 means the server ignored the range and sends the whole file from its start.
				if (responseCode == 200) {
					downloadedSize = 0L;
				}
				int contentLength = connection.getContentLength();
				// Only a fresh download takes contentLength as the total and stores it; on a 206
				// resume contentLength covers just the remaining part, so the stored total is
				// kept.
				if (downloadedSize == 0L && contentLength > 1) {
					Message message = new Message();
					message.what = 7;
					message.obj = romId;
					handler.sendMessage(message);
					totalSize = contentLength;
					romDao.updateTotalSize(romId, totalSize);
				}
				DebugLog.verbose("DownloadService romId = " + romId + ",  totalSize = " + totalSize
						+ ", downloadedSize = " + downloadedSize + ", contentLength = " + contentLength
						+ ", MD5 = " + md5);
				if (contentLength <= 0) {
					onDownloadError(romId, totalSize, downloadedSize);
					handler.sendEmptyMessage(2);
					return;
				}
				File romFile = new File(romPath);
				// An existing file whose MD5 matches is finished at once; one whose stored size
				// already reaches the total without a match gets message 8 and no download.
				if (romFile.exists()) {
					if (md5 != null && md5.equals(DeviceUtil.fileMd5(romFile))) {
						markDownloadComplete(romId, totalSize);
						return;
					}
					if (downloadedSize >= totalSize) {
						handler.sendEmptyMessage(8);
						return;
					}
				}
				// Needs room only for the missing part, e.g. a total of 10,000,000 with 4,000,000
				// already saved checks for 6,000,000 bytes.
				if (!DeviceUtil.hasFreeSpace(totalSize - downloadedSize)) {
					onDownloadError(romId, totalSize, downloadedSize);
					handler.sendEmptyMessage(3);
					return;
				}
				file = new RandomAccessFile(romPath, "rw");
				// Writing starts at the resume offset; after a 200 reply that offset is 0, so the
				// file is overwritten from its start.
				file.seek(downloadedSize);
				stream = connection.getInputStream();
				byte[] buffer = new byte[1024];
				long lastSaveTime = System.currentTimeMillis();
				long lastSavedSize = downloadedSize;
				// keep reading while the stored status still says the download is running
				do {
					int read = stream.read(buffer, 0, buffer.length);
					if (read == -1) {
						break;
					}
					file.write(buffer, 0, read);
					downloadedSize += read;
					// Progress is stored only when more than 1.5 s and more than 4096 new bytes
					// have passed since the last save, keeping database writes rare; the pause
					// paths later store the exact count held in memory.
					if (System.currentTimeMillis() - lastSaveTime > 1500L && downloadedSize - lastSavedSize > 4096L) {
						lastSaveTime = System.currentTimeMillis();
						DebugLog.verbose("DownloadService read = " + read + ", downloadedSize = " + downloadedSize);
						romDao.updateDownloadedSize(romId, downloadedSize);
						lastSavedSize = downloadedSize;
					}
					// Rereading the status after every chunk lets any change away from STATUSES[0]
					// made elsewhere stop the loop once the current chunk is written.
					status = romDao.queryStatus(romId);
				} while (status.equals(RomDao.STATUSES[0]));
				DebugLog.verbose("DownloadService DownloadService after while status = " + status);
				if (TextUtils.isEmpty(status)) {
					handler.sendEmptyMessage(1);
					return;
				}
				// Reaching the end of the stream with the status still running finishes the
				// download only when the file's MD5 matches.
				if (status.equals(RomDao.STATUSES[0]) && downloadedSize != 0L && md5 != null
						&& md5.equals(DeviceUtil.fileMd5(romFile))) {
					markDownloadComplete(romId, totalSize);
					return;
				}
				// Statuses 2, 3 and 4 count as a deliberate stop and are stored as paused; any
				// other status, including a still-running one whose MD5 did not match, takes the
				// error path, which also stores paused but sends message 2.
				if (!status.equals(RomDao.STATUSES[2]) && !status.equals(RomDao.STATUSES[4])
						&& !status.equals(RomDao.STATUSES[3])) {
					onDownloadError(romId, totalSize, downloadedSize);
					handler.sendEmptyMessage(2);
					return;
				}
				markDownloadPaused(romId, totalSize, downloadedSize);
			} catch (SocketTimeoutException e) {
				DebugLog.verbose("DownloadService download SocketTimeoutException");
				markDownloadPaused(romId, totalSize, downloadedSize);
				handler.sendEmptyMessage(4);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				DebugLog.verbose("DownloadService download ConnectTimeoutException");
				markDownloadPaused(romId, totalSize, downloadedSize);
				handler.sendEmptyMessage(4);
				e.printStackTrace();
			} catch (UnknownHostException e) {
				DebugLog.verbose("DownloadService download UnknownHostException");
				markDownloadPaused(romId, totalSize, downloadedSize);
				handler.sendEmptyMessage(4);
				e.printStackTrace();
			} catch (MalformedURLException e) {
				DebugLog.verbose("DownloadService download MalformedURLException");
				markDownloadPaused(romId, totalSize, downloadedSize);
				handler.sendEmptyMessage(4);
				e.printStackTrace();
			} catch (ProtocolException e) {
				DebugLog.verbose("DownloadService ProtocolException");
				onDownloadError(romId, totalSize, downloadedSize);
				handler.sendEmptyMessage(2);
				e.printStackTrace();
			} catch (IOException e) {
				DebugLog.verbose("DownloadService IOException");
				markDownloadPaused(romId, totalSize, downloadedSize);
				if (!DeviceUtil.isNetworkConnected(this)) {
					handler.sendEmptyMessage(6);
				} else if (!Environment.getExternalStorageState().equals("mounted")) {
					handler.sendEmptyMessage(5);
				} else if (!DeviceUtil.hasFreeSpace(1000L)) {
					handler.sendEmptyMessage(3);
				} else {
					handler.sendEmptyMessage(0);
				}
				e.printStackTrace();
			} catch (Exception e) {
				DebugLog.verbose("DownloadService Exception");
				markDownloadPaused(romId, totalSize, downloadedSize);
				e.printStackTrace();
			} finally {
				// Runs on every exit, early returns included, so each finished download triggers
				// another update pass.
				updateFromProvider();
				if (file != null) {
					try {
						file.close();
					} catch (Exception e) {
						DebugLog.verbose("DownloadService Exception finally");
						markDownloadPaused(romId, totalSize, downloadedSize);
						e.printStackTrace();
					}
				}
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
						DebugLog.verbose("DownloadService Exception finally");
						markDownloadPaused(romId, totalSize, downloadedSize);
						e.printStackTrace();
					}
				}
				if (romDao != null) {
					RomDao.prepare();
				}
			}
		} else if (cursor != null) {
			cursor.close();
		}
	}

	final void markDownloadComplete(String downloadId, long totalSize) {
		RomDao romDao = new RomDao(this).bind();
		// Completion stores a downloaded size equal to the total under STATUSES[1].
		romDao.updateProgress(downloadId, RomDao.STATUSES[1], totalSize, totalSize);
		RomDao.prepare();
		sendBroadcast(new Intent("intent_download_COMPLETE"));
	}

	final void onDownloadError(String downloadId, long totalSize, long downloadedSize) {
		DebugLog.verbose("DownloadService in downloadsError");
		markDownloadPaused(downloadId, totalSize, downloadedSize);
	}

	/**
	 * Synchronized so that two callers cannot both start the same queued id or go past two running
	 * downloads. E.g. a queue of [a, b, c] with nothing in progress starts a and b and leaves c
	 * queued.
	 */
	final synchronized void startQueuedDownloads() {
		Iterator iterator = mDownloadQueue.iterator();
		ArrayList takenIds = new ArrayList();
		DebugLog.verbose("DwonloadService read mDownloadsInProgress.size() = "
				+ mDownloadsInProgress.size() + ", mDownloadsQueue.size = " + mDownloadQueue.size());
		while (mDownloadsInProgress.size() < 2 && iterator.hasNext()) {
			String downloadId = (String) iterator.next();
			// An id already in progress is not started again but is still dropped from the queue.
			if (!mDownloadsInProgress.contains(downloadId)) {
				RomDao romDao = new RomDao(this).bind();
				romDao.updateStatus(downloadId,
						RomDao.STATUSES[0]);
				mDownloadsInProgress.add(downloadId);
				DownloadThread downloadThread = new DownloadThread(this, downloadId);
				downloadThread.start();
			}
			takenIds.add(downloadId);
		}
		// Removal waits until the walk ends because removing from the LinkedList during iteration
		// would make its iterator throw ConcurrentModificationException.
		iterator = takenIds.iterator();
		while (iterator.hasNext()) {
			String downloadId = (String) iterator.next();
			mDownloadQueue.remove(downloadId);
		}
	}

	final void markDownloadPaused(String downloadId, long totalSize, long downloadedSize) {
		DebugLog.verbose("DownloadService in downloadsPaused");
		RomDao romDao = new RomDao(this).bind();
		romDao.updateProgress(downloadId, RomDao.STATUSES[2],
				totalSize, downloadedSize);
		RomDao.prepare();
		sendBroadcast(new Intent("intent_download_PAUSE"));
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Returning null means the service cannot be bound and is driven only by start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static lists outlive a destroyed instance, so a new service starts with no queued or
		// running ids.
		mDownloadQueue.clear();
		mDownloadsInProgress.clear();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.verbose("DownloadService onDestory in DownloadService");
		RomDao romDao = new RomDao(this).bind();
		romDao.pauseActive();
		RomDao.prepare();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			// A download request first broadcasts intent_download_ING; a delete request only
			// triggers an update.
			if ("com.telterio.geekdomobile.DOWNLOAD_ROM".equals(intent.getAction())) {
				sendBroadcast(new Intent("intent_download_ING"));
				updateFromProvider();
			} else if ("com.telterio.geekdomobile.DELETE_ROM".equals(intent.getAction())) {
				updateFromProvider();
			}
		}
		super.onStart(intent, startId);
	}
}
