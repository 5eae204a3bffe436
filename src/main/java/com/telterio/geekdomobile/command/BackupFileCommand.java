package com.telterio.geekdomobile.command;

import android.content.Context;

import com.telterio.geekdomobile.backup.BackupTask;
import com.telterio.geekdomobile.backup.CallLogTask;
import com.telterio.geekdomobile.backup.ContactsBackup;
import com.telterio.geekdomobile.backup.SmsBackup;
import com.telterio.geekdomobile.util.Components;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.DeviceUtil;
import com.telterio.geekdomobile.util.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public final class BackupFileCommand extends Command {
	public static String backupDataActionTag = "[backup_data_action\n";
	public static String backupDataResultTag = "[backup_data_result\n";
	private SocketChannel channel;
	public static byte[] cachedData;
	private String request;
	private String dataDir;

	public BackupFileCommand(Context context) {
		super(context);
		this.request = "";
		this.dataDir = DeviceUtil.getCacheDirPath(context);
	}

	private String sendCachedData() {
		try {
			if (cachedData != null) {
				ByteBuffer buffer = ByteBuffer.allocate(100 + cachedData.length);
				buffer.put(cachedData);
				buffer.flip();
				this.channel.write(buffer);
				Components.getInstance().getDebugLog();
				DebugLog.info("CommandBackupFile",
						new StringBuilder("write >>").append(cachedData.length).append(";").append(cachedData).toString());
				return new String();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	private boolean runStep(int type, String selected, String backupPath) {
		boolean result = true;
		BackupTask task = null;
		if (selected.equals("true")) {

			if (type == 1) { // call
				task = new CallLogTask(context, backupPath);
			} else if (type == 2) { // contacts
				task = new ContactsBackup(context, backupPath);
			} else if (type == 3) { // sms
				task = new SmsBackup(context, backupPath);
			}

			result = task != null ? task.runBackup() : false;
		}

		return result;
	}

	private Object readBackupData() {
		Object data = null;
		String[] datas = request.split("#");
		if (datas.length == 3) {
			if (datas[0].equals("getbyte")) {
				return sendCachedData();
			}

			File tempDir = DeviceUtil.createTempDir(context);
			String backupPath = tempDir.getAbsolutePath();
			if (!runStep(1, datas[0], backupPath) || 
					!runStep(2, datas[1], backupPath)
					|| !runStep(3, datas[2], backupPath)) {
				return null;
			}
			try {
				ZipUtils.zipDirectory(new StringBuilder(dataDir)
						.append("/data.zip").toString(), tempDir
						.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			File zipFile = new File(new StringBuilder(dataDir).append(
					"/data.zip").toString());
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(zipFile);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] bytes = new byte[4084];
				int n = fis.read(bytes);
				while (n > 0) {
					bos.write(bytes, 0, n);
					n = fis.read(bytes);
				}
				data = bos;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						// ignored
					}
				}
			}
		}

		return data;
	}

	@Override
	public final boolean handle(SocketChannel channel, ByteBuffer buffer,
			String request) {
		ByteArrayOutputStream backupData = null;
		try {
			this.request = request;
			this.channel = channel;
			Object result = readBackupData();
			String message = backupDataResultTag;
			// on success the reply carries the MD5 of the archive; the bytes are kept for "getbyte"
			message = result == null ? new StringBuilder(message).append("false")
					.append("\n").append("false").toString()
					: new StringBuilder(message).append("true").append("\n")
							.append(RestoreFileCommand.md5Hex((backupData = (ByteArrayOutputStream) result).toByteArray()))
							.toString();
			buffer.clear();

			buffer.put(message.getBytes("UTF-8"));
			buffer.flip();
			channel.write(buffer);

			if (result != null) {
				cachedData = backupData.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (backupData != null) {
				try {
					backupData.close();
				} catch (IOException e) {
					// ignored
				}
			}

		}

		return false;
	}
}
