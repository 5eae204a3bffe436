package com.telterio.geekdomobile.command;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public abstract class Command {
	protected Context context;

	public abstract boolean handle(SocketChannel socketChannel,
			ByteBuffer buffer, String request);

	public Command(Context context) {
		this.context = context;
	}
}
