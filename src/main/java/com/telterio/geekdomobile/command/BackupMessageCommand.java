package com.telterio.geekdomobile.command;

import android.content.Context;

import com.telterio.geekdomobile.backup.BackupTask;
import com.telterio.geekdomobile.backup.CallLogTask;
import com.telterio.geekdomobile.backup.ContactsBackup;
import com.telterio.geekdomobile.backup.SmsBackup;
import com.telterio.geekdomobile.receiver.BatteryLevelReceiver;
import com.telterio.geekdomobile.util.Components;
import com.telterio.geekdomobile.util.DebugLog;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;

public final class BackupMessageCommand extends Command {

	public BackupMessageCommand(Context context) {
		super(context);
	} 

	@Override
	public final boolean handle(SocketChannel channel, ByteBuffer buffer,
			String request) {
		String returnMes = "[";
		String[] externalSpace = DeviceUtil.getExternalStorageSpace();
		returnMes = new StringBuilder(returnMes).append(externalSpace[0]).append("\n").append(externalSpace[1]).append("\n").toString(); 
		returnMes = new StringBuilder(returnMes).append(
				BatteryLevelReceiver.batteryLevel).append("\n").toString();

		BackupTask task = new CallLogTask(context, "");
		returnMes = new StringBuilder(returnMes).append(task.getCount())
				.append("\n").toString();

		task = new ContactsBackup(context, "");
		returnMes = new StringBuilder(returnMes).append(task.getCount())
				.append("\n").toString();

		task = new SmsBackup(context, "");
		returnMes = new StringBuilder(returnMes).append(task.getCount())
				.append("\n").toString();

		List<String> apps = DeviceUtil.getThirdPartyAppPaths(context);
		returnMes = new StringBuilder(returnMes).append(apps.size()).append(
				"\n").toString();
		for (int i = 0; i < apps.size(); i++) {
			String app = apps.get(i);
			returnMes = new StringBuilder(returnMes).append(app).append(";")
					.toString();
		}

		if (apps.size() == 0) {
			returnMes = new StringBuilder(returnMes).append("null").toString();
		}
 		returnMes = new StringBuilder(returnMes).append('\0').append("]")
				.toString();

		if (returnMes != null) {
			buffer.clear();
			try {
				byte[] bytes = returnMes.getBytes("UTF-8");
				buffer = ByteBuffer.allocate(100 + bytes.length);
				buffer.put(bytes);
				buffer.flip();
				channel.write(buffer);
				Components.getInstance().getDebugLog();
				DebugLog.info("CommandBackupMes",
						new StringBuilder("write >>").append(returnMes)
								.toString());
				return true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}
}
