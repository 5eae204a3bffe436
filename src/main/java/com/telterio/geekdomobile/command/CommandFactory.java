package com.telterio.geekdomobile.command;

import android.content.Context;

public final class CommandFactory {
	private static CommandFactory instance;
	private Context context;

	private CommandFactory(Context context) {
		this.context = context;
	}

	public static CommandFactory getInstance(Context context) {
		if (instance == null) {
			instance = new CommandFactory(context);
		}
		return instance;
	}

	public final Command createCommand(String request) {
		Command command = null;
		if (request.equals("--ping--")) {
			command = new PingCommand(context);
		} else if (request.equals("--getinfo--")) { 
			command = new InfoCommand(context);
		} else if (request.equals("--getbackupmes--")) {
			command = new BackupMessageCommand(context);
		} else if (request.equals("--backupfile--")) {
			command = new BackupFileCommand(context);
		} else if (request.equals("--restore_datafile--")) {
			command = new RestoreFileCommand(context);
		}
		return command;
	}
}
