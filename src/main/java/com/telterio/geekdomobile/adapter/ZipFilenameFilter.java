package com.telterio.geekdomobile.adapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Accepts names ending in ".zip" in any letter case, such as "ROM.Zip".
 */
final class ZipFilenameFilter implements FilenameFilter {

	final ZipFileListAdapter adapter;

	ZipFilenameFilter(ZipFileListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public boolean accept(File dir, String filename) {
		// Lowercases with the English locale, whatever the device uses, before the suffix test.
		return filename.toLowerCase(Locale.ENGLISH).endsWith(".zip");
	}

}
