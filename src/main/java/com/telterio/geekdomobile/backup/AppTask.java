/*
 * Copies third-party APKs out for backup and reinstalls them for restore through root shell
 * commands, as task type 4. Each loop checks the shared cancelled flag before every APK, and after
 * each one it bumps progress and posts it through the inherited handler. Sending state 6 on a
 * cancel and state 2 on a failure ends the run early, and later APKs are not handled.
 */
package com.telterio.geekdomobile.backup;

import android.content.Context;

import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @verbatim
 * 应用backup流程:
 * 	1.备份：
 * 		a)将三方应用复制到apps目录；
 *		b)位于sd卡上的应用复制到apps/sd目录；
 * 	2.还原：
 * 		a)安装apps目录中的APK；
 *		b)以-s方式安装apps/sd目录中的APK；
 * @endverbatim
 */
public final class AppTask extends BackupTask {
	public File appDir, sdDir;
	/** 三方应用APK路径组成的list */
	private List apkPaths;

	/**
	 * Constructor. Set backup or restore directory as base directory.
	 * 
	 * @param context
	 * @param dir
	 *            The abosolute sdcard path for backup or restore files.
	 */
	private AppTask(Context context, String dir) {
		super(context, dir);
		// Both directories are created for backup and restore alike, so listFiles on them has a
		// directory to read.
		appDir = new File(dir + "/apps");
		sdDir = new File(dir + "/apps/sd");
		appDir.mkdirs();
		sdDir.mkdirs();
		// The device's current app list is read even for a restore, and getCount reports its size,
		// not the number of backed-up files.
		apkPaths = DeviceUtil.getThirdPartyAppPaths(this.context);
	}

	public AppTask(Context context, String dir, int count) {
		this(context, dir);
		// The caller's count becomes the maximum shown in progress messages and is not recomputed
		// later.
		total = count;
	}

	private boolean installApks(List list, boolean external) {
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			String apkPath = (String) iterator.next();
			// A cancel stops before the next APK, and APKs already installed stay installed.
			if (cancelled) {
				setState(6);
				return false;
			}

			// Here -r replaces an existing install and -s targets external storage. For example,
			// /x/a.apk in the sd list becomes pm install -r -s '/x/a.apk'.
			String cmd = new StringBuilder("pm install -r ").append(
					external ? "-s " : "").append(shellQuote(apkPath)).toString();
			boolean result = DeviceUtil.runSuCommand(cmd, false);
			if (!result) {
				// 安装失败时直接复制到/data/app
				String target = "/data/app/" + new File(apkPath).getName();
				String temp = "cat " + shellQuote(apkPath) + " > "
						+ shellQuote(target) + "\n";
				cmd = new StringBuilder(temp).append("chmod 644 ").append(
						shellQuote(target)).toString();
				result = DeviceUtil.runSuCommand(cmd, false);
			}
			if (!result) {
				// Failing both routes stops the whole restore with the error state.
				setState(2);
				return false;
			}
			progress++;
			sendProgress();
		}
		return true;
	}

	/** 为shell命令中的路径加单引号，防止特殊字符被shell解释 */
	private static String shellQuote(String path) {
		// Each single quote closes the quoted text, adds an escaped quote and reopens it, so it's
		// becomes 'it'\''s'.
		return "'" + path.replace("'", "'\\''") + "'";
	}

	/**
	 * 列出sdDir下所有文件的路径。
	 */
	private List listSdFiles() {
		ArrayList list = new ArrayList();
		// Subdirectories are skipped, and every other file is returned whatever its extension.
		for (File item : sdDir.listFiles()) {
			if (item.isDirectory()) {
				continue;
			}
			list.add(item.getAbsolutePath());
		}
		return list;
	}

	/*
	 * @see com.telterio.geekdomobile.backup.BackupTask#getType()
	 */
	@Override
	public final int getType() {
		return 4;
	}

	/*
	 * @see com.telterio.geekdomobile.backup.BackupTask#getCount()
	 */
	@Override
	public final int getCount() {
		return apkPaths.size();
	}

	/**
	 * 将三方应用复制到backup文件夹，如果应用位于sdcard则将其复制到backup/apps/sd文件夹。
	 * 
	 * @see com.telterio.geekdomobile.backup.BackupTask#runBackup()
	 */
	@Override
	public final boolean runBackup() {
		cancelled = false;
		progress = 0;
		setState(1);

		File srcFile, destFile;
		FileInputStream fis;
		FileOutputStream fos;
		int len;
		byte[] tmp;
		String path, name;
		for (Iterator it = apkPaths.iterator(); it.hasNext();) {
			path = (String) it.next();

			if (cancelled) {
				setState(6);
				return false;
			}

			srcFile = new File(path);
			// The text between the 10-character /mnt/asec/ prefix and the last slash names the
			// copy. For example, /mnt/asec/app-1/pkg.apk is saved as apps/sd/app-1.apk.
			if (path.startsWith("/mnt/asec")) {
				name = path.substring(10, path.lastIndexOf("/")) + ".apk";
				destFile = new File(sdDir, name);
			} else {
				destFile = new File(appDir, srcFile.getName());
			}
			fis = null;
			fos = null;
			try {
				fis = new FileInputStream(srcFile);
				fos = new FileOutputStream(destFile);
				// The file is copied in 4096-byte chunks, and read returns -1 at end of file.
				tmp = new byte[4096];
				while ((len = fis.read(tmp)) != -1) {
					fos.write(tmp, 0, len);
					fos.flush();
				}
				fos.close();
				fis.close();
			} catch (FileNotFoundException nfe) {
				nfe.printStackTrace();
				setState(cancelled ? 6 : 2); // a cancel deletes the folder that the copy writes to
				return false;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setState(cancelled ? 6 : 2); // a cancel deletes the folder that the copy writes to
				return false;
			} finally {
				// These calls cover the exception paths, where the closes inside try were skipped.
				closeQuietly(fos);
				closeQuietly(fis);
			}

			progress++;
			sendProgress();
		}

		setState(0);
		return true;
	}

	/**
	 * 列出appDir与sdDir下所有文件的路径组成的list，对list中的所有APK进行安装。
	 * 
	 * @see com.telterio.geekdomobile.backup.BackupTask#runRestore()
	 */
	@Override
	public final boolean runRestore() {
		cancelled = false;
		progress = 0;
		setState(1);

		// ===================restore third party apps======================

		ArrayList list = new ArrayList();
		for (File item : appDir.listFiles()) {
			if (item.isDirectory()) {
				continue;
			}
			list.add(item.getAbsolutePath());
		}

		List sdFiles = listSdFiles();
		
		// With &&, apps/sd is not installed if apps fails. installApks has already posted the
		// error or cancel state, so only success sets a state here.
		if (installApks(list, false) && installApks(sdFiles, true)) {
			setState(0);
			return true;
		} else {
			return false;
		}
	}
}
