/*
 * Orders File objects by name with a collator built for Locale.CHINA, so names sort by that
 * locale's collation rules rather than by raw char codes. ZipFileListAdapter uses it to sort each
 * of its two listing passes.
 */
package com.telterio.geekdomobile.adapter;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

final class CollatedFileNameComparator implements Comparator {

	final ZipFileListAdapter adapter;

	RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);

	CollatedFileNameComparator(ZipFileListAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Both arguments must be File instances, or the casts throw; only getName() is compared, so
	 * paths in different directories with equal names compare as 0.
	 */
	public int compare(Object file1, Object file2) {
		String filename1 = ((File) file1).getName();
		String filename2 = ((File) file2).getName();
		return collator.compare(filename1, filename2);
	}

}
