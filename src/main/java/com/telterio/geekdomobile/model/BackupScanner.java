/*
 * Builds the list of backup categories found in one backup directory. Each .xml file whose name
 * ends in calllogs, contacts or smses gets its count from the num attribute of a matching tag, and
 * a subdirectory named apps gets its count from DeviceUtil.countFiles. Entries with no recognised
 * type or a count of 0 are dropped, and the apps entry is enabled only when GeekdoMain.rooted is
 * true. The scan runs once in the constructor; setSelectAll then drives selection and
 * totalSelectedCount sums it.
 */
package com.telterio.geekdomobile.model;

import android.content.Context;

import com.telterio.geekdomobile.GeekdoMain;
import com.telterio.geekdomobile.util.DeviceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class BackupScanner
{

	private Context context;
	/**
	 * Holds only BackupCategory objects; totalSelectedCount casts each element to that class.
	 */
	private ArrayList items;
	private File directory;
	private String name;

	private boolean selectAll = false;

	public BackupScanner(Context context, File directory)
	{
		this.context = context;
		items = new ArrayList();
		this.directory = directory;
		name = directory.getName();
		scanDirectory(directory);
	}

	/**
	 * An IOException is printed and gives 0, so scanDirectory then drops the file.
	 */
	private static int countFromFile(int type, File file)
	{
		int count = 0;
		InputStream is = null;
		try
		{
			is = new FileInputStream(file);
			count = countFromStream(type, is);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return count;
	}

	/**
	 * Walks the XML until the first start tag named for this type and returns its num attribute.
	 * For example, type 3 and <smses num="12"> give 12. A missing or empty num gives 0, and so
	 * does a type outside 1 to 4, which reads the whole document without a match. A num that is
	 * not a number throws NumberFormatException, which is not caught here.
	 */
	private static int countFromStream(int type, InputStream is)
	{
		int count = 0;
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is, "UTF-8");
			int eventType = xpp.getEventType();
			String searchingTag;
			String foundNumber;
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					searchingTag = null;
					switch (type)
					{
					case 1: // call logs
						searchingTag = "calllogs";
						break;
					case 2: // contacts
						searchingTag = "peoples";
						break;
					case 3: // sms
						searchingTag = "smses";
						break;
					case 4: // apps
						searchingTag = "apps";
						break;
					}
					if (searchingTag != null && searchingTag.equals(xpp.getName()))
					{
						foundNumber = xpp.getAttributeValue(null, "num");
						if (foundNumber != null && foundNumber.length() > 0)
						{
							count = Integer.parseInt(foundNumber);
						}
						// Returns at the first match, so later tags of the same name are never
						// read.
						return count; // END, count result.
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = xpp.next();
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return count;
	}

	private void scanDirectory(File directory)
	{
		// listFiles gives null when the path is not a readable directory, and then no items are
		// added.
		File[] files = directory.listFiles();
		if (files != null)
		{
			int type, count;
			String filename;
			for (File file : files)
			{
				// Reset for each entry so a previous file's type and count never carry over.
				type = -1;
				count = 0;
				filename = file.getName();
				if (!file.isDirectory() && filename.endsWith(".xml"))
				{
					if (filename.endsWith("calllogs.xml"))
					{
						// add call logs
						type = 1;
					}
					else if (filename.endsWith("contacts.xml"))
					{
						// add contacts
						type = 2;
					}
					else if (filename.endsWith("smses.xml"))
					{
						// add smses
						type = 3;
					}
					// An .xml file matching none of the three suffixes is still parsed with type
					// -1; it returns 0 and is dropped below.
					count = countFromFile(type, file);
				}
				else if (file.isDirectory() && file.getName().equals("apps"))
				{
					// add apps
					type = 4;
					count = DeviceUtil.countFiles(file);
				}
				// Both a known type and a non-zero count are required before an entry is listed.
				if (type != -1 && count != 0)
				{
					BackupCategory item = new BackupCategory(context, type, count);
					if (type == 4)
					{
						item.setEnabled(GeekdoMain.rooted);
					}
					items.add(item);
				}
			}
		}

	}

	/**
	 * For example, a selected call log entry with 10 and an unselected SMS entry with 5 give 10.
	 */
	public final int totalSelectedCount()
	{
		int count = 0;
		Iterator itor = items.iterator();
		while (itor.hasNext())
		{
			BackupCategory item = (BackupCategory) itor.next();
			if (item.isSelected())
			{
				count += item.getCount();
			}
		}
		return count;
	}

	public final File getDirectory()
	{
		return directory;
	}

	public final String getName()
	{
		return name;
	}

	public final ArrayList getItems()
	{
		return items;
	}

	public final boolean isSelectAll()
	{
		return selectAll;
	}

	public final void setSelectAll(boolean selectAll)
	{
		// The flag is stored as asked even when some items stay unselected because they are
		// disabled.
		this.selectAll = selectAll;
		Iterator itor = items.iterator();
		while (itor.hasNext())
		{
			BackupItem item = (BackupItem) itor.next();
			// Disabled items are always deselected, whatever selectAll is.
			item.setSelected(selectAll && item.isEnabled());
		}
	}
}
