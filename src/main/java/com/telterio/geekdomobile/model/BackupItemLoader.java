/*
 * Builds a backup item from what is on the device now: types 1 to 3 count the rows behind the call
 * log, contacts and SMS URIs from GeekdoPaths, and type 4 counts the paths returned by
 * DeviceUtil.getThirdPartyAppPaths. The constructor loads once, and reload recomputes label and
 * count for the same type.
 */
package com.telterio.geekdomobile.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telterio.flashmachine.R;
import com.telterio.geekdomobile.GeekdoPaths;
import com.telterio.geekdomobile.util.DeviceUtil;

public final class BackupItemLoader extends BackupItem
{

	public BackupItemLoader(Context context, int type)
	{
		super(context, type);
		loadType(type);
	}

	private int countRows(Uri uri)
	{
		int count = 0;
		// The null projection and selection fetch every row; only the row count is used.
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		// A null cursor leaves the count at 0.
		if (cursor != null)
		{
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	private void loadType(int type)
	{
		// Any type outside 1 to 4 leaves the label null and the count 0.
		switch (type)
		{
		case 1: // call logs
			label = context.getString(R.string.call_logs);
			count = countRows(GeekdoPaths.CALL_LOG_URI);
			break;
		case 2: // contacts
			label = context.getString(R.string.contacts);
			count = countRows(GeekdoPaths.CONTACTS_URI);
			break;
		case 3: // sms
			label = context.getString(R.string.sms);
			count = countRows(GeekdoPaths.SMS_URI);
			break;
		case 4: // apps
			label = context.getString(R.string.apps);
			count = DeviceUtil.getThirdPartyAppPaths(context).size();
			break;
		}
	}

	public final void reload()
	{
		loadType(type);
	}
}
