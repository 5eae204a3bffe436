/*
 * A BackupItem whose count is supplied by the caller and whose label is looked up from string
 * resources by type 1 to 4. Any other type leaves the label null. Its overrides read or set the
 * inherited fields in the same way as the base class.
 */
package com.telterio.geekdomobile.model;

import android.content.Context;

import com.telterio.flashmachine.R;

public final class BackupCategory extends BackupItem
{

	public BackupCategory(Context context, int type, int count)
	{
		super(context, type);
		this.count = count;
		// For example, type 3 takes its label from R.string.sms.
		switch (type)
		{
		case 1: // call logs
			label = context.getString(R.string.call_logs);
			break;
		case 2: // contacts
			label = context.getString(R.string.contacts);
			break;
		case 3: // sms
			label = context.getString(R.string.sms);
			break;
		case 4: // apps
			label = context.getString(R.string.apps);
			break;
		}

	}

	@Override
	public final int getType()
	{
		return type;
	}

	@Override
	public final void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	@Override
	public final String getLabel()
	{
		return label;
	}

	@Override
	public final int getCount()
	{
		return count;
	}

	@Override
	public final boolean isSelected()
	{
		return selected;
	}
}
