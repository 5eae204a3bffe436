/*
 * Caches downloaded screenshot bytes on external storage, keyed by URL. With useFixedName false,
 * each romId gets its own subfolder, and files keep the last path segment of the URL. With
 * useFixedName true, all files share one folder and are named romId plus the URL's extension.
 * saveFile, exists and loadFile derive the same name, so a saved URL is found again.
 */
package com.telterio.geekdomobile.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

public final class ScreenshotCache {
	
	private String cacheDir = "/sdcard/Telterio/Geekdo/screenshotcache/";
	private String cacheKey = null;
	private boolean useFixedName = false;

	public ScreenshotCache(String romId, boolean useFixedName) {
		this.cacheKey = romId;
		this.useFixedName = useFixedName;
		if (useFixedName) {
			// For example, romId "r1" and URL ".../img/shot.png" give the file "r1.png" in fixed
			// mode and "r1/shot.png" otherwise.
			cacheDir = Environment.getExternalStorageDirectory() + "/Telterio/Geekdo/screenshotcache//";
		} else {
			cacheDir = Environment.getExternalStorageDirectory()
					+ "/Telterio/Geekdo/screenshotcache/" + cacheKey + "/";
		}
		File folder = new File(cacheDir);
		if (!folder.isDirectory()) {
			// The folder is created here, so saveFile can write into it without checking.
			folder.mkdirs();
		}
	}

	private static byte[] readFile(String dir, String fileName) {
		try {
			byte[] buffer = null;
			String fullPath = dir + fileName;
			File file = new File(fullPath);
			if (file.exists()) {
				InputStream inStream = new FileInputStream(file);
				try {
					ByteArrayBuffer arrayBuffer = new ByteArrayBuffer(1024);
					byte[] buff = new byte[1024];
					int read = 0;
					while ((read = inStream.read(buff)) != -1) {
						arrayBuffer.append(buff, 0, read);
					}
					buffer = arrayBuffer.toByteArray();
				} finally {
					inStream.close();
				}
			}
			// This returns null when the file is missing.
			return buffer;
		} catch (Throwable e) {
			// Checked exceptions such as IOException are rethrown unchanged, without being
			// declared.
			throw sneakyThrow(e);
		}
	}

	private static String getFileName(String url) {
		return url.substring(url.lastIndexOf("/") + 1);
	}

	private static String getExtension(String url) {
		// The result includes the dot. The URL must contain a ".", or substring receives -1 and
		// throws.
		return url.substring(url.lastIndexOf("."));
	}

	/**
	 * Save file into cache dir
	 * 
	 * @param url
	 * @param content
	 * @throws IOException
	 */
	public final void saveFile(String url, byte[] content) throws IOException {
		String fileName;
		if (!useFixedName) {
			fileName = getFileName(url);
		} else {
			fileName = cacheKey + getExtension(url);
		}
		String filePtah = cacheDir;
		DebugLog.verbose("filePtah = " + filePtah + ", fileName = " + fileName);
		File file = new File(filePtah + fileName);
		if (!file.exists()) {
			if (file.createNewFile()) {
				DebugLog.verbose("createNewFile successful");
			} else {
				DebugLog.verbose("createNewFile error");
			}
		}

		// Any existing content is replaced, because the stream is not opened in append mode.
		FileOutputStream outStream = new FileOutputStream(file);
		try {
			outStream.write(content);
		} finally {
			outStream.close();
		}
	}

	public final boolean exists(String url) {
		String fileName;
		if (!useFixedName) {
			fileName = getFileName(url);
		} else {
			fileName = cacheKey + getExtension(url);
		}
		String fullPath = cacheDir + fileName;
		File file = new File(fullPath);
		return file.exists();
	}

	public final byte[] loadFile(String url) {
		String fileName;
		if (!useFixedName) {
			fileName = getFileName(url);
		} else {
			fileName = cacheKey + getExtension(url);
		}
		return readFile(cacheDir, fileName);
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// T is inferred as RuntimeException at the call site, and the cast is erased, so the
		// original Throwable propagates as is.
		throw (T)t;
	}
}
