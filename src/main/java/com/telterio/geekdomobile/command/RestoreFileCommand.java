package com.telterio.geekdomobile.command;

import android.content.Context;

import com.telterio.geekdomobile.backup.BackupTask;
import com.telterio.geekdomobile.backup.CallLogTask;
import com.telterio.geekdomobile.backup.ContactsBackup;
import com.telterio.geekdomobile.backup.SmsBackup;
import com.telterio.geekdomobile.service.SelectorServer;
import com.telterio.geekdomobile.util.Components;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.DeviceUtil;
import com.telterio.geekdomobile.util.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.util.Date;

public final class RestoreFileCommand extends Command {
	public static boolean restoreCallLogs;
	public static boolean restoreSms;
	public static boolean restoreContacts;
	public static int expectedLength;
	public static String expectedMd5;
	public static ByteArrayOutputStream receivedData;

	public RestoreFileCommand(Context context) {
		super(context);
	}

	static {
		expectedMd5 = "";
		receivedData = new ByteArrayOutputStream();
	}

	private static String readChunk(SocketChannel channel) {
		String result = null;
		try {
			ByteBuffer buffer = ByteBuffer.allocate(Math.min(100 + expectedLength, 8192));
			int n = channel.read(buffer);
			if (n > 0) {
				RestoreFileCommand.receivedData.write(buffer.array(), 0, n);
				if (expectedLength <= RestoreFileCommand.receivedData
						.toByteArray().length) {
					SelectorServer.restoreRequested = false;
					result = new String();
				}
			} else if (n < 0) {
				// the client went away before all the data came: the next reads are commands again
				SelectorServer.restoreRequested = false;
				channel.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String md5Hex(byte[] bytes) {
		String hashString = "";
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			byte[] digestBytes = md.digest();
			char[] result = new char[32];
			int j = 0;
			for (int i = 0; i < 16; i++) {
				byte b = digestBytes[i];
				result[j++] = hexDigits[b >>> 4 & 0xf];
				result[j++] = hexDigits[b & 0xf];
			}

			hashString = new String(result);
			return hashString;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hashString;
	}

	private static void reset() {
		expectedMd5 = "";
		expectedLength = 0;
		restoreCallLogs = false;
		restoreContacts = false;
		restoreSms = false;
	}

	private boolean runStep(int type, String backupPath) {
		boolean result = true;
		BackupTask task = null;
		if (type == 1) {
			if (!restoreCallLogs) {
				return result;
			}
			task = new CallLogTask(this.context, backupPath);
		} else if (type == 2) {
			if (!restoreContacts) {
				return result;
			}
			task = new ContactsBackup(this.context, backupPath);
		} else if (type == 3) {
			if (!restoreSms) {
				return result;
			}
			task = new SmsBackup(this.context, backupPath);
		}

		result = task != null ? task.runRestore() : false;

		return result;
	}

	private Object writeZipFile() {
		File zipFile = null;
		try {
			Components.getInstance().getDebugLog();
			DebugLog.info("CommandRestoreFile", "read count:");
			Date date = new Date();
			String pathName = new StringBuilder().append(date.getTime())
					.toString();

			zipFile = new File(DeviceUtil.getCacheDirPath(this.context),
					new StringBuilder().append(pathName).append(".zip")
							.toString());

			if (!zipFile.exists()) {
				zipFile.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(zipFile);
			try {
				fos.write(receivedData.toByteArray());
			} finally {
				fos.close();
			}
			String hashString = md5Hex(receivedData.toByteArray());
			Components.getInstance().getDebugLog();
			DebugLog.info("CommandRestoreFile", "sourmd5:" + expectedMd5
					+ "=====" + hashString);
			if (expectedMd5.equals(hashString))
				return zipFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return null;
	}

	public final boolean restoreFile(SocketChannel channel, ByteBuffer buffer) {
		boolean result = true;
		if ((readChunk(channel) != null) && (expectedMd5.length() != 0)
				&& (expectedLength != 0)) {
			Object obj = writeZipFile();

			if (obj != null) {
				String sourcePath = (String) obj;
				int index = sourcePath.lastIndexOf('.');
				if (index == -1) {
					obj = null;
				} else {
					String destPath = sourcePath.substring(0, index);
					if (ZipUtils.unzip(sourcePath, destPath) == false) {
						obj = null;
					} else {
						long time = new Date().getTime();
						if (!runStep(1, destPath)) {
							obj = null;
						} else if (!runStep(2, destPath)) {
							obj = null;
						} else if (!runStep(3, destPath)) {
							obj = null;
						} else {
							Components.getInstance().getDebugLog();
							DebugLog.info(
									"CommandRestoreFile",
									new StringBuilder("write >>::::")
											.append(new Date().getTime() - time)
											.toString());
							obj = "";
						}
					}
				}
			}
			String data = obj != null ? "[restore_data_result\ntrue"
					: "[restore_data_result\nfalse";
			buffer.clear();

			try {

				buffer.put(data.getBytes("UTF-8"));
				buffer.flip();
				channel.write(buffer);
				Components.getInstance().getDebugLog();
				DebugLog.info(
						"CommandRestoreFile",
						new StringBuilder("write >>").append(data).toString());
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public final boolean handle(SocketChannel channel, ByteBuffer buffer,
			String request) {
		boolean result = true;
		receivedData.reset();
		boolean parsed = true;
		// request: length#flag#flag#flag#md5
		String[] datas = request.split("#");
		if (datas.length != 5) {
			parsed = false;
			reset();
		}
		try {
			expectedLength = Integer.parseInt(datas[0]);
			if (expectedLength < 0) {
				throw new NumberFormatException(datas[0]);
			}
			expectedMd5 = datas[4];

			restoreCallLogs = datas[1].equals("true");
			restoreContacts = datas[2].equals("true");
			restoreSms = datas[3].equals("true");
		} catch (Exception e) {
			parsed = false;
			e.printStackTrace();
			reset();
		}

		if (parsed) {
			String data = "[senddatatoclient\0]";
			buffer.clear();
			try {
				buffer.put(data.getBytes("UTF-8"));
				buffer.flip();
				channel.write(buffer);
				Components.getInstance().getDebugLog();
				DebugLog.info(
						"CommandRestoreFile",
						new StringBuilder("write >>").append(data).toString());
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}
}
