/*
 * Backs up the system call log to calllogs.xml in the task directory and restores it, as task type
 * 1. Backup walks the log newest first and writes one calllog element per row under a calllogs
 * root that carries a num count. Restore parses that file, collects every number and date pair
 * already in the log, and inserts only the records whose pair is absent. Both passes check the
 * cancelled flag per record, send progress through the inherited handler, and end with state 0, 2
 * or 6.
 */
package com.telterio.geekdomobile.backup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * @verbatim
 * 通话记录还原流程:
 * 	1.解析xml并从数据库拉取已有数据；
 *	2.逐条取出xml中的每个通话记录判断是否已经存在；
 *	3.采取批量操作模式插入；
 *	4.进度更新；
 * @endverbatim
 */
public final class CallLogTask extends BackupTask {
	/**
	 * getCount, runBackup and runRestore each reassign this cursor and close it before returning.
	 */
	Cursor cursor;

	/**
	 * Constructor. Set backup or restore directory as base directory.
	 * 
	 * @param context
	 * @param dir
	 *            The abosolute sdcard path for backup or restore files.
	 */
	public CallLogTask(Context context, String dir) {
		super(context, dir);
	}

	/**
	 * @see com.telterio.geekdomobile.backup.BackupTask#getType()
	 */
	@Override
	public final int getType() {
		return 1;
	}

	public CallLogTask(Context context, String dir, int count) {
		this(context, dir);
		total = count;
	}

	/**
	 * @see com.telterio.geekdomobile.backup.BackupTask#getCount()
	 */
	@Override
	public final int getCount() {
		int count = 0;
		// The whole call log is queried only to count its rows, and the sort order does not change
		// the count.
		cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				null, null, null, "date DESC");
		count = cursor.getCount();

		if (cursor != null) {
			cursor.close();
		}

		return count;
	}

	/**
	 * @see com.telterio.geekdomobile.backup.BackupTask#runBackup()
	 */
	@Override
	public final boolean runBackup() {
		cancelled = false;
		progress = 0;
		setState(1);
		cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				null, null, null, "date DESC");
		OutputStream os = null;
		OutputStreamWriter osw;
		BufferedWriter bw;
		XmlSerializer xs;

		try {
			os = new FileOutputStream(resolvePath("calllogs.xml"));
			osw = new OutputStreamWriter(os, "UTF-8");
			bw = new BufferedWriter(osw);
			xs = Xml.newSerializer();
			xs.setOutput(bw);
			xs.startDocument("UTF-8", true);
			xs.startTag("", "calllogs");

			// A count given to the constructor wins, and only zero falls back to the row count.
			// This value is also written as num.
			if (total == 0) {
				total = cursor.getCount();
			}
			xs.attribute("", "num", new StringBuilder(String.valueOf(total))
					.toString());

			while (cursor.moveToNext()) {
				// Returning inside try still runs finally, which closes the cursor and the output
				// stream.
				if (cancelled) {
					setState(6);
					return false;
				}
				xs.startTag("", "calllog");
				xs.attribute("", "duration", cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.DURATION)));
				// The NEW column is stored under the attribute name anew, and runRestore reads it
				// back under that name.
				xs.attribute("", "anew", cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.NEW)));
				xs.attribute("", "number", cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.NUMBER)));
				xs.attribute("", "type", cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.TYPE)));
				xs.attribute("", "date", cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.DATE)));
				xs.endTag("", "calllog");

				// The test uses the value before the increment and is true once progress times 100
				// reaches total. With total 250, the first message goes out after the fourth
				// record and then after every record.
				if (progress++ * 100 / total > 0) {
					sendProgress();
				}
			}

			xs.endTag("", "calllogs");
			xs.endDocument();
			// Flushing and closing the writer pushes the buffered XML into the file before success
			// is reported.
			bw.flush();
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
			setState(2);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeQuietly(os);
		}

		setState(0);
		return true;
	}

	/**
	 * @see com.telterio.geekdomobile.backup.BackupTask#runRestore()
	 */
	@Override
	public final boolean runRestore() {
		cancelled = false;
		progress = 0;
		setState(1);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		Document doc;
		FileInputStream fis = null;
		NodeList nodes;
		ArrayList numbers = new ArrayList();
		ArrayList operations = new ArrayList();
		Element item;
		ContentValues cv;
		String number;
		String date;

		cursor = null;
		try {
			db = dbf.newDocumentBuilder();
			// The file written by runBackup is read from the same task directory.
			fis = new FileInputStream(resolvePath("calllogs.xml"));
			doc = db.parse(fis);
			// getElementsByTagName matches calllog elements at any depth under the root.
			nodes = doc.getDocumentElement().getElementsByTagName("calllog");

			// load call logs from database
			cursor = context.getContentResolver().query(
					CallLog.Calls.CONTENT_URI, new String[] {
							CallLog.Calls.NUMBER, CallLog.Calls.DATE }, null,
					null, null);
			// record all call logs
			while (cursor.moveToNext()) {
				// Each existing record becomes a number,date key, so number 100 at date 42 gives
				// 100,42. String.valueOf turns a null number into the text null.
				numbers.add(new StringBuilder(String.valueOf(cursor.getString(
						cursor.getColumnIndex(CallLog.Calls.NUMBER)))).append(
						",").append(
						cursor.getString(cursor
								.getColumnIndex(CallLog.Calls.DATE)))
						.toString());
			}

			// As in backup, a zero total falls back to the number of calllog elements.
			if (total == 0) {
				total = nodes.getLength();
			}

			// insert calllogs not in database
			for (int i = 0; i < nodes.getLength(); i++) {
				if (cancelled) {
					setState(6);
					return false;
				}
				item = (Element) nodes.item(i);
				// The CallLog column constants equal the attribute names runBackup writes (number,
				// date, duration, type), while NEW alone is read back as anew.
				number = item.getAttribute(CallLog.Calls.NUMBER);
				date = item.getAttribute(CallLog.Calls.DATE);
				// The list is searched linearly for the key. Keys of inserted records are not
				// added, so repeated entries inside the file are each inserted.
				if (!numbers
						.contains(new StringBuilder(String.valueOf(number)).append(",").append(
								date).toString())) {
					cv = new ContentValues();
					cv.put(CallLog.Calls.NUMBER, number);
					cv.put(CallLog.Calls.DURATION, item
							.getAttribute(CallLog.Calls.DURATION));
					cv.put(CallLog.Calls.DATE, date);
					cv.put(CallLog.Calls.NEW, item.getAttribute("anew"));
					cv.put(CallLog.Calls.TYPE, item
							.getAttribute(CallLog.Calls.TYPE));

					operations.add(ContentProviderOperation.newInsert(
							CallLog.Calls.CONTENT_URI).withValues(cv).build());

					if (operations.size() > 0 || i == nodes.getLength() - 1) {
						// A RemoteException or OperationApplicationException here reaches the
						// catch below as state 2, and earlier inserts stay in the call log.
						context.getContentResolver().applyBatch(
								CallLog.AUTHORITY, operations);
						operations.clear();
					}
				}

				// Progress counts every record, whether inserted or skipped.
				if (progress++ * 100 / total > 0) {
					sendProgress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			setState(2);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			numbers.clear();
			operations.clear();
			closeQuietly(fis);
		}

		setState(0);
		return true;
	}
}
