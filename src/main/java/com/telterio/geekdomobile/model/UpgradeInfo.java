/*
 * Immutable record of one offered update: whether it is forced, its download URL and its MD5, all
 * fixed by the constructor.
 */
package com.telterio.geekdomobile.model;

/**
 * A newer version offered by the update check.
 */
public class UpgradeInfo {
	private final boolean forceUpdate;
	private final String downloadUrl;
	private final String md5;

	public UpgradeInfo(boolean forceUpdate, String downloadUrl, String md5) {
		this.forceUpdate = forceUpdate;
		this.downloadUrl = downloadUrl;
		this.md5 = md5;
	}

	/**
	 * When this is true, UpdateDeclineListener closes the splash screen.
	 */
	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}
