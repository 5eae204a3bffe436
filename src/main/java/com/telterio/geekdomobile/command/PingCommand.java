package com.telterio.geekdomobile.command;

import android.content.Context;

import com.telterio.geekdomobile.util.Components;
import com.telterio.geekdomobile.util.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public final class PingCommand extends Command {

	public PingCommand(Context context){
		super(context);
	}
	@Override
	public final boolean handle(SocketChannel channel, ByteBuffer buffer, String request) {
		boolean success = false;
		String mes = "[ping-ok]"+'\0';
		buffer.clear();
		try {
			buffer.put(mes.getBytes("UTF-8"));
			buffer.flip();
			channel.write(buffer);
			Components.getInstance().getDebugLog();
	    	DebugLog.info("commandping", "write >>"+mes);
			success = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}					
}
