/*
 * Repeatedly brings DownloadService's in-memory queue and in-progress list in line with the
 * database until updatePending is false. Each pass checks and prepares under the service lock,
 * then scans RomDao's active rows: STATUSES[0] ids are kept in mDownloadsInProgress, STATUSES[4]
 * ids in mDownloadQueue, ids without such a row are removed, and queued downloads are started.
 */
package com.telterio.geekdomobile.service;

import android.database.Cursor;
import android.os.Process;

import com.telterio.geekdomobile.db.RomDao;

import java.util.Iterator;
import java.util.LinkedList;

final class UpdateThread extends Thread {
	final DownloadService service;
	
	public UpdateThread(DownloadService service) {
		super("Download Service");
		this.service = service;
	}

	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Cursor cursor;
        String activeId = null;
        do {
            synchronized (this.service) {
                // A thread that is no longer the service's updateThread fails at once instead of
                // editing the lists beside another updater.
                if (service.updateThread != this) {
                    throw new IllegalStateException(
                        "multiple UpdateThreads in DownloadService");
                }
                if (!service.updatePending) {
                	//不再更新时结束管理器的更新工作
                    service.finishUpdate();
                    return;
                }
                //准备更新管理器里的数据
                service.prepareUpdate();
            }
            //mDownloadQueue 的副本, 最后剩下的 id 要从队列中删除
            LinkedList deleteQueue = new LinkedList();
            deleteQueue.addAll(service.mDownloadQueue);
            
            //保存download的数据
            LinkedList downloadProgress = new LinkedList();
            downloadProgress.addAll(service.mDownloadsInProgress);
            
            
            RomDao romDao = new RomDao(service);
            cursor = romDao.bind().queryActive();
            if (cursor != null) {
                try {
                    // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body is
                    // skipped and both snapshots are removed in full.
                    cursor.moveToFirst();
                    //数据库里仍在下载或等待的 rom 保留在管理器的列表里
                    while (!cursor.isAfterLast()) {
                        String status = cursor.getString(
                            cursor.getColumnIndex("status"));
                        activeId = cursor.getString(
                            cursor.getColumnIndex("rom_id"));
                        // Any other status leaves the id in both snapshots, so it is dropped from
                        // whichever list holds it.
                        if (status != null && status.equals(
                        		RomDao.STATUSES[0])) {
                            //从downloadProgress 删除数据
                            downloadProgress.remove(activeId);

                            // The contains check stops the scan from adding an id the list already
                            // has.
                            if (!service.mDownloadsInProgress.contains(activeId)) {
                                service.mDownloadsInProgress.add(activeId);
                            }
                        } else if (status != null && status.equals(
                        		RomDao.STATUSES[4])) {
                            //从 deleteQueue 删除数据
                            deleteQueue.remove(activeId);

                            if (!service.mDownloadQueue.contains(activeId)) {
                            	service.mDownloadQueue.add(activeId);
                            }
                        }
                        cursor.moveToNext();
                    } 
                } catch (Exception e) {
                    //读取出错时停止扫描, 继续处理已读到的数据
                } finally {
                    // Closed even when a row read throws.
                    cursor.close();
                }
                
            //删除完成的任务 下载和Active
            Iterator delQueue = deleteQueue.iterator();            
            // Example: queue [a, b], with b and c waiting in the database; deleteQueue ends as
            // [a], so the queue becomes [b, c].
            while (delQueue != null && delQueue.hasNext()) {
                activeId = (String)delQueue.next();
                if (activeId != null) {
                    service.mDownloadQueue.remove(activeId);
                }
            } 
            Iterator thDownloadProgress = downloadProgress.iterator(); 
            while (thDownloadProgress != null && thDownloadProgress.hasNext()) {
                activeId = (String)thDownloadProgress.next();
                if (activeId != null) {
                    service.mDownloadsInProgress.remove(activeId);
                }
            }
            // The cleanup and this start run only when queryActive returned a cursor.
            service.startQueuedDownloads();
        }
        } while (true);
	}
}
