/*
 * Holds content URIs for contacts, SMS and the call log, and the app's fixed file locations under
 * external storage. The static block runs when the class first loads and creates the base, Backups
 * and Update directories, so code that touches these fields can rely on them existing.
 */
package com.telterio.geekdomobile;

import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.io.File;

public final class GeekdoPaths {

	public static final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;
	public static final Uri SMS_URI = Uri.parse("content://sms");
	public static final Uri CALL_LOG_URI = CallLog.Calls.CONTENT_URI;

	public static final File BASE_DIR = new File(Environment.getExternalStorageDirectory(), "Telterio/Geekdo");
	public static final File BACKUP_DIR;
	public static final File TOOLS_DIR;
	public static final File UPDATE_DIR;
	public static final File UPDATE_APK;
	public static final File SECURITY_APK;
	public static final File SOLUTION_ZIP;
	public static final File FLASH_LOG;

	static {
		// The base directory is created first because every other path sits beneath it; mkdirs
		// returns false without throwing when the directory already exists.
		BASE_DIR.mkdirs();

		BACKUP_DIR = new File(BASE_DIR, "Backups");
		BACKUP_DIR.mkdirs();

		// Tools is only named here and, unlike Backups and Update, is not created.
		TOOLS_DIR = new File(BASE_DIR, "Tools");

		UPDATE_DIR = new File(BASE_DIR, "Update");
		UPDATE_DIR.mkdirs();
		// The two APK files live in Update, while solution.zip and flash.log sit directly in the
		// base directory.
		UPDATE_APK = new File(UPDATE_DIR, "GeekdoMobile.apk");
		SECURITY_APK = new File(UPDATE_DIR, "Security.apk");
		SOLUTION_ZIP = new File(BASE_DIR, "solution.zip");
		FLASH_LOG = new File(BASE_DIR, "flash.log");
	}
}
