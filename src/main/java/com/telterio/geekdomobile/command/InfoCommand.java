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

public final class InfoCommand extends Command {

	public InfoCommand(Context context) {
		super(context);
	} 

	@Override
	public final boolean handle(SocketChannel channel, ByteBuffer buffer,
			String request) {
		boolean success = false;
		String[] externalMemory = DeviceUtil.getExternalStorageSpace();
		String[] flashMemory = DeviceUtil.getExtraStorageSpace();
		String[] internalMemory = DeviceUtil.getDataStorageSpace();

		StringBuilder returnMes = new StringBuilder();
		String deviceid = DeviceUtil.getImei(context); 
		returnMes.append("[" + deviceid + "\n").append(externalMemory[0] + "\n")
				.append(externalMemory[1] + "\n")
				.append(flashMemory[0] + "\n").append(flashMemory[1] + "\n")
				.append(internalMemory[0] + "\n")
				.append(internalMemory[1] + "\n")
				.append(BatteryLevelReceiver.batteryLevel + "\n");

		BackupTask task = new CallLogTask(context, "");
		returnMes.append(task.getCount()+"\n"); 

		task = new ContactsBackup(context, "");
		returnMes.append(task.getCount()+"\n"); 

		task = new SmsBackup(context, "");
		returnMes.append(task.getCount()+"\n"); 

		List<String> apps = DeviceUtil.getThirdPartyAppPaths(context);
		String str = apps.size()+"\n"; 
		for(int i = 0; i < apps.size(); i++){
			String app = apps.get(i);
			str += app+";"; 
		}
		if(apps.size() == 0){
			str += "null";
		}
		returnMes.append(str+'\0'+"]");

		if (returnMes != null) {
			try {
				byte[] bytes = returnMes.toString().getBytes("UTF-8");
				ByteBuffer byteBuffer = ByteBuffer.allocate(100+bytes.length);
				byteBuffer.put(bytes);
				byteBuffer.flip();
				channel.write(byteBuffer);
				Components.getInstance().getDebugLog();
				DebugLog.info("commandgetinfo",
						new StringBuilder("write >>").append(returnMes).toString());
				success = true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
}
