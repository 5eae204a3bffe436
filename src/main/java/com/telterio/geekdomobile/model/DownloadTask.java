/*
 * Serializable value object describing one ROM download: ids, names, URLs, sizes, timestamps,
 * checksum, status text and retry count. The full constructor sets localPath and data to null and
 * pausedTime to 0, and only createdTime, localPath and pausedTime can change afterwards. The
 * no-argument constructor leaves every field at its Java default.
 */
package com.telterio.geekdomobile.model;

import java.io.Serializable;

/**
 * Rom下载实体。
 */
public final class DownloadTask implements Serializable {
	private String romId;
	private String romName;
	private String downloadPath;
	private long totalSize;
	private String localPath;
	private long downloadedSize;
	private long createdTime;
	private long pausedTime;
	private String md5;
	private String imageUrl;
	/**
	 * Stored exactly as passed in; it is not recomputed from the two sizes.
	 */
	private double progress;
	private String remark;
	private String status;
	private byte[] data;
	/**
	 * Set only through the full constructor.
	 */
	private int retryCount;

	/**
	 * Leaves strings null and numbers at 0.
	 */
	public DownloadTask() {
	}

	/**
	 * Argument order differs from field order: status comes right after downloadPath and before
	 * totalSize.
	 */
	public DownloadTask(String romId, String romName, String downloadPath,
			String status, long totalSize, long downloadedSize,
			long createdTime, String md5, String imageUrl, double progress,
			String remark, int retryCount) {
		this.romId = romId;
		this.romName = romName;
		this.downloadPath = downloadPath;
		this.status = status;
		this.totalSize = totalSize;
		this.localPath = null;
		this.downloadedSize = downloadedSize;
		this.data = null;
		this.createdTime = createdTime;
		this.pausedTime = 0;
		this.md5 = md5;
		this.imageUrl = imageUrl;
		this.progress = progress;
		this.remark = remark;
		this.retryCount = retryCount;
	}

	public final void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public final void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public final void setPausedTime(long pausedTime) {
		this.pausedTime = pausedTime;
	}

	public final String getRomId() {
		return this.romId;
	}

	public final String getRomName() {
		return this.romName;
	}

	public final String getDownloadPath() {
		return this.downloadPath;
	}

	public final long getTotalSize() {
		return this.totalSize;
	}

	public final String getLocalPath() {
		return this.localPath;
	}

	public final long getDownloadedSize() {
		return this.downloadedSize;
	}

	public final long getCreatedTime() {
		return this.createdTime;
	}

	public final long getPausedTime() {
		return this.pausedTime;
	}

	public final String getMd5() {
		return this.md5;
	}

	public final String getImageUrl() {
		return this.imageUrl;
	}

	public final double getProgress() {
		return this.progress;
	}

	public final String getRemark() {
		return this.remark;
	}

	public final int getRetryCount() {
		return this.retryCount;
	}
}
