/*
 * Holds one backup category: its numeric type, display label, item count, and selected and enabled
 * flags. New items start unselected and enabled, and subclasses fill in label and count.
 */
package com.telterio.geekdomobile.model;

import android.content.Context;

public class BackupItem
{

	protected int type;
	protected String label;
	protected int count;
	protected boolean selected;
	/**
	 * BackupScanner.setSelectAll reads this flag, so a disabled item stays unselected there.
	 */
	protected boolean enabled;
	protected Context context;

	public BackupItem(Context context, int type)
	{
		this.type = type;
		this.context = context;
		selected = false;
		enabled = true;
	}

	public int getType()
	{
		return type;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public String getLabel()
	{
		return label;
	}

	public int getCount()
	{
		return count;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

}
